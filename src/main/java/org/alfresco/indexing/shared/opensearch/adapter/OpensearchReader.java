/*
 * Reads node and tag documents from the single OpenSearch index named by the injected properties.
 * getById fetches one document and maps its source into a NodeIndex, turning failures into domain
 * exceptions. getDescendantsByPath builds a bool query over the PATH field and wraps the resulting
 * search request in a scroll-based paginated query. getTagName fetches only the source field named
 * by the tag's qualified name and returns it when it holds a string.
 */
package org.alfresco.indexing.shared.opensearch.adapter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.ElasticsearchPropertiesToNodeMapper;
import org.alfresco.indexing.shared.exception.CannotFetchNodeException;
import org.alfresco.indexing.shared.exception.ElasticsearchInfrastructureException;
import org.alfresco.indexing.shared.exception.NodeNotFoundException;
import org.alfresco.indexing.shared.model.ElasticSearchTagDto;
import org.alfresco.indexing.shared.model.NodeIndex;
import org.alfresco.indexing.shared.opensearch.ElasticsearchReadPort;
import org.alfresco.indexing.shared.opensearch.PaginatedQuery;
import org.apache.logging.log4j.util.Strings;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.query_dsl.BoolQuery;
import org.opensearch.client.opensearch._types.query_dsl.MatchQuery;
import org.opensearch.client.opensearch._types.query_dsl.Operator;
import org.opensearch.client.opensearch._types.query_dsl.Query;
import org.opensearch.client.opensearch._types.query_dsl.TermQuery;
import org.opensearch.client.opensearch.core.GetRequest;
import org.opensearch.client.opensearch.core.GetResponse;
import org.opensearch.client.opensearch.core.SearchRequest;
import org.opensearch.client.opensearch.core.get.GetResult;

@Slf4j
@RequiredArgsConstructor
public class OpensearchReader implements ElasticsearchReadPort {

    private final OpenSearchClient openSearchClient;
    /**
     * Supplies the index name used by every get and search request in this class.
     */
    private final ElasticsearchProperties elasticsearchProperties;

    @Override
    public NodeIndex getById(String nodeId) {
        try {
            return findById(nodeId);
        } catch (NodeNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new ElasticsearchInfrastructureException(String.format("Cannot load node: %s", nodeId), e);
        } catch (Exception e) {
            throw new CannotFetchNodeException(nodeId, e);
        }
    }

    @Override
    public PaginatedQuery<NodeIndex> getDescendantsByPath(String nodePath) {
        // getPathQuery returns a Query, so bool() unwraps its BoolQuery variant; getSearchRequest
        // then converts it back to a Query for the request builder.
        return new ScrollSearchQuery(openSearchClient, getSearchRequest(getPathQuery(nodePath).bool()));
    }

    @Override
    public Optional<String> getTagName(ElasticSearchTagDto elasticSearchTagDto) {
        // refresh(true) asks the shard to refresh before the get, and sourceIncludes trims the
        // returned source to just the qualified-name field.
        GetRequest getRequest =
            new GetRequest.Builder()
                .index(elasticsearchProperties.getIndexName())
                .id(elasticSearchTagDto.getTagId())
                .refresh(true)
                .sourceIncludes(elasticSearchTagDto.getAlfrescoQualifiedName())
                .sourceExcludes(Arrays.asList(Strings.EMPTY_ARRAY))
                .build();

        GetResponse response;
        try {
            response = openSearchClient.get(getRequest, Object.class);
        } catch (IOException e) {
            throw new ElasticsearchInfrastructureException(
                "Failed to get tag name: %s".formatted(elasticSearchTagDto),
                e
            );
        }
        ObjectMapper objectMapper = new ObjectMapper();
        // Any missing step yields an empty Optional: a null response, absent source, absent field,
        // or a non-string value such as a number 42 stored under that field.
        return Optional
            .ofNullable(response)
            .map(GetResult::source)
            .map(m -> objectMapper.convertValue(m, Map.class))
            .map(s -> s.get(elasticSearchTagDto.getAlfrescoQualifiedName()))
            .filter(String.class::isInstance)
            .map(String.class::cast);
    }

    private SearchRequest getSearchRequest(BoolQuery query) {
        return new SearchRequest.Builder()
            .index(elasticsearchProperties.getIndexName())
            .query(query.toQuery())
            .build();
    }

    // Matches descendants of the path while excluding the node with exactly this path
    private Query getPathQuery(String path) {

        // Operator.And requires every analyzed token of the path to appear in PATH, while the
        // mustNot term on the unanalyzed PATH.keyword drops the document whose stored path equals
        // the input exactly.
        return new BoolQuery.Builder()
            .must(
                new Query.Builder()
                    .match(
                        new MatchQuery.Builder().field("PATH").query(FieldValue.of(path)).operator(Operator.And).build()
                    )
                    .build()
            )
            .mustNot(
                new Query.Builder()
                    .term(new TermQuery.Builder().field("PATH.keyword").value(FieldValue.of(path)).build())
                    .build()
            )
            .build()
            .toQuery();
    }

    private NodeIndex findById(String id) throws IOException {
        GetRequest getRequest = new GetRequest.Builder().index(elasticsearchProperties.getIndexName()).id(id).build();

        // Reading the source as a raw Map lets it go straight to the properties mapper through the
        // unchecked cast below.
        GetResponse document = openSearchClient.get(getRequest, Map.class);
        if (document.found()) {
            return ElasticsearchPropertiesToNodeMapper.propertiesToNode(document.id(), (Map) document.source());
        } else {
            // getById lets this exception pass through unwrapped.
            throw new NodeNotFoundException(id);
        }
    }
}
