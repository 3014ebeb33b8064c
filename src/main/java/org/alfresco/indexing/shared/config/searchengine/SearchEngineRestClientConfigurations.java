/*
 * Nested Spring configurations that build the OpenSearch client for the chosen
 * spring.elasticsearch.auth-mode. Under basic mode, which also applies when the property is
 * missing, the chain runs from the builder to a RestClient, an optional Sniffer, and then an
 * OpenSearchClient over a RestClientTransport. Under aws-iam, only the signed client is built, and
 * none of the REST client beans exist. Each bean is @ConditionalOnMissingBean, so a bean of the
 * same type defined by the application takes its place. Any other mode value matches no
 * configuration here, so no client is built.
 */
package org.alfresco.indexing.shared.config.searchengine;

import static org.alfresco.indexing.shared.config.searchengine.SearchEngineProperties.AUTH_MODE_AWS_IAM;
import static org.alfresco.indexing.shared.config.searchengine.SearchEngineProperties.AUTH_MODE_BASIC;
import static org.alfresco.indexing.shared.config.searchengine.SearchEngineProperties.AUTH_MODE_PROPERTY;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestClientBuilder;
import org.opensearch.client.json.jackson.JacksonJsonpMapper;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.sniff.Sniffer;
import org.opensearch.client.transport.rest_client.RestClientTransport;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

/**
 * The search engine client configurations that {@link SearchEngineRestClientAutoConfiguration} imports.
 */
class SearchEngineRestClientConfigurations {

    /**
     * Defaults to false when the property is absent. Both the basic and the aws-iam clients read
     * this flag.
     */
    private static final String HOSTNAME_VERIFICATION_DISABLED = "${client.ssl.hostname-verification-disabled:false}";

    /**
     * The REST client builder, from {@link SearchEngineProperties} and the old properties that are set.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(name = AUTH_MODE_PROPERTY, havingValue = AUTH_MODE_BASIC, matchIfMissing = true)
    static class RestClientBuilderConfiguration {

        @Bean
        @ConditionalOnMissingBean
        RestClientBuilder searchEngineRestClientBuilder(SearchEngineProperties properties,
                                                        DeprecatedSearchEngineRestClientProperties deprecatedProperties,
                                                        @Value(HOSTNAME_VERIFICATION_DISABLED) boolean hostNameVerificationDisabled) {
            // Each old spring.elasticsearch.rest.* value wins when it is non-null. A set old uris
            // list replaces the new list wholesale; the two are not merged. The old read timeout
            // stands in for the socket timeout.
            List<String> uris = Optional.ofNullable(deprecatedProperties.getUris()).orElse(properties.getUris());
            String username = Optional.ofNullable(deprecatedProperties.getUsername()).orElse(properties.getUsername());
            String password = Optional.ofNullable(deprecatedProperties.getPassword()).orElse(properties.getPassword());
            Duration connectionTimeout = Optional.ofNullable(deprecatedProperties.getConnectionTimeout()).orElse(properties.getConnectionTimeout());
            Duration socketTimeout = Optional.ofNullable(deprecatedProperties.getReadTimeout()).orElse(properties.getSocketTimeout());

            RestClientBuilder builder = RestClient.builder(uris.stream().map(HttpHost::create).toArray(HttpHost[]::new));
            // Durations are truncated to int milliseconds. For example, the default 30-second
            // socket timeout becomes 30000.
            builder.setRequestConfigCallback(requestConfig -> requestConfig
                    .setConnectTimeout((int) connectionTimeout.toMillis())
                    .setSocketTimeout((int) socketTimeout.toMillis()));
            builder.setHttpClientConfigCallback(httpClient -> {
                // Credentials are registered only when the user name has text, and then for
                // AuthScope.ANY, that is, every host. The password may be null in that case.
                if (StringUtils.hasText(username)) {
                    BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                    credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
                    httpClient.setDefaultCredentialsProvider(credentialsProvider);
                }
                // When true, TLS certificates are accepted without checking that they match the
                // host name.
                if (hostNameVerificationDisabled) {
                    httpClient.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
                }
                return httpClient;
            });
            // Applied only when non-blank. For example, "/search" is prefixed to every request
            // path.
            if (StringUtils.hasText(properties.getPathPrefix())) {
                builder.setPathPrefix(properties.getPathPrefix());
            }
            return builder;
        }
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(name = AUTH_MODE_PROPERTY, havingValue = AUTH_MODE_BASIC, matchIfMissing = true)
    static class RestClientConfiguration {

        @Bean
        @ConditionalOnMissingBean
        RestClient searchEngineRestClient(RestClientBuilder restClientBuilder) {
            // The RestClient is Closeable, so Spring's inferred close method shuts it down with
            // the context.
            return restClientBuilder.build();
        }
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(Sniffer.class)
    @ConditionalOnProperty(name = AUTH_MODE_PROPERTY, havingValue = AUTH_MODE_BASIC, matchIfMissing = true)
    static class RestClientSnifferConfiguration {

        @Bean
        @ConditionalOnMissingBean
        Sniffer searchEngineSniffer(RestClient restClient, SearchEngineRestClientProperties properties) {
            // Present only when the Sniffer class is on the classpath. The sniffer periodically
            // refreshes the RestClient's host list. With the defaults it sniffs every 300000 ms,
            // and 60000 ms after a failure.
            return Sniffer.builder(restClient)
                    .setSniffIntervalMillis((int) properties.getSniffer().getInterval().toMillis())
                    .setSniffAfterFailureDelayMillis((int) properties.getSniffer().getDelayAfterFailure().toMillis())
                    .build();
        }
    }

    /**
     * The client of {@code spring.elasticsearch.auth-mode=basic}, the default: it talks through the REST client.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(name = AUTH_MODE_PROPERTY, havingValue = AUTH_MODE_BASIC, matchIfMissing = true)
    static class BasicOpenSearchClientConfiguration {

        @Bean
        @ConditionalOnMissingBean
        OpenSearchClient openSearchClient(RestClient restClient) {
            // Uses its own JacksonJsonpMapper rather than the application's ObjectMapper.
            return new OpenSearchClient(new RestClientTransport(restClient, new JacksonJsonpMapper()));
        }
    }

    /**
     * The client of {@code spring.elasticsearch.auth-mode=aws-iam}: requests signed with AWS credentials.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(name = AUTH_MODE_PROPERTY, havingValue = AUTH_MODE_AWS_IAM)
    static class AwsIamOpenSearchClientConfiguration {

        @Bean
        @ConditionalOnMissingBean
        OpenSearchClient awsIamOpenSearchClient(SearchEngineProperties properties,
                                                ObjectProvider<AwsCredentialsProvider> awsCredentialsProvider,
                                                @Value(HOSTNAME_VERIFICATION_DISABLED) boolean hostNameVerificationDisabled) {
            // The credentials provider is passed as an ObjectProvider, so this bean can be created
            // whether or not such a bean exists. How an absent provider is handled rests with the
            // builder.
            return AwsIamOpenSearchClientBuilder.builder()
                    .withProperties(properties)
                    .withAwsCredentialsProvider(awsCredentialsProvider)
                    .withHostNameVerificationDisabled(hostNameVerificationDisabled)
                    .withJsonpMapper(new JacksonJsonpMapper())
                    .build();
        }
    }
}
