package org.alfresco.indexing.shared.extractor;

import org.alfresco.repo.event.v1.model.RepoEvent;

/**
 * Extracts the index fields of the node of an event.
 */
public interface EncodedFieldsExtractor {

    EncodedFields extract(RepoEvent event);
}
