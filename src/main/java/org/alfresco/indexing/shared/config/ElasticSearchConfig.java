package org.alfresco.indexing.shared.config;

import org.alfresco.indexing.shared.DefaultElasticsearchFieldsPostProcessor;
import org.alfresco.indexing.shared.ElasticsearchFieldsPostProcessor;
import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.PropertiesDeterminingStrategy;
import org.alfresco.indexing.shared.extractor.DefaultEncodedFieldsExtractor;
import org.alfresco.indexing.shared.extractor.EncodedFieldsExtractor;
import org.alfresco.indexing.shared.opensearch.ElasticsearchContentModifyPort;
import org.alfresco.indexing.shared.opensearch.ElasticsearchMetadataModifyPort;
import org.alfresco.indexing.shared.opensearch.ElasticsearchPathModifyPort;
import org.alfresco.indexing.shared.opensearch.ElasticsearchReadPort;
import org.alfresco.indexing.shared.opensearch.adapter.OpensearchContentModifier;
import org.alfresco.indexing.shared.opensearch.adapter.OpensearchMetadataModifier;
import org.alfresco.indexing.shared.opensearch.adapter.OpensearchPathModifier;
import org.alfresco.indexing.shared.opensearch.adapter.OpensearchReader;
import org.alfresco.indexing.shared.opensearch.adapter.OpensearchUpdater;
import org.alfresco.indexing.shared.opensearch.request.ContentRequestBuilder;
import org.alfresco.indexing.shared.opensearch.request.ElasticsearchRequestBuilder;
import org.alfresco.indexing.shared.opensearch.request.PathRequestBuilder;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Fallback;
import org.springframework.context.annotation.Import;

/**
 * Configuration class for Elasticsearch components.
 * <p>
 * Imports path and content request builders, defines strategies for extracting encoded fields,
 * and provides beans for Elasticsearch read, update, and modify operations.
 */
@Configuration
@Import({PathRequestBuilder.class, ContentRequestBuilder.class})
public class ElasticSearchConfig {

    /**
     * Provides a default implementation of {@link ElasticsearchFieldsPostProcessor} if none is defined.
     *
     * @return the default post processor
     */
    @Bean
    @ConditionalOnMissingBean
    @Fallback
    public ElasticsearchFieldsPostProcessor defaultElasticsearchFieldsPostProcessor() {
        return new DefaultElasticsearchFieldsPostProcessor();
    }

    /**
     * Creates an extractor for encoded Elasticsearch fields.
     *
     * @param elasticsearchFieldsPostProcessor post-processing strategy for fields
     * @param propertiesDeterminingStrategy strategy to determine indexable properties
     * @return default implementation of {@link EncodedFieldsExtractor}
     */
    @Bean
    public EncodedFieldsExtractor encodedFieldsExtractor(ElasticsearchFieldsPostProcessor elasticsearchFieldsPostProcessor,
                                                         PropertiesDeterminingStrategy propertiesDeterminingStrategy) {
        return new DefaultEncodedFieldsExtractor(elasticsearchFieldsPostProcessor, propertiesDeterminingStrategy);
    }

    /**
     * Builds the main Elasticsearch request builder.
     *
     * @param elasticsearchProperties elasticsearch connection and configuration properties
     * @param encodedFieldsExtractor extractor for encoded fields
     * @return configured {@link ElasticsearchRequestBuilder}
     */
    @Bean
    public ElasticsearchRequestBuilder elasticsearchRequestBuilder(ElasticsearchProperties elasticsearchProperties
                                                    , EncodedFieldsExtractor encodedFieldsExtractor) {
        return new ElasticsearchRequestBuilder(elasticsearchProperties, encodedFieldsExtractor);
    }

    /**
     * Provides an Elasticsearch reader using the given client and properties.
     *
     * @param openSearchClient Elasticsearch client
     * @param elasticsearchProperties Elasticsearch configuration
     * @return a {@link ElasticsearchReadPort} implementation
     */
    @Bean
    public ElasticsearchReadPort opensearchReader(OpenSearchClient openSearchClient,
                                                  ElasticsearchProperties elasticsearchProperties) {
        return new OpensearchReader(openSearchClient, elasticsearchProperties);
    }

    /**
     * Provides an Elasticsearch updater.
     *
     * @param openSearchClient Elasticsearch client
     * @return an {@link OpensearchUpdater}
     */
    @Bean
    public OpensearchUpdater opensearchUpdater(OpenSearchClient openSearchClient) {
        return new OpensearchUpdater(openSearchClient);
    }

    /**
     * Provides a content modifier for Elasticsearch.
     *
     * @param contentRequestBuilder builder for content-related requests
     * @param opensearchUpdater updater utility
     * @return an {@link OpensearchContentModifier}
     */
    @Bean
    public ElasticsearchContentModifyPort opensearchContentModifier(ContentRequestBuilder contentRequestBuilder,
                                                                    OpensearchUpdater opensearchUpdater) {
        return new OpensearchContentModifier(contentRequestBuilder, opensearchUpdater);
    }

    /**
     * Provides a path modifier for Elasticsearch.
     *
     * @param pathRequestBuilder builder for path-related requests
     * @param opensearchUpdater updater utility
     * @return an {@link OpensearchPathModifier}
     */
    @Bean
    public ElasticsearchPathModifyPort opensearchPathModifier(PathRequestBuilder pathRequestBuilder,
                                                              OpensearchUpdater opensearchUpdater) {
        return new OpensearchPathModifier (pathRequestBuilder, opensearchUpdater);
    }

    /**
     * Provides a metadata modifier for Elasticsearch.
     *
     * @param elasticsearchRequestBuilder builder for metadata-related requests
     * @param opensearchUpdater updater utility
     * @return an {@link OpensearchMetadataModifier}
     */
    @Bean
    public ElasticsearchMetadataModifyPort opensearchMetadataModifier(ElasticsearchRequestBuilder elasticsearchRequestBuilder,
                                                                      OpensearchUpdater opensearchUpdater) {
        return new OpensearchMetadataModifier (elasticsearchRequestBuilder, opensearchUpdater);
    }
}
