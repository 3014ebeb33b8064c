/*
 * Builds single-document update requests that write a node's path and hierarchy fields into the
 * configured index. The command's values are put into one map with encoded keys, skipping absent
 * optionals, and that map is used both as the upsert document and for the update script. The
 * synchronous variant reuses the plain request and changes only its refresh policy.
 */
package org.alfresco.indexing.shared.opensearch.request;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.alfresco.elasticsearch.shared.translator.AlfrescoQualifiedNameTranslator;
import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.model.Path;
import org.alfresco.indexing.shared.opensearch.command.PathIndexCmd;
import org.alfresco.indexing.shared.utils.EsScriptUtils;
import org.opensearch.client.opensearch._types.Refresh;
import org.opensearch.client.opensearch._types.Script;
import org.opensearch.client.opensearch.core.UpdateRequest;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class PathRequestBuilder
{

    /**
     * Supplies the index name and the retry-on-conflict count for every request.
     */
    private final ElasticsearchProperties elasticsearchProperties;

    /**
     * Create an OpenSearch 'write & wait' upsert request (whereby the operation only returns when the changes are actually visible).
     * 
     * @param pathIndexCmd
     *            The request parameters
     * @return The OpenSearch request
     */
    public UpdateRequest<?, ?> createUpsertSyncRequest(PathIndexCmd pathIndexCmd)
    {
        // toBuilder copies the finished request, so only the refresh setting differs from
        // createUpsertRequest, replacing the False set there.
        return createUpsertRequest(pathIndexCmd)
                .toBuilder().refresh(Refresh.WaitFor).build();
    }

    /**
     * Create an OpenSearch update/upsert request.
     * 
     * @param pathIndexCmd
     *            The request parameters
     * @return The OpenSearch request
     */
    public UpdateRequest<?, ?> createUpsertRequest(PathIndexCmd pathIndexCmd)
    {
        final Map<String, Object> fieldsToUpsert = buildFieldsMapping(pathIndexCmd);

        Script script = EsScriptUtils.buildInlineScript(fieldsToUpsert,
                EsScriptUtils.pathUpsertScriptSource(fieldsToUpsert.keySet()));

        // The upsert map is stored if the document does not exist yet; otherwise the script runs
        // against it, retried on version conflicts up to the configured count.
        return new UpdateRequest.Builder<>()
                .index(elasticsearchProperties.getIndexName())
                .retryOnConflict(elasticsearchProperties.getRetryOnConflict())
                .id(pathIndexCmd.id())
                .upsert(fieldsToUpsert)
                .refresh(Refresh.False)
                .script(script)
                .build();

    }

    private Map<String, Object> buildFieldsMapping(PathIndexCmd pathIndexCmd)
    {
        final HashMap<String, Object> fields = new HashMap<>();
        // The update time is the only field always written; every other field depends on its
        // optional being present.
        put(fields, "PATH_INDEXING_LAST_UPDATE", pathIndexCmd.updateTime());
        putIfPresent(fields, "cm:categories", pathIndexCmd.categories());
        putIfPresent(fields, "PARENT", pathIndexCmd.parents());
        // PATH and UNPREFIXED_PATH come from the same path set, so they are either both written or
        // both left out.
        putIfPresent(fields, "PATH", pathIndexCmd.paths().map(this::pathsAsStrings));
        putIfPresent(fields, "UNPREFIXED_PATH", pathIndexCmd.paths().map(this::pathsWithoutNamespaces));
        putIfPresent(fields, "STANDARD_ANCESTOR", pathIndexCmd.standardAncestors());
        putIfPresent(fields, "CATEGORY_ANCESTOR", pathIndexCmd.categoryAncestors());
        return fields;
    }

    private Set<String> pathsAsStrings(Set<Path> paths)
    {
        return paths.stream()
                .map(Path::asString)
                .collect(Collectors.toSet());
    }

    private Set<String> pathsWithoutNamespaces(Set<Path> paths)
    {
        return paths.stream()
                .map(Path::withoutNamespacePrefixes)
                .collect(Collectors.toSet());
    }

    private void putIfPresent(Map<String, Object> fields, String key, Optional<?> value)
    {
        value.ifPresent(v -> put(fields, key, v));
    }

    private void put(Map<String, Object> fields, String key, Object value)
    {
        // Every key goes through the encoder, so the script source and the upsert document use the
        // same encoded field names.
        fields.put(AlfrescoQualifiedNameTranslator.encode(key), value);
    }
}
