/*
 * Writes a node's extracted text content to the index.
 */
package org.alfresco.indexing.shared.opensearch;

import org.alfresco.indexing.shared.model.ClientData;

public interface ElasticsearchContentModifyPort {

    void upsertContent(ClientData clientData, String content);
}
