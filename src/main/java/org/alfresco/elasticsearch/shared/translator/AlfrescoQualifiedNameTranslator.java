package org.alfresco.elasticsearch.shared.translator;

import lombok.experimental.UtilityClass;

/**
 * Translates Alfresco qualified names (e.g. {@code cm:content}) to the field names of the index.
 */
@UtilityClass
public class AlfrescoQualifiedNameTranslator {

    private static final String PREFIX_DELIMITER = ":";
    private static final String ENCODED_PREFIX_DELIMITER = "%3A";

    /**
     * @param qualifiedName a prefixed qualified name, or a plain index field name such as {@code TYPE}
     * @return the index field name, e.g. {@code cm%3Acontent} for {@code cm:content}
     */
    public String encode(String qualifiedName) {
        return qualifiedName.replace(PREFIX_DELIMITER, ENCODED_PREFIX_DELIMITER);
    }
}
