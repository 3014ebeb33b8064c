package org.alfresco.indexing.shared.opensearch.command;

import org.alfresco.repo.event.v1.model.RepoEvent;

/**
 * OpenSearch request to index metadata from a RepoEvent.
 */
public record MetadataIndexCmd(RepoEvent repoEvent)
{
}
