/*
 * Builds the content upsert request and hands it to OpensearchUpdater. The uuid taken from the
 * source node ref is passed along only for the updater's logs and error messages.
 */
package org.alfresco.indexing.shared.opensearch.adapter;

import lombok.RequiredArgsConstructor;

import org.alfresco.indexing.shared.model.ClientData;
import org.alfresco.indexing.shared.opensearch.ElasticsearchContentModifyPort;
import org.alfresco.indexing.shared.opensearch.request.ContentRequestBuilder;
import org.alfresco.indexing.shared.utils.NodeRefUtils;

@RequiredArgsConstructor
public class OpensearchContentModifier implements ElasticsearchContentModifyPort {

    private final ContentRequestBuilder contentRequestBuilder;
    private final OpensearchUpdater opensearchUpdater;

    @Override
    public void upsertContent(ClientData clientData, String content) {
        // Failures surface as the updater's infrastructure or unexpected exceptions, and nothing
        // is caught here.
        opensearchUpdater.sendUpdate(contentRequestBuilder.createUpsertRequest(clientData, content),
                NodeRefUtils.extractUuid(clientData.getSourceNodeRef()));
    }
}
