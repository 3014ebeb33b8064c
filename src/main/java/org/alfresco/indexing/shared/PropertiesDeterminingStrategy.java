package org.alfresco.indexing.shared;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.repo.event.v1.model.NodeResource;

/**
 * Decides which properties of a node are indexed. The service that uses this library supplies it.
 */
public interface PropertiesDeterminingStrategy {

    /**
     * @param nodeResource the node of an event
     * @return the properties of the node to index, by qualified name
     */
    Map<String, Serializable> determineProperties(NodeResource nodeResource);
}
