/*
 * Pull-based paging, where each nextPage call returns the next batch of results.
 */
package org.alfresco.indexing.shared.opensearch;

import java.util.List;

public interface PaginatedQuery<T> {

    List<T> nextPage();
}
