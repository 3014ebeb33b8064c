/*
 * Sends bulk and single update requests through the OpenSearchClient. An IOException becomes an
 * ElasticsearchInfrastructureException (the retried type in the example route), and an
 * OpenSearchException becomes an ElasticsearchUnexpectedException. The node id appears only in
 * logs and messages.
 */
package org.alfresco.indexing.shared.opensearch.adapter;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.alfresco.indexing.shared.exception.ElasticsearchInfrastructureException;
import org.alfresco.indexing.shared.exception.ElasticsearchUnexpectedException;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.OpenSearchException;
import org.opensearch.client.opensearch.core.BulkRequest;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.UpdateRequest;

/**
 * Sends write requests to OpenSearch.
 */
@Slf4j
@RequiredArgsConstructor
public class OpensearchUpdater {

    private final OpenSearchClient openSearchClient;

    public BulkResponse sendBulk(BulkRequest bulkRequest, String nodeId) {
        log.trace("Sending bulk request for node {}: {}", nodeId, bulkRequest);
        try {
            // The response is returned as it is. Per-item failures inside a bulk response do not
            // raise an exception here, so they are left to the caller.
            return openSearchClient.bulk(bulkRequest);
        } catch (IOException e) {
            throw new ElasticsearchInfrastructureException("Cannot index node: " + nodeId, e);
        } catch (OpenSearchException e) {
            // Only the message of the OpenSearch error is kept; its cause is not attached.
            throw new ElasticsearchUnexpectedException("Cannot index node: %s, %s".formatted(nodeId, e.getMessage()));
        }
    }

    /**
     * A raw cast is needed because the client's update method is generic in the document types.
     * The response is requested as Object and discarded.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void sendUpdate(UpdateRequest<?, ?> updateRequest, String nodeId) {
        log.trace("Sending update request for node {}: {}", nodeId, updateRequest);
        try {
            openSearchClient.update((UpdateRequest) updateRequest, Object.class);
        } catch (IOException e) {
            throw new ElasticsearchInfrastructureException("Cannot update node: " + nodeId, e);
        } catch (OpenSearchException e) {
            throw new ElasticsearchUnexpectedException("Cannot update node: %s, %s".formatted(nodeId, e.getMessage()));
        }
    }
}
