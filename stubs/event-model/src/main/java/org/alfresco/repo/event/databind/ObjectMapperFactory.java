/*
 * Stand-in for Alfresco's event model (an outside library of the maker's), written from this
 * library's callers: only the members they use.
 */
package org.alfresco.repo.event.databind;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.Resource;

/**
 * Creates the {@link ObjectMapper} that reads repo events as they arrive on the broker.
 */
public final class ObjectMapperFactory {

    private ObjectMapperFactory() {
    }

    public static ObjectMapper createInstance() {
        SimpleModule eventModel = new SimpleModule("repo-event-model")
                .addAbstractTypeMapping(Resource.class, NodeResource.class);
        return new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .registerModule(eventModel)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE);
    }
}
