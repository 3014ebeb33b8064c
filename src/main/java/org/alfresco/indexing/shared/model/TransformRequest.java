package org.alfresco.indexing.shared.model;

import java.util.Map;

import lombok.Data;

/**
 * The message asking for the content of a node to be transformed (to text, for content indexing).
 */
@Data
public class TransformRequest {

    private String requestId;
    private String nodeRef;
    private String targetMediaType;
    private String replyQueue;
    private Map<String, String> transformOptions;
    /**
     * The client data travels as a JSON string, which the transform tests read back as a
     * ClientData.
     */
    private String clientData;
}
