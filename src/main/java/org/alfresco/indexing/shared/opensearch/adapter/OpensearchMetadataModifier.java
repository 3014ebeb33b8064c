/*
 * Indexes a node's metadata by turning the command's repository event into a bulk request, sending
 * it through OpensearchUpdater, and then checking each response item for an error. The node id,
 * read from the event's resource, is passed along with the send and used in the log messages. An
 * item error aborts with ElasticsearchUnexpectedException, which carries the error as JSON.
 * Otherwise a debug line records that the node was indexed.
 */
package org.alfresco.indexing.shared.opensearch.adapter;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.alfresco.indexing.shared.exception.ElasticsearchUnexpectedException;
import org.alfresco.indexing.shared.opensearch.ElasticsearchMetadataModifyPort;
import org.alfresco.indexing.shared.opensearch.command.MetadataIndexCmd;
import org.alfresco.indexing.shared.opensearch.request.ElasticsearchRequestBuilder;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.opensearch.client.json.PlainJsonSerializable;
import org.opensearch.client.opensearch._types.ErrorCause;
import org.opensearch.client.opensearch.core.BulkRequest;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.bulk.BulkResponseItem;

@Slf4j
@RequiredArgsConstructor
public class OpensearchMetadataModifier implements ElasticsearchMetadataModifyPort {

    private final ElasticsearchRequestBuilder elasticsearchRequestBuilder;
    private final OpensearchUpdater opensearchUpdater;

    @Override
    public void upsertMetadata(MetadataIndexCmd metadataIndexCmd) {
        RepoEvent repoEvent = metadataIndexCmd.repoEvent();
        String nodeId = getNodeId(repoEvent);
        // The builder takes a list, so the single event is wrapped in a one-element list.
        BulkRequest bulkRequest = elasticsearchRequestBuilder.buildBulkRequest(List.of(repoEvent));
        BulkResponse bulkResponse = opensearchUpdater.sendBulk(bulkRequest, nodeId);

        List<BulkResponseItem> responseItems = bulkResponse.items();
        handleResponseItems(nodeId, responseItems);
    }

    private void handleResponseItems(String nodeId, List<BulkResponseItem> responseItems) {
        // Guarded so the items are serialised to JSON only when trace logging is on.
        if (log.isTraceEnabled()) {
            List<String> stringResponses = responseItems
                .stream()
                .map(PlainJsonSerializable::toJsonString)
                .toList();
            log.trace("Received responses: {}", stringResponses);
        }
        // The first item with an error ends the loop with an exception, so later items are not
        // checked. An empty item list passes without error.
        for (BulkResponseItem repoEventResponse : responseItems) {
            ErrorCause errorCause = repoEventResponse.error();
            if (errorCause != null) {
                throw new ElasticsearchUnexpectedException(errorCause.toJsonString());
            }
        }
        log.debug("Indexed node with id {}.", nodeId);
    }

    private String getNodeId(RepoEvent repoEvent) {
        // The cast requires the event's resource to be a NodeResource; any other resource type
        // throws ClassCastException here, before any request is built.
        NodeResource resource = (NodeResource) repoEvent.getData().getResource();
        return resource.getId();
    }
}
