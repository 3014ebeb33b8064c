/*
 * Stand-in for Alfresco's event model (an outside library of the maker's), written from this
 * library's callers: only the members they use.
 */
package org.alfresco.repo.event.v1.model;

import lombok.Getter;

/**
 * The data of a repo event: the resource as it is now and, for an update, as it was before.
 */
@Getter
public class DataAttributes<R extends Resource> {

    private R resource;
    private R resourceBefore;
}
