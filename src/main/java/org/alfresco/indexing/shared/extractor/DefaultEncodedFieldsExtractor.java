/*
 * Builds the index fields for a node event. The strategy's chosen properties are put first, then
 * the node type under TYPE, and last the post-processor may change any of them. Every name passes
 * through EncodedFields.put, so the keys are encoded. The event's resource must be a NodeResource,
 * or the cast throws.
 */
package org.alfresco.indexing.shared.extractor;

import lombok.RequiredArgsConstructor;

import org.alfresco.indexing.shared.ElasticsearchFieldsPostProcessor;
import org.alfresco.indexing.shared.PropertiesDeterminingStrategy;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;

/**
 * Extracts the properties that the {@link PropertiesDeterminingStrategy} keeps and the node type,
 * then lets the {@link ElasticsearchFieldsPostProcessor} change them.
 */
@RequiredArgsConstructor
public class DefaultEncodedFieldsExtractor implements EncodedFieldsExtractor {

    private final ElasticsearchFieldsPostProcessor elasticsearchFieldsPostProcessor;
    private final PropertiesDeterminingStrategy propertiesDeterminingStrategy;

    @Override
    public EncodedFields extract(RepoEvent event) {
        final NodeResource resource = (NodeResource) event.getData().getResource();
        final EncodedFields fields = new EncodedFields();
        propertiesDeterminingStrategy.determineProperties(resource).forEach(fields::put);
        // Put after the properties, so it replaces any property whose name encodes to TYPE. The
        // post-processor, which runs next, sees and may still change it.
        fields.put("TYPE", resource.getNodeType());
        elasticsearchFieldsPostProcessor.postProcessFields(fields);
        return fields;
    }
}
