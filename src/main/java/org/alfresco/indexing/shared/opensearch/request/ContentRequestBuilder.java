/*
 * Builds the single update request that writes a node's extracted text. The fields are the encoded
 * cm:content field and CONTENT_INDEXING_LAST_UPDATE. The same map serves as both the upsert
 * document and the script parameters. The document id is the uuid taken from the transform
 * request's source node ref.
 */
package org.alfresco.indexing.shared.opensearch.request;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.alfresco.elasticsearch.shared.translator.AlfrescoQualifiedNameTranslator;
import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.model.ClientData;
import org.alfresco.indexing.shared.utils.EsScriptUtils;
import org.alfresco.indexing.shared.utils.NodeRefUtils;
import org.opensearch.client.opensearch._types.Script;
import org.opensearch.client.opensearch.core.UpdateRequest;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class ContentRequestBuilder
{

    private final ElasticsearchProperties elasticsearchProperties;

    /**
     * Create an OpenSearch update/upsert request writing the text content of a node.
     *
     * @param clientData
     *            The data of the transform request, naming the node
     * @param content
     *            The text content of the node
     * @return The OpenSearch request
     */
    public UpdateRequest<?, ?> createUpsertRequest(ClientData clientData, String content)
    {
        // One map serves as both the body of a new document and the script parameters, so the two
        // cannot drift apart.
        final Map<String, Object> fieldsToUpsert = new HashMap<>();
        fieldsToUpsert.put(AlfrescoQualifiedNameTranslator.encode("cm:content"), content);
        fieldsToUpsert.put("CONTENT_INDEXING_LAST_UPDATE", clientData.getModifiedAt());

        // The script sets only these two fields on an existing document and leaves its other
        // fields as they are. Keys are sorted into the script, so each request yields the same
        // source.
        Script script = EsScriptUtils.buildInlineScript(fieldsToUpsert,
                EsScriptUtils.metadataUpsertScriptSource(fieldsToUpsert.keySet()));

        // If no document has this id, the upsert creates one holding only these two fields.
        // retryOnConflict retries the script when the document changes between reading and writing
        // it.
        return new UpdateRequest.Builder<>()
                .index(elasticsearchProperties.getIndexName())
                .retryOnConflict(elasticsearchProperties.getRetryOnConflict())
                .id(NodeRefUtils.extractUuid(clientData.getSourceNodeRef()))
                .upsert(fieldsToUpsert)
                .script(script)
                .build();
    }
}
