package org.alfresco.indexing.shared;

import org.alfresco.indexing.shared.extractor.EncodedFields;

/**
 * Default implementation of {@link org.alfresco.indexing.shared.ElasticsearchFieldsPostProcessor} that does nothing.
 *
 */
public class DefaultElasticsearchFieldsPostProcessor implements ElasticsearchFieldsPostProcessor {

    @Override
    public void postProcessFields(EncodedFields fields) {
        // no-op
    }
}
