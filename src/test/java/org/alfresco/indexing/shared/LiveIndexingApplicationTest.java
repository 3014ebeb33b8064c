/*
 * Boots the example application and checks the beans it wires, a broker round trip, and an event
 * flowing from the queue into the index. The test calls a live search engine and broker, and it
 * expects the cluster name "live-indexing". A separate ApplicationContextRunner test shows that a
 * caller's properties and beans take the place of the library defaults. The last test shows that
 * the inactive-property detector reports only properties that are actually set.
 */
package org.alfresco.indexing.shared;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.alfresco.config.metrics.ContentMetricProcessor;
import org.alfresco.config.metrics.MediationMetricProcessor;
import org.alfresco.config.metrics.MetadataMetricProcessor;
import org.alfresco.config.metrics.ModuleMetricsProcessor;
import org.alfresco.config.metrics.PathMetricProcessor;
import org.alfresco.config.validator.InactivePropertiesDetector;
import org.alfresco.example.LiveIndexingExample;
import org.alfresco.indexing.shared.config.ElasticSearchConfig;
import org.alfresco.indexing.shared.config.searchengine.SearchEngineRestClientAutoConfiguration;
import org.alfresco.indexing.shared.opensearch.ElasticsearchReadPort;
import org.alfresco.metrics.LiveIndexingMetrics;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.apache.camel.CamelContext;
import org.apache.camel.builder.NotifyBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.sniff.Sniffer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.mock.env.MockEnvironment;

/**
 * OutputCaptureExtension supplies the CapturedOutput parameter used to read log output.
 */
@SpringBootTest(classes = LiveIndexingExample.class)
@ExtendWith(OutputCaptureExtension.class)
class LiveIndexingApplicationTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void applicationStartsWithWorkingBeans() throws Exception {
        // info() is a real request, so this fails unless the cluster is reachable; exactly one
        // Sniffer bean must exist.
        assertThat(context.getBean(OpenSearchClient.class).info().clusterName()).isEqualTo("live-indexing");
        assertThat(context.getBeansOfType(Sniffer.class)).hasSize(1);

        // The application's ObjectMapper must read event JSON into a RepoEvent with a typed node
        // resource.
        RepoEvent<?> event = context.getBean(ObjectMapper.class)
                .readValue(RepoEvents.json("node.Created", "{'id':'n1','nodeType':'cm:folder'}", null), RepoEvent.class);
        assertThat(((NodeResource) event.getData().getResource()).getNodeType()).isEqualTo("cm:folder");

        CamelContext camel = context.getBean(CamelContext.class);
        // Sends through the "sjms" component and reads back through "consumer-sjms"; the test
        // expects both names to reach the same broker queue.
        camel.createProducerTemplate().sendBody("sjms:queue:test.broker", "through the broker");
        assertThat(camel.createConsumerTemplate().receiveBody("consumer-sjms:queue:test.broker", 10_000, String.class))
                .isEqualTo("through the broker");

        ElasticsearchProperties elasticsearchProperties = context.getBean(ElasticsearchProperties.class);
        // The defaults: index "alfresco" and 3 conflict retries; the caller test below overrides
        // the retry count with 5.
        assertThat(elasticsearchProperties.getIndexName()).isEqualTo("alfresco");
        assertThat(elasticsearchProperties.getRetryOnConflict()).isEqualTo(3);
        // With no caller bean, the default post-processor is used.
        assertThat(context.getBean(ElasticsearchFieldsPostProcessor.class)).isInstanceOf(DefaultElasticsearchFieldsPostProcessor.class);
        assertThat(context.getBeansOfType(InactivePropertiesDetector.class)).hasSize(1);

        // hasExactlyElementsOfTypes also checks order, so the beans must appear in this
        // registration order.
        assertThat(context.getBeansOfType(ModuleMetricsProcessor.class).values()).hasExactlyElementsOfTypes(MetadataMetricProcessor.class,
                ContentMetricProcessor.class, PathMetricProcessor.class, MediationMetricProcessor.class);
        // pre-registered when the route started: no mediation route runs here
        assertThat(context.getBean(MeterRegistry.class).get(LiveIndexingMetrics.EVENTS_FAILURE)
                .tags("module", "mediation", "source", "live-index", "retryCount", "0").counter().count()).isZero();
    }

    @Test
    void exampleRouteIndexesEventsFromTheQueue() {
        CamelContext camel = context.getBean(CamelContext.class);
        // The notifier is built before sending, so that this exchange's completion is counted.
        NotifyBuilder indexed = new NotifyBuilder(camel).fromRoute(LiveIndexingExample.ROUTE_ID).whenCompleted(1).create();
        camel.createProducerTemplate().sendBody("sjms:" + LiveIndexingExample.QUEUE,
                RepoEvents.json("node.Created", "{'id':'queued-node','nodeType':'cm:folder','properties':{'cm:name':'f'}}", null));

        assertThat(indexed.matches(10, TimeUnit.SECONDS)).isTrue();
        // Reads the document back by node id; its type comes from the event's nodeType.
        assertThat(context.getBean(ElasticsearchReadPort.class).getById("queued-node").getType()).isEqualTo("cm:folder");
        assertThat(context.getBean(MeterRegistry.class).get(LiveIndexingMetrics.EVENTS_SUCCESS).tag("module", "metadata").counter().count())
                .isPositive();
    }

    @Test
    void callerSettingsAndBeansWin() {
        // Loads only the REST client auto-configuration and CallerConfig, so the caller's property
        // and beans face the library defaults directly.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(SearchEngineRestClientAutoConfiguration.class))
                .withUserConfiguration(CallerConfig.class)
                .withPropertyValues("elasticsearch.retryOnConflict=5")
                .run(caller -> {
                    assertThat(caller.getBean(ElasticsearchProperties.class).getRetryOnConflict()).isEqualTo(5);
                    // The caller's own post-processor instance replaces the default.
                    assertThat(caller.getBean(ElasticsearchFieldsPostProcessor.class)).isSameAs(CallerConfig.POST_PROCESSOR);
                });
    }

    @Test
    void inactivePropertiesThatAreSetAreReported(CapturedOutput output) {
        MockEnvironment environment = new MockEnvironment().withProperty("old.setting", "x");

        // "never.set" is absent from the environment, so nothing is reported.
        new InactivePropertiesDetector(environment, Set.of("never.set")).detectInactiveProperties(null);
        assertThat(output).doesNotContain("no longer used properties");

        new InactivePropertiesDetector(environment, Set.of("old.setting", "never.set")).detectInactiveProperties(null);
        // Only the listed property that the environment actually holds is reported.
        assertThat(output).contains("Ignored properties: [old.setting]");
    }

    /**
     * Plays a client application: it binds ElasticsearchProperties, imports the library config,
     * and supplies the two beans the library needs.
     */
    @Configuration
    @EnableConfigurationProperties(ElasticsearchProperties.class)
    @Import(ElasticSearchConfig.class)
    static class CallerConfig {
        /**
         * Kept static, so the test can check bean identity.
         */
        static final ElasticsearchFieldsPostProcessor POST_PROCESSOR = fields -> fields.put("EXTRA", true);

        @Bean
        ElasticsearchFieldsPostProcessor elasticsearchFieldsPostProcessor() {
            return POST_PROCESSOR;
        }

        @Bean
        PropertiesDeterminingStrategy propertiesDeterminingStrategy() {
            // Indexes all node properties exactly as the event carries them.
            return NodeResource::getProperties;
        }
    }
}
