/*
 * Upserts a node's path data by having PathRequestBuilder build an update request from the
 * command, then passing it with the command's id to OpensearchUpdater. The two methods differ only
 * in which builder method creates the request.
 */
package org.alfresco.indexing.shared.opensearch.adapter;

import lombok.RequiredArgsConstructor;

import org.alfresco.indexing.shared.opensearch.ElasticsearchPathModifyPort;
import org.alfresco.indexing.shared.opensearch.command.PathIndexCmd;
import org.alfresco.indexing.shared.opensearch.request.PathRequestBuilder;
import org.opensearch.client.opensearch.core.UpdateRequest;

@RequiredArgsConstructor
public class OpensearchPathModifier implements ElasticsearchPathModifyPort {

    private final PathRequestBuilder pathRequestBuilder;
    private final OpensearchUpdater opensearchUpdater;

    @Override
    public void upsertPath(PathIndexCmd pathIndexCmd) {
        UpdateRequest<?, ?> updateRequest = pathRequestBuilder.createUpsertRequest(pathIndexCmd);
        opensearchUpdater.sendUpdate(updateRequest, pathIndexCmd.id());
    }

    @Override
    public void upsertPathSync(PathIndexCmd pathIndexCmd) {
        // Same send path as upsertPath; only the request built by createUpsertSyncRequest differs.
        UpdateRequest<?, ?> updateRequest = pathRequestBuilder.createUpsertSyncRequest(pathIndexCmd);
        opensearchUpdater.sendUpdate(updateRequest, pathIndexCmd.id());
    }
}
