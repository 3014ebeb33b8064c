/*
 * Sets up a Spring Boot application whose Camel route reads JSON repo events from a JMS queue,
 * turns each one into a RepoEvent and upserts its metadata into OpenSearch, with metric processors
 * before and after the write. The entry point starts the context and registers a completion watch
 * on the route before it sends anything. It then sends each file's contents to the queue and waits
 * up to 60 seconds. Finally it reads each node back from the index by id and prints the received,
 * success and failure counters of the metadata module.
 */
package org.alfresco.example;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.alfresco.config.metrics.MetadataMetricProcessor;
import org.alfresco.config.route.RetryPropertiesResolver;
import org.alfresco.config.route.RouteLoggingProperties;
import org.alfresco.config.route.RouteWithExHandlingBuilder;
import org.alfresco.indexing.shared.PropertiesDeterminingStrategy;
import org.alfresco.indexing.shared.config.ElasticSearchConfig;
import org.alfresco.indexing.shared.config.LiveIndexingSharedConfig;
import org.alfresco.indexing.shared.exception.ElasticsearchInfrastructureException;
import org.alfresco.indexing.shared.exception.NodeNotFoundException;
import org.alfresco.indexing.shared.opensearch.ElasticsearchMetadataModifyPort;
import org.alfresco.indexing.shared.opensearch.ElasticsearchReadPort;
import org.alfresco.indexing.shared.opensearch.command.MetadataIndexCmd;
import org.alfresco.metrics.LiveIndexingMetrics;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.NotifyBuilder;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;

/**
 * The library used as a metadata indexing service uses it: a Camel route reads repo events from the broker and
 * indexes them into OpenSearch. Run with the paths of repo-event JSON files: it sends them to the queue, waits for
 * them, then prints what the index holds for each node and the metadata event counters.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@Import({LiveIndexingSharedConfig.class, ElasticSearchConfig.class})
public class LiveIndexingExample {

    // This is both the route's id and the route the NotifyBuilder in main watches, so both refer
    // to the same route.
    public static final String ROUTE_ID = "metadata-indexing";
    // The route consumes this queue through the consumer-sjms component, and main sends to it
    // through the sjms component.
    public static final String QUEUE = "queue:example.repo.events";

    /**
     * Keeps every property with a value but {@code cm:content}, the content data, whose field the content
     * indexing writes the text of the node to.
     */
    @Bean
    public PropertiesDeterminingStrategy propertiesDeterminingStrategy() {
        // Null values are filtered out first because Collectors.toMap throws on a null value. Keys
        // come from a map's entry set, so duplicate-key failures cannot arise.
        return node -> node.getProperties().entrySet().stream()
                .filter(property -> property.getValue() != null && !"cm:content".equals(property.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    // Retries differ by failure type. ElasticsearchInfrastructureException gets the infrastructure
    // redelivery settings, and any other exception gets the unexpected-failure settings. When
    // retries run out, the failure metric is recorded. The received metric runs before the upsert,
    // and the success metric runs only if the upsert returns without throwing.
    @Bean
    public RouteBuilder metadataIndexingRoute(Environment environment, RouteLoggingProperties routeLoggingProperties,
                                              MetadataMetricProcessor metrics, ObjectMapper objectMapper,
                                              ElasticsearchMetadataModifyPort metadataModifyPort) {
        // Resolved once from the Environment when the bean is created, for the METADATA indexing
        // component.
        RetryPropertiesResolver retryProperties = new RetryPropertiesResolver(environment, RetryPropertiesResolver.IndexingComponent.METADATA);
        return new RouteBuilder() {
            @Override
            public void configure() {
                new RouteWithExHandlingBuilder(from("consumer-sjms:" + QUEUE).routeId(ROUTE_ID))
                        .withRecoverableException(ElasticsearchInfrastructureException.class)
                        .withRecoverableExceptionRedeliveryConfig(retryProperties.resolveInfraFailures())
                        .withUnexpectedExceptionRedeliveryConfig(retryProperties.resolveUnexpectedFailures())
                        .withLogExhaustedMessageBody(routeLoggingProperties.isLogExhaustedMessageBody())
                        .onRetryExhausted(metrics.eventFailure())
                        .end()
                        .process(metrics.eventReceived())
                        .process(exchange -> metadataModifyPort.upsertMetadata(
                                new MetadataIndexCmd(objectMapper.readValue(exchange.getIn().getBody(String.class), RepoEvent.class))))
                        .process(metrics.eventSuccess());
            }
        };
    }

    public static void main(String[] args) throws Exception {
        // Try-with-resources closes the context after printing, which stops the route and its
        // queue consumer.
        try (ConfigurableApplicationContext context = SpringApplication.run(LiveIndexingExample.class, args)) {
            ObjectMapper objectMapper = context.getBean(ObjectMapper.class);
            // Created before any send, so that exchanges finishing early are still counted.
            // whenDone counts exchanges that complete or fail, so with three files it matches
            // after three exchanges are done, whatever their outcome.
            NotifyBuilder indexed = new NotifyBuilder(context.getBean(CamelContext.class))
                    .fromRoute(ROUTE_ID).whenDone(args.length).create();
            ProducerTemplate producer = context.getBean(ProducerTemplate.class);
            for (String file : args) {
                producer.sendBody("sjms:" + QUEUE, Files.readString(Path.of(file)));
            }
            // A timeout only prints a notice. The index is read anyway, so some nodes may still be
            // reported as absent.
            if (!indexed.matches(60, TimeUnit.SECONDS)) {
                System.out.println("Not every event was indexed within 60 seconds");
            }

            ElasticsearchReadPort readPort = context.getBean(ElasticsearchReadPort.class);
            for (String file : args) {
                // Each file is parsed again only to find the node id. Its resource must be a
                // NodeResource, otherwise the cast throws.
                RepoEvent<?> event = objectMapper.readValue(Files.readString(Path.of(file)), RepoEvent.class);
                String nodeId = ((NodeResource) event.getData().getResource()).getId();
                try {
                    System.out.println(file + " (" + event.getType() + "): " + readPort.getById(nodeId));
                } catch (NodeNotFoundException e) {
                    System.out.println(file + " (" + event.getType() + "): node " + nodeId + " is not in the index");
                }
            }
            MeterRegistry meterRegistry = context.getBean(MeterRegistry.class);
            for (String counter : new String[]{LiveIndexingMetrics.EVENTS_RECEIVED, LiveIndexingMetrics.EVENTS_SUCCESS, LiveIndexingMetrics.EVENTS_FAILURE}) {
                // All counters with that name and the module tag are summed, so counters that
                // differ only in other tags add up. If none is registered, the sum is 0. The cast
                // to long only drops the fraction before printing.
                double count = meterRegistry.find(counter).tag("module", MetadataMetricProcessor.MODULE_NAME).counters().stream()
                        .mapToDouble(Counter::count).sum();
                System.out.println(counter + " " + (long) count);
            }
        }
    }
}
