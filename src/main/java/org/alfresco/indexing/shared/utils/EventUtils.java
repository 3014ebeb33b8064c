package org.alfresco.indexing.shared.utils;

import lombok.experimental.UtilityClass;

import org.alfresco.repo.event.v1.model.RepoEvent;

@UtilityClass
public final class EventUtils {

    /**
     * @param event a repo event
     * @return the time of the event in epoch milliseconds
     */
    public static long getEventTimestamp(RepoEvent<?> event) {
        return event.getTime().toInstant().toEpochMilli();
    }
}
