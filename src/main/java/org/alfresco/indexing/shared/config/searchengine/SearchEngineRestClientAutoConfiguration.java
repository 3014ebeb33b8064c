/*
 * Registers the search-engine REST and OpenSearch client configuration only when both
 * RestClientBuilder and OpenSearchClient are on the classpath. It binds three property classes and
 * imports nested configurations for the REST client builder, the basic and AWS IAM OpenSearch
 * clients, the REST client and a sniffer.
 */
package org.alfresco.indexing.shared.config.searchengine;

import org.opensearch.client.RestClientBuilder;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

@AutoConfiguration
@ConditionalOnClass({RestClientBuilder.class, OpenSearchClient.class})
@EnableConfigurationProperties({SearchEngineProperties.class, SearchEngineRestClientProperties.class, DeprecatedSearchEngineRestClientProperties.class})
@Import({SearchEngineRestClientConfigurations.RestClientBuilderConfiguration.class,
        SearchEngineRestClientConfigurations.BasicOpenSearchClientConfiguration.class,
        SearchEngineRestClientConfigurations.AwsIamOpenSearchClientConfiguration.class,
        SearchEngineRestClientConfigurations.RestClientConfiguration.class,
        SearchEngineRestClientConfigurations.RestClientSnifferConfiguration.class})
public class SearchEngineRestClientAutoConfiguration {
}
