/*
 * Builds a NodeIndex from a map of raw node properties by reading the type and four multi-valued
 * fields under fixed keys. Each lookup tries the plain key first and uses the key encoded by
 * AlfrescoQualifiedNameTranslator only when the plain lookup gives null. A value of an unsupported
 * type raises ValidationException. Lombok's UtilityClass makes the methods static, so no instance
 * is needed.
 */
package org.alfresco.indexing.shared;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.experimental.UtilityClass;

import org.alfresco.elasticsearch.shared.translator.AlfrescoQualifiedNameTranslator;
import org.alfresco.indexing.shared.exception.ValidationException;
import org.alfresco.indexing.shared.model.NodeIndex;

@UtilityClass
public class ElasticsearchPropertiesToNodeMapper {

    /**
     * A null map gives a NodeIndex whose type and all four sets are null, because each helper
     * returns null for it.
     */
    public NodeIndex propertiesToNode(final String nodeId, final Map<String, Object> nodeProperties) {
        return new NodeIndex(
                nodeId,
                getType(nodeProperties),
                getAsSet(nodeProperties, "PARENT"),
                getAsSet(nodeProperties, "cm:categories"),
                getAsSet(nodeProperties, "STANDARD_ANCESTOR"),
                getAsSet(nodeProperties, "PATH"));
    }

    private String getType(final Map<String, Object> nodeProperties) {
        if (nodeProperties == null) {
            return null;
        }

        // Fall back to the encoded key when the plain key is absent
        final Object entry = Optional.ofNullable(nodeProperties.get("TYPE"))
                .orElseGet(() -> nodeProperties.get(AlfrescoQualifiedNameTranslator.encode("TYPE")));
        if (entry == null) {
            return null;
        } else if (entry instanceof String) {
            return (String) entry;
        } else {
            throw new ValidationException(
                    String.format(
                            "Unsupported type %s. Node property %s must be null or String",
                            entry.getClass().getName(),
                            "TYPE"));
        }
    }

    private Set<String> getAsSet(final Map<String, Object> nodeProperties, final String key) {
        if (nodeProperties == null) {
            return null;
        }

        final Object entry = Optional.ofNullable(nodeProperties.get(key))
                        .orElseGet(() -> nodeProperties.get(AlfrescoQualifiedNameTranslator.encode(key)));
        // A key that is absent under both forms gives an empty set rather than null, unlike
        // getType.
        if (entry == null) {
            return Collections.emptySet();
        } else if (entry instanceof String) {
            // A single String becomes a one-element immutable set.
            return Set.of((String) entry);
        } else if (entry instanceof Collection) {
            // Copying into a HashSet drops duplicates, so a list of "a", "a", "b" becomes a
            // two-element set.
            return new HashSet<>((Collection<String>) entry);
        } else {
            throw new ValidationException(
                    String.format(
                            "Unsupported type %s. Node property %s must be null, String or collection of strings",
                            entry.getClass().getName(),
                            key));
        }
    }

}
