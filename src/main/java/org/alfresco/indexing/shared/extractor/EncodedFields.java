/*
 * Holds an index document's fields under encoded names. Because put encodes first, two names that
 * encode alike overwrite each other.
 */
package org.alfresco.indexing.shared.extractor;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.elasticsearch.shared.translator.AlfrescoQualifiedNameTranslator;

/**
 * The fields of an index document, under their encoded names.
 */
public class EncodedFields {

    private final Map<String, Object> encodedMapping = new HashMap<>();

    public void put(String name, Object value) {
        encodedMapping.put(AlfrescoQualifiedNameTranslator.encode(name), value);
    }

    public Map<String, Object> getEncodedMapping() {
        // Returns the live map, so callers' changes write straight through.
        return encodedMapping;
    }
}
