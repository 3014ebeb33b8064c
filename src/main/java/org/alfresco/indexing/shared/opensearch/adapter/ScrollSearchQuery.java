/*
 * Pages through search results with the OpenSearch scroll API and maps each hit's source into a
 * NodeIndex. The first nextPage call runs the search request, which the constructor has given a
 * one-minute scroll. Each later call sends a scroll request with the scroll id from the previous
 * response. The first empty page marks the query finished and clears the scroll, after which
 * nextPage returns an empty list without contacting the server. IO failures become
 * ElasticsearchInfrastructureException and other failures CannotFetchNodesException.
 */
package org.alfresco.indexing.shared.opensearch.adapter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.alfresco.indexing.shared.ElasticsearchPropertiesToNodeMapper;
import org.alfresco.indexing.shared.exception.CannotFetchNodesException;
import org.alfresco.indexing.shared.exception.ElasticsearchInfrastructureException;
import org.alfresco.indexing.shared.model.NodeIndex;
import org.alfresco.indexing.shared.opensearch.PaginatedQuery;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.Time;
import org.opensearch.client.opensearch.core.ClearScrollRequest;
import org.opensearch.client.opensearch.core.ScrollRequest;
import org.opensearch.client.opensearch.core.SearchRequest;
import org.opensearch.client.opensearch.core.SearchResponse;

@Slf4j
public class ScrollSearchQuery implements PaginatedQuery<NodeIndex> {

    private final OpenSearchClient opensearchClient;
    private final ObjectMapper mapper = new ObjectMapper();
    private final SearchRequest searchRequest;
    /**
     * Keep-alive sent with the initial search and with every scroll call, so the server holds the
     * context for one minute after each request.
     */
    private final Time scroll = new Time.Builder().time("1m").build();
    /**
     * Overwritten from every response and read by the next scroll request and by clearScroll.
     */
    private String scrollId;
    private boolean isFirstPage = true;
    private boolean finished = false;

    public ScrollSearchQuery(OpenSearchClient opensearchClient, SearchRequest searchRequest) {
        this.opensearchClient = opensearchClient;
        // The stored request is rebuilt from the caller's with the scroll set, which is what makes
        // the first search open a scroll context.
        this.searchRequest = searchRequest.toBuilder().scroll(scroll).build();
    }

    @Override
    public List<NodeIndex> nextPage() {
        if (finished) {
            return Collections.emptyList();
        }
        SearchResponse<Object> response = search();

        // Stored before the empty check so that clearScroll and the next scroll request both use
        // the latest id.
        scrollId = response.scrollId();
        // A null hit list is treated as empty. Each hit's source is converted to a Map and mapped,
        // together with the hit id, to a NodeIndex.
        List<NodeIndex> result = Optional
            .ofNullable(response.hits().hits())
            .stream()
            .flatMap(Collection::stream)
            .map(hit -> ElasticsearchPropertiesToNodeMapper.propertiesToNode(hit.id(), mapper.convertValue(hit.source(), Map.class)))
            .collect(Collectors.toList());
        // An empty page is the end signal. For example, with 250 matches and a page size of 100,
        // the calls return 100, 100 and 50 nodes, then an empty list that triggers cleanup.
        if (result.isEmpty()) {
            finished = true;
            clearScroll();
        }

        return result;
    }

    private SearchResponse<Object> search() {
        try {
            // The flag is cleared before the request is sent, so every later call takes the scroll
            // branch even if this one fails.
            if (isFirstPage) {
                isFirstPage = false;
                return getSearchResponse();
            } else {
                return getScrollResponse();
            }
        } catch (IOException e) {
            // IOException from the client maps to the infrastructure exception, and any other
            // exception to CannotFetchNodesException. Both messages include the request and the
            // scroll.
            throw new ElasticsearchInfrastructureException(
                String.format(
                    "Failed to fetch nodes. Request: %s, IsFirstPage: %s, Scroll: %s",
                    this.searchRequest,
                    isFirstPage,
                    this.scroll
                ),
                e
            );
        } catch (Exception e) {
            throw new CannotFetchNodesException(
                String.format(
                    "Failed to fetch nodes. Request: %s, IsFirstPage: %s, Scroll: %s",
                    this.searchRequest,
                    isFirstPage,
                    this.scroll
                ),
                e
            );
        }
    }

    private SearchResponse<Object> getSearchResponse() throws IOException {
        log.trace("Making search request {}", searchRequest);
        SearchResponse<Object> response = opensearchClient.search(searchRequest, Object.class);
        log.trace("Found nodes {}", response);
        return response;
    }

    private SearchResponse<Object> getScrollResponse() throws IOException {
        ScrollRequest scrollRequest = new ScrollRequest.Builder().scrollId(scrollId).scroll(scroll).build();

        log.trace("Making scroll request {}", scrollRequest);
        SearchResponse<Object> response = opensearchClient.scroll(scrollRequest, Object.class);
        log.trace("Found nodes {}", response);
        return response;
    }

    /**
     * Releases the server-side scroll context, splitting failures into the same two exception
     * types as search.
     */
    private void clearScroll() {
        ClearScrollRequest clearScrollRequest = new ClearScrollRequest.Builder().scrollId(scrollId).build();

        try {
            log.trace("Clearing scroll {}", clearScrollRequest);
            opensearchClient.clearScroll(clearScrollRequest);
        } catch (IOException e) {
            throw new ElasticsearchInfrastructureException("Scroll cleanup failed", e);
        } catch (Exception e) {
            throw new CannotFetchNodesException("Scroll cleanup failed", e);
        }
    }
}
