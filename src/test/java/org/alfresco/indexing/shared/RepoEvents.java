package org.alfresco.indexing.shared;

import java.time.Instant;

import org.alfresco.repo.event.databind.ObjectMapperFactory;
import org.alfresco.repo.event.v1.model.DataAttributes;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;

/**
 * Repo events read from JSON as they arrive from the broker; the JSON of the tests is written with single quotes.
 */
public final class RepoEvents {

    /**
     * A fixed event time, so tests can compare stored timestamps exactly against TIME_MILLIS.
     */
    public static final String TIME = "2026-12-01T10:15:30.123Z";
    public static final long TIME_MILLIS = Instant.parse(TIME).toEpochMilli();

    private RepoEvents() {
    }

    /**
     * @param type     the event type after {@code org.alfresco.event.}, e.g. {@code node.Created}
     * @param resource the node as JSON
     * @param before   the node before the event as JSON, or {@code null}
     */
    public static String json(String type, String resource, String before) {
        // Quotes are swapped after formatting, so the JSON passed in must not hold a single quote
        // of its own; a null before is formatted as the JSON literal null.
        return "{'type':'org.alfresco.event.%s','id':'event-1','time':'%s','data':{'resource':%s,'resourceBefore':%s}}"
                .formatted(type, TIME, resource, before).replace('\'', '"');
    }

    @SuppressWarnings("unchecked")
    public static RepoEvent<DataAttributes<NodeResource>> event(String type, String resource, String before) {
        try {
            // The checked parse exception is wrapped so the helper can be used in lambdas and
            // field initialisers.
            return ObjectMapperFactory.createInstance().readValue(json(type, resource, before), RepoEvent.class);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
