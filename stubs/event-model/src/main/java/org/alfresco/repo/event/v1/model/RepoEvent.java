/*
 * Stand-in for Alfresco's event model (an outside library of the maker's), written from this
 * library's callers: only the members they use.
 */
package org.alfresco.repo.event.v1.model;

import java.time.ZonedDateTime;

import lombok.Getter;

/**
 * An event sent by the repository, as it arrives on the broker.
 */
@Getter
public class RepoEvent<D extends DataAttributes<? extends Resource>> {

    private String id;
    private String type;
    private ZonedDateTime time;
    private D data;
}
