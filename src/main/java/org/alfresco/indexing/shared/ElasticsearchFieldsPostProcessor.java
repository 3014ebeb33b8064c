package org.alfresco.indexing.shared;

import org.alfresco.indexing.shared.extractor.EncodedFields;

/**
 * Changes the fields extracted from an event before they are written to the index.
 */
public interface ElasticsearchFieldsPostProcessor {

    void postProcessFields(EncodedFields fields);
}
