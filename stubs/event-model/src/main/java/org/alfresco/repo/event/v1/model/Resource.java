/*
 * Stand-in for Alfresco's event model (an outside library of the maker's), written from this
 * library's callers: only the members they use.
 */
package org.alfresco.repo.event.v1.model;

/**
 * What an event's data is about; {@link NodeResource} is the one kind this library reads.
 */
public interface Resource {
}
