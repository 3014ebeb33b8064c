/*
 * Declares two upsert operations for node path data, each taking a PathIndexCmd.
 */
package org.alfresco.indexing.shared.opensearch;

import org.alfresco.indexing.shared.opensearch.command.PathIndexCmd;

public interface ElasticsearchPathModifyPort {

    void upsertPath(PathIndexCmd pathIndexCmd);

    void upsertPathSync(PathIndexCmd pathIndexCmd);
}
