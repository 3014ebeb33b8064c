/*
 * Declares the single operation that upserts node metadata described by a MetadataIndexCmd.
 */
package org.alfresco.indexing.shared.opensearch;

import org.alfresco.indexing.shared.opensearch.command.MetadataIndexCmd;

public interface ElasticsearchMetadataModifyPort {

    void upsertMetadata(MetadataIndexCmd metadataIndexCmd);
}
