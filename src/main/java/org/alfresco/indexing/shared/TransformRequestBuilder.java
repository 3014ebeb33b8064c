/*
 * Builds a request to transform a resource to text/plain. Each request gets a fresh random id, a
 * fixed 20000 timeout option and the configured reply channel, with the client data serialised
 * into a JSON string.
 */
package org.alfresco.indexing.shared;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.UUID;

import org.alfresco.indexing.shared.model.ClientData;
import org.alfresco.indexing.shared.model.TransformRequest;

public class TransformRequestBuilder {

    /**
     * Map.of makes this map immutable, so code that receives it cannot change the options.
     */
    private static final Map<String, String> TRANSFORM_REQUEST_OPTIONS = Map.of("timeout", "20000");

    private final String contentAvailabilityChannel;
    private final ObjectMapper objectMapper;

    public TransformRequestBuilder(final String contentAvailabilityChannel, final ObjectMapper objectMapper) {
        this.contentAvailabilityChannel = contentAvailabilityChannel;
        this.objectMapper = objectMapper;
    }

    public TransformRequest getTransformRequest(final String resourceId, final ClientData clientData) throws JsonProcessingException {
        final TransformRequest transformRequest = new TransformRequest();
        transformRequest.setRequestId(UUID.randomUUID().toString());
        transformRequest.setNodeRef(resourceId);
        transformRequest.setTargetMediaType("text/plain");
        transformRequest.setReplyQueue(contentAvailabilityChannel);
        transformRequest.setTransformOptions(TRANSFORM_REQUEST_OPTIONS);
        // If serialisation fails, JsonProcessingException propagates and no request is returned; a
        // null clientData becomes the string null.
        transformRequest.setClientData(objectMapper.writeValueAsString(clientData));
        return transformRequest;
    }

}
