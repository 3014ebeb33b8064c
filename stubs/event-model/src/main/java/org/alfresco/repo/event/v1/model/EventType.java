/*
 * Stand-in for Alfresco's event model (an outside library of the maker's), written from this
 * library's callers: only the members they use.
 */
package org.alfresco.repo.event.v1.model;

/**
 * The kinds of repo event this library handles, with the type names the events carry.
 */
public enum EventType {
    NODE_CREATED("node.Created"),
    NODE_UPDATED("node.Updated"),
    NODE_DELETED("node.Deleted"),
    PERMISSION_UPDATED("permission.Updated");

    private static final String PREFIX = "org.alfresco.event.";

    private final String type;

    EventType(String suffix) {
        this.type = PREFIX + suffix;
    }

    public String getType() {
        return type;
    }
}
