/*
 * Declares read operations on the index: fetch one node by id, page through nodes under a path,
 * and look up a tag's name, which may be absent.
 */
package org.alfresco.indexing.shared.opensearch;

import java.util.Optional;

import org.alfresco.indexing.shared.model.ElasticSearchTagDto;
import org.alfresco.indexing.shared.model.NodeIndex;

public interface ElasticsearchReadPort {

    NodeIndex getById(String nodeId);

    PaginatedQuery<NodeIndex> getDescendantsByPath(String nodePath);

    Optional<String> getTagName(ElasticSearchTagDto elasticSearchTagDto);
}
