/*
 * Stand-in for Alfresco's event model (an outside library of the maker's), written from this
 * library's callers: only the members they use.
 */
package org.alfresco.repo.event.v1.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * A node as a repo event carries it.
 */
@Getter
public class NodeResource extends AbstractNodeResource {

    private String id;
    private String name;
    private String nodeType;
    private String primaryAssocQName;
    private List<String> secondaryParents;
    private Map<String, Serializable> properties;
    private Boolean permanentlyDeleted;

    /**
     * @return whether a deletion is permanent; {@code null} when the event does not say
     */
    public Boolean isPermanentlyDeleted() {
        return permanentlyDeleted;
    }
}
