/*
 * Tests how retry settings are resolved and how the route builder redelivers failures. Retry
 * settings are read from a Spring environment, where a component's own keys override the global
 * ones one by one, and a missing required key fails. The route test runs a real Camel context: the
 * processor always throws, and the exception type depends on the body. It records the retry-count
 * property on each attempt, which shows how many redeliveries each exception's config allows and
 * when the exhausted callback runs.
 */
package org.alfresco.config.route;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.model.OnExceptionDefinition;
import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;

class RouteErrorHandlingTest {

    @Test
    void componentRetryPropertiesWinOverGlobalOnes() {
        // Sets all four global unexpected-failure keys, but only maxAttempts for the content
        // component.
        MockEnvironment environment = new MockEnvironment()
                .withProperty("alfresco.event.retry.unexpectedFailure.maxAttempts", "10")
                .withProperty("alfresco.event.retry.unexpectedFailure.initialDelay", "100")
                .withProperty("alfresco.event.retry.unexpectedFailure.maxDelay", "1000")
                .withProperty("alfresco.event.retry.unexpectedFailure.backoffMultiplier", "2.0")
                .withProperty("alfresco.content.event.retry.unexpectedFailure.maxAttempts", "15");

        // Content takes 15 from its own key and the other three values from the global keys.
        assertThat(new RetryPropertiesResolver(environment, RetryPropertiesResolver.IndexingComponent.CONTENT).resolveUnexpectedFailures())
                .isEqualTo(new EventRetryConfig(15, 100, 1000, 2.0));
        // Path has no keys of its own, so every value is global.
        assertThat(new RetryPropertiesResolver(environment, RetryPropertiesResolver.IndexingComponent.PATH).resolveUnexpectedFailures())
                .isEqualTo(new EventRetryConfig(10, 100, 1000, 2.0));
        // No infrastructure-failure keys exist at all; the error names the global key that is
        // missing.
        assertThatThrownBy(() -> new RetryPropertiesResolver(environment, RetryPropertiesResolver.IndexingComponent.CONTENT).resolveInfraFailures())
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("alfresco.event.retry.infrastructureFailure.maxAttempts");
    }

    @Test
    void exceptionsAreRedeliveredWithTheirConfigThenExhausted() throws Exception {
        // Holds the retry count seen on each attempt: null on the first delivery, then the
        // redelivery number.
        List<Integer> retryCounts = new CopyOnWriteArrayList<>();
        AtomicInteger exhausted = new AtomicInteger();
        try (DefaultCamelContext camel = new DefaultCamelContext()) {
            camel.addRoutes(new RouteBuilder() {
                @Override
                public void configure() {
                    // IOException gets up to 3 redeliveries with backoff from 100 ms, capped at
                    // 200; any other exception gets a single 1 ms redelivery. Both configs call
                    // the same exhausted hook.
                    new RouteWithExHandlingBuilder(from("direct:start").routeId("indexing"))
                            .withRecoverableException(IOException.class)
                            .withRecoverableExceptionRedeliveryConfig(new EventRetryConfig(3, 100, 200, 2.0))
                            .withUnexpectedExceptionRedeliveryConfig(new EventRetryConfig(1, 1, 1, 1.0))
                            .withLogExhaustedMessageBody(true)
                            .onRetryExhausted(exchange -> exhausted.incrementAndGet())
                            .end()
                            .process(exchange -> {
                                retryCounts.add(exchange.getProperty("alfresco.retryCount", Integer.class));
                                // The body decides which redelivery config applies.
                                throw "recoverable".equals(exchange.getIn().getBody()) ? new IOException() : new IllegalStateException();
                            });
                }
            });
            camel.start();
            ProducerTemplate producer = camel.createProducerTemplate();

            long start = System.currentTimeMillis();
            // The test expects the call to return normally once retries are exhausted, with no
            // exception reaching the producer.
            producer.sendBody("direct:start", "recoverable");
            // delays of 100, 200 and 200 ms: the backoff doubles the first and is capped at the maximum
            assertThat(System.currentTimeMillis() - start).isGreaterThanOrEqualTo(500);
            // maxAttempts counts redeliveries, not deliveries: 3 gives four runs, null, 1, 2 and
            // 3.
            assertThat(retryCounts).containsExactly(null, 1, 2, 3);
            assertThat(exhausted).hasValue(1);

            retryCounts.clear();
            producer.sendBody("direct:start", "unexpected");
            // The unexpected config allows one redelivery, then the exhausted hook runs a second
            // time.
            assertThat(retryCounts).containsExactly(null, 1);
            assertThat(exhausted).hasValue(2);

            // The route carries two onException definitions, one per config, and both must log the
            // exhausted message body.
            assertThat(camel.getRouteDefinition("indexing").getOutputs()).filteredOn(OnExceptionDefinition.class::isInstance)
                    .extracting(output -> ((OnExceptionDefinition) output).getRedeliveryPolicyType().getLogExhaustedMessageBody())
                    .containsExactly("true", "true");
        }
    }
}
