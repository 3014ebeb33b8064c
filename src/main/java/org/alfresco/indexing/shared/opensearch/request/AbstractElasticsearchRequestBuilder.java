package org.alfresco.indexing.shared.opensearch.request;

import java.util.Map;
import java.util.Optional;

import org.alfresco.elasticsearch.shared.translator.AlfrescoQualifiedNameTranslator;
import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.extractor.EncodedFieldsExtractor;
import org.alfresco.indexing.shared.utils.EsScriptUtils;
import org.alfresco.indexing.shared.utils.ResourceTools;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.opensearch.client.opensearch._types.Script;
import org.opensearch.client.opensearch.core.bulk.BulkOperation;
import org.opensearch.client.opensearch.core.bulk.DeleteOperation;
import org.opensearch.client.opensearch.core.bulk.UpdateOperation;

/**
 * Base of the builders of the bulk operations that write nodes to the index.
 */
public abstract class AbstractElasticsearchRequestBuilder
{
    private static final String TRANSFORM_STATUS_FIELD = AlfrescoQualifiedNameTranslator.encode("cm:content.tr_status");
    private static final String REMOVE_FIELD_SCRIPT = "ctx._source.remove(params.field);";

    protected final ElasticsearchProperties elasticsearchProperties;
    protected final EncodedFieldsExtractor encodedFieldsExtractor;

    protected AbstractElasticsearchRequestBuilder(ElasticsearchProperties elasticsearchProperties,
                                                  EncodedFieldsExtractor encodedFieldsExtractor)
    {
        this.elasticsearchProperties = elasticsearchProperties;
        this.encodedFieldsExtractor = encodedFieldsExtractor;
    }

    /**
     * @param event Alfresco event
     * @return the id of the node of the event, which is the id of its document
     */
    protected String getIdFromEvent(RepoEvent event)
    {
        return ((NodeResource) event.getData().getResource()).getId();
    }

    /**
     * Creates an update operation that runs the script on the document, or creates it from the fields when it is not there.
     *
     * @param id     document id
     * @param fields the fields of a new document
     * @param script the script that updates an existing document
     * @return bulk update operation
     */
    protected BulkOperation createUpsertOperation(String id, Map<String, Object> fields, Script script)
    {
        return new BulkOperation.Builder()
                .update(new UpdateOperation.Builder<Object>()
                        .index(elasticsearchProperties.getIndexName())
                        .id(id)
                        .retryOnConflict(elasticsearchProperties.getRetryOnConflict())
                        .script(script)
                        .upsert(fields)
                        .build())
                .build();
    }

    /**
     * @param event Alfresco event
     * @return bulk operation deleting the document of the node
     */
    protected BulkOperation createDeleteRequest(RepoEvent event)
    {
        return new BulkOperation.Builder()
                .delete(new DeleteOperation.Builder()
                        .index(elasticsearchProperties.getIndexName())
                        .id(getIdFromEvent(event))
                        .build())
                .build();
    }

    /**
     * Creates an operation that removes one field from the document of the node. A document that is not there yet is
     * created empty, so that the operation does not fail before the metadata upsert that follows it.
     *
     * @param event       Alfresco event
     * @param encodedName encoded name of the field to remove
     * @return bulk operation removing the field
     */
    protected BulkOperation createDeletePropertyRequest(RepoEvent event, String encodedName)
    {
        final Map<String, Object> params = Map.of("field", encodedName);
        return createUpsertOperation(getIdFromEvent(event), Map.of(), EsScriptUtils.buildInlineScript(params, REMOVE_FIELD_SCRIPT));
    }

    /**
     * @param event Alfresco event
     * @return operation upserting the transform status of the content, when the event carries a valid one
     */
    protected Optional<BulkOperation> createContentUpsertRequest(RepoEvent event)
    {
        return ResourceTools.extractTransformStatus(event)
                .map(status -> {
                    final Map<String, Object> fields = Map.of(TRANSFORM_STATUS_FIELD, status);
                    final Script script = EsScriptUtils.buildInlineScript(fields, EsScriptUtils.metadataUpsertScriptSource(fields.keySet()));
                    return createUpsertOperation(getIdFromEvent(event), fields, script);
                });
    }
}
