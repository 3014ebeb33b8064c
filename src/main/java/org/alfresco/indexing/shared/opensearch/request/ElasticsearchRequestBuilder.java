/*
 * Turns repository events into OpenSearch bulk operations for nodes and gathers them into one bulk
 * request. Each event is sent by its type string to a branch that builds a list of operations:
 * created nodes get a metadata upsert plus an optional content upsert, updated nodes are either
 * deleted or have stale fields removed and then re-upserted, deleted nodes get a delete, and
 * permission updates get a metadata upsert. Field extraction and the operation factories come from
 * the inherited builder, set up through the constructor.
 */
package org.alfresco.indexing.shared.opensearch.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.alfresco.elasticsearch.shared.translator.AlfrescoQualifiedNameTranslator;
import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.extractor.EncodedFields;
import org.alfresco.indexing.shared.extractor.EncodedFieldsExtractor;
import org.alfresco.indexing.shared.utils.EsScriptUtils;
import org.alfresco.indexing.shared.utils.EventUtils;
import org.alfresco.indexing.shared.utils.IndexingPropertyChecker;
import org.alfresco.repo.event.v1.model.EventType;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.opensearch.client.opensearch._types.Script;
import org.opensearch.client.opensearch.core.BulkRequest;
import org.opensearch.client.opensearch.core.bulk.BulkOperation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder used to create the different ElasticSearch operations related with nodes
 */
public class ElasticsearchRequestBuilder extends AbstractElasticsearchRequestBuilder
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchRequestBuilder.class);

    /**
     * Constructor
     *
     * @param elasticsearchProperties ElasticSearch properties
     * @param encodedFieldsExtractor  Extractor of properties from Alfresco event
     */
    public ElasticsearchRequestBuilder(ElasticsearchProperties elasticsearchProperties,
                                       EncodedFieldsExtractor encodedFieldsExtractor)
    {
        super(elasticsearchProperties, encodedFieldsExtractor);
    }

    /**
     * Creates a bulk request with the operations for the given events
     *
     * @param events Alfresco events
     * @return Bulk request
     */
    public BulkRequest buildBulkRequest(List<RepoEvent> events)
    {
        // Per-event lists are flattened in input order, so one event's operations stay together
        // and come before those of later events; an empty event list gives a request with no
        // operations.
        return new BulkRequest.Builder().operations(events.stream()
                .map(this::createRequest)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .toList()).build();
    }

    /**
     * Creates ElasticSearch operations from Alfresco event
     *
     * @param event Alfresco event
     * @return ElasticSearch operations
     */
    private List<BulkOperation> createRequest(RepoEvent event)
    {
        // Event types are compared as strings, so a null type matches no branch and ends in the
        // warning below.
        final String eventType = event.getType();

        if (EventType.NODE_CREATED.getType().equals(eventType))
        {
            final List<BulkOperation> result = new ArrayList<>();
            result.add(createMetadataUpsertRequest(event));
            createContentUpsertRequest(event).ifPresent(result::add);
            return result;
        }
        else if (EventType.NODE_UPDATED.getType().equals(eventType))
        {
            final List<BulkOperation> result = new ArrayList<>();
            // When this check is true, the node gets only a delete and no upsert, so nothing is
            // re-indexed for this event.
            if (IndexingPropertyChecker.wasIndexed(event))
            {
                result.add(createDeleteRequest(event));
                return result;
            }
            // Only the indexed content value has to be deleted here
            if (IndexingPropertyChecker.wasContentIndexed(event))
            {
                // The field removals are added before the upsert, so within the bulk request they
                // are applied first and the upsert then writes the current values.
                result.add(createDeletePropertyRequest(event, "cm%3Acontent"));
            }
            // We need this to avoid leaving stale metadata which was removed
            getRemovedProperties(event).forEach(propertyName -> result.add(createDeletePropertyRequest(event, propertyName)));
            result.add(createMetadataUpsertRequest(event));
            createContentUpsertRequest(event).ifPresent(result::add);
            return result;
        }
        else if (EventType.NODE_DELETED.getType().equals(eventType))
        {
            // A single delete is the whole result; Arrays.asList gives a fixed-size list, which
            // the caller only streams.
            return Arrays.asList(createDeleteRequest(event));
        }
        else if (EventType.PERMISSION_UPDATED.getType().equals(eventType))
        {
            return List.of(createMetadataUpsertRequest(event));
        }

        // Unsupported types log the event and add no operations to the bulk request.
        LOGGER.warn("Not supported eventType found in event '{}'", event);
        return List.of();
    }

    private BulkOperation createMetadataUpsertRequest(RepoEvent event)
    {
        final EncodedFields encodedFields = encodedFieldsExtractor.extract(event);
        // Marks the existence of index data for the node
        encodedFields.put("ALIVE", true);
        // We need to know when the last metadata update event occurred
        encodedFields.put("METADATA_INDEXING_LAST_UPDATE", EventUtils.getEventTimestamp(event));
        // The same mapping supplies both the script parameters and, through its key set, the
        // script source, so the two stay in step even when the extractor adds or omits fields.
        final Map<String, Object> fieldsMapping = encodedFields.getEncodedMapping();
        final Script script = EsScriptUtils.buildInlineScript(fieldsMapping, EsScriptUtils.metadataUpsertScriptSource(fieldsMapping.keySet()));
        return createUpsertOperation(getIdFromEvent(event), fieldsMapping, script);
    }

    /**
     * Returns the encoded names of properties present before the update but absent after it. For
     * example, before {cm:title, cm:author} and after {cm:title} give the encoded form of
     * cm:author. A missing or non-node resource counts as an empty property set, so a missing
     * after-resource reports every earlier property as removed.
     */
    private Set<String> getRemovedProperties(final RepoEvent event)
    {
        final Set<String> propertiesBefore = Optional.ofNullable(event.getData().getResourceBefore())
                .filter(NodeResource.class::isInstance)
                .map(NodeResource.class::cast)
                .map(NodeResource::getProperties)
                .map(Map::keySet)
                .orElse(Set.of());

        final Set<String> propertiesAfter = Optional.ofNullable(event.getData().getResource())
                .filter(NodeResource.class::isInstance)
                .map(NodeResource.class::cast)
                .map(NodeResource::getProperties)
                .map(Map::keySet)
                .orElse(Set.of());

        return propertiesBefore.stream()
                .filter(Predicate.not(propertiesAfter::contains))
                .map(AlfrescoQualifiedNameTranslator::encode)
                .collect(Collectors.toSet());
    }

}
