package org.alfresco.elasticsearch.shared.translator;

import lombok.experimental.UtilityClass;

/**
 * Translates Alfresco qualified names (e.g. {@code cm:content}) to the field names of the index.
 * <p>
 * The dot is encoded too: OpenSearch reads a dotted field name as a path of objects, so {@code cm%3Acontent.tr_status}
 * could not stand beside the {@code cm%3Acontent} text field.
 */
@UtilityClass
public class AlfrescoQualifiedNameTranslator {

    private static final String PREFIX_DELIMITER = ":";
    private static final String ENCODED_PREFIX_DELIMITER = "%3A";
    private static final String DOT = ".";
    private static final String ENCODED_DOT = "%2E";

    /**
     * @param qualifiedName a prefixed qualified name, or a plain index field name such as {@code TYPE}
     * @return the index field name, e.g. {@code cm%3Acontent} for {@code cm:content}, {@code cm%3Acontent%2Etr_status}
     *         for {@code cm:content.tr_status}
     */
    public String encode(String qualifiedName) {
        return qualifiedName.replace(PREFIX_DELIMITER, ENCODED_PREFIX_DELIMITER).replace(DOT, ENCODED_DOT);
    }
}
