/*
 * Stand-in for Alfresco's event model (an outside library of the maker's), written from this
 * library's callers: only the members they use.
 */
package org.alfresco.repo.event.v1.model;

import java.util.List;

import lombok.Getter;

/**
 * A resource placed in the node tree.
 */
@Getter
public abstract class AbstractNodeResource implements Resource {

    /** The ids of the node's primary ancestors, the parent first. */
    protected List<String> primaryHierarchy;
}
