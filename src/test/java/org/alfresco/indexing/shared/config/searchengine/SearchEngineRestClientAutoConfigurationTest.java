/*
 * Starts the search-engine client auto-configuration in a bare Spring context and checks which
 * endpoint setting the client connects through and how AWS IAM mode validates its settings. Each
 * case derives a new runner from the shared one, so property values added in one case never reach
 * another.
 */
package org.alfresco.indexing.shared.config.searchengine;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class SearchEngineRestClientAutoConfigurationTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(SearchEngineRestClientAutoConfiguration.class));

    @Test
    void oldRestUrisAreUsedWhenSet() {
        // The legacy rest.uris value points at a node on port 9200 and the newer uris value at
        // port 1. The info call returns the cluster name live-indexing only when the client took
        // the legacy value.
        runner.withPropertyValues("spring.elasticsearch.uris=http://127.0.0.1:1", "spring.elasticsearch.rest.uris=http://127.0.0.1:9200")
                .run(context -> assertThat(context.getBean(OpenSearchClient.class).info().clusterName()).isEqualTo("live-indexing"));
    }

    @Test
    void awsIamClientIsBuiltAndBadSetupsStopTheStart() {
        ApplicationContextRunner awsIam = runner.withPropertyValues("spring.elasticsearch.auth-mode=aws-iam",
                "spring.elasticsearch.uris=https://search.example.com", "spring.elasticsearch.aws-region=eu-west-1");
        awsIam.run(context -> assertThat(context.getBean(OpenSearchClient.class))
                .isInstanceOf(AwsIamOpenSearchClientBuilder.ManagedAwsIamOpenSearchClient.class));

        // Each entry overrides one setting of the valid IAM setup, for example blanking the
        // region, and expects startup to fail with a root cause holding the paired text. Map.of
        // gives no iteration order, and that does not matter because every run starts from the
        // same runner.
        Map.of("spring.elasticsearch.aws-region=", "aws-region is required",
                "spring.elasticsearch.uris=http://search.example.com", "must use https",
                "spring.elasticsearch.uris=https://a.example.com,https://b.example.com", "exactly one endpoint",
                "spring.elasticsearch.path-prefix=/search", "path-prefix is not supported")
                .forEach((setting, error) -> awsIam.withPropertyValues(setting)
                        .run(context -> assertThat(context).getFailure().rootCause().hasMessageContaining(error)));
    }
}
