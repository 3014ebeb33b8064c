package org.alfresco.indexing.shared.utils;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.opensearch.client.json.JsonData;
import org.opensearch.client.opensearch._types.InlineScript;
import org.opensearch.client.opensearch._types.Script;

/**
 * Builds the painless scripts that update index documents.
 */
@UtilityClass
public final class EsScriptUtils {

    private static final String PAINLESS = "painless";

    /**
     * @param params the script parameters
     * @param source the painless source
     * @return an inline painless script with the given parameters
     */
    public static Script buildInlineScript(Map<String, Object> params, String source) {
        Map<String, JsonData> scriptParams = params.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> JsonData.of(entry.getValue())));
        return new Script.Builder()
                .inline(new InlineScript.Builder().lang(PAINLESS).source(source).params(scriptParams).build())
                .build();
    }

    /**
     * @param keys the metadata fields to set
     * @return painless that sets each of the fields of the document from the parameter of the same name
     */
    public static String metadataUpsertScriptSource(Set<String> keys) {
        return setFieldsFromParams(keys);
    }

    /**
     * @param keys the path fields to set
     * @return painless that sets each of the fields of the document from the parameter of the same name
     */
    public static String pathUpsertScriptSource(Set<String> keys) {
        return setFieldsFromParams(keys);
    }

    // Sorted, so that the same fields give the same script and OpenSearch compiles it once
    private static String setFieldsFromParams(Set<String> keys) {
        return new TreeSet<>(keys).stream()
                .map(key -> "ctx._source['" + key + "'] = params['" + key + "'];")
                .collect(Collectors.joining(" "));
    }
}
