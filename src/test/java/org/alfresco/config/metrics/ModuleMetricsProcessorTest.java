/*
 * Checks the metric processors against an in-memory Micrometer registry. Each processor hands out
 * Camel processors that read the exchange body and its properties, then record counters, gauges
 * and timers through one shared LiveIndexingMetrics. The exchange helper sets the body and the
 * "alfresco.retryCount" property, so the retry-count tags can be checked. JUnit builds a new
 * instance for each test, so each test starts with an empty registry.
 */
package org.alfresco.config.metrics;

import static org.alfresco.indexing.shared.RepoEvents.TIME_MILLIS;
import static org.alfresco.metrics.LiveIndexingMetrics.EVENTS_FAILURE;
import static org.alfresco.metrics.LiveIndexingMetrics.EVENTS_RECEIVED;
import static org.alfresco.metrics.LiveIndexingMetrics.EVENTS_SUCCESS;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.concurrent.TimeUnit;

import org.alfresco.indexing.shared.RepoEvents;
import org.alfresco.metrics.LiveIndexingMetrics;
import org.alfresco.repo.event.databind.ObjectMapperFactory;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.support.DefaultExchange;
import org.junit.jupiter.api.Test;

class ModuleMetricsProcessorTest {

    /**
     * A node.Created event for node n1; the gauge and lag assertions below expect its event time
     * to be RepoEvents.TIME_MILLIS.
     */
    private static final String EVENT = RepoEvents.json("node.Created", "{'id':'n1'}", null);

    private final SimpleMeterRegistry registry = new SimpleMeterRegistry();
    private final LiveIndexingMetrics metrics = new LiveIndexingMetrics(registry);
    private final ObjectMapper objectMapper = ObjectMapperFactory.createInstance();
    private final MetadataMetricProcessor metadata = new MetadataMetricProcessor(metrics, objectMapper);

    @Test
    void receptionIsRecordedOnTheFirstDeliveryOnly() throws Exception {
        // The same event is delivered first with retry count 0 and then redelivered with retry
        // count 1; only the first delivery may count as received.
        metadata.eventReceived().process(exchange(EVENT, 0));
        metadata.eventReceived().process(exchange(EVENT, 1));

        assertThat(registry.get(EVENTS_RECEIVED).tags("module", "metadata", "source", "live-index").counter().count()).isEqualTo(1);
        // Reception lag is the receive time minus the event time, so it sits just under now minus
        // TIME_MILLIS; the 60 s margin keeps the lower bound loose.
        assertThat(registry.get(LiveIndexingMetrics.RECEPTION_LAG).timer().totalTime(TimeUnit.MILLISECONDS))
                .isGreaterThanOrEqualTo(System.currentTimeMillis() - TIME_MILLIS - 60_000);
    }

    @Test
    void successAndFailureAreRecordedWithRetryCountAndEventAge() throws Exception {
        // Retry count 2, written to the index 500 ms after the event, so the expected event lag is
        // 500.
        Exchange indexed = exchange(EVENT, 2);
        indexed.setProperty("alfresco.indexing.indexWrittenTimestamp", TIME_MILLIS + 500);
        metadata.eventSuccess().process(indexed);
        // A body that is not an event must still count a success, tagged with retry count 0,
        // without throwing.
        metadata.eventSuccess().process(exchange("not an event", 0));
        metadata.eventFailure().process(exchange(EVENT, 3));

        assertThat(registry.get(EVENTS_SUCCESS).tag("retryCount", "2").counter().count()).isEqualTo(1);
        assertThat(registry.get(EVENTS_SUCCESS).tag("retryCount", "0").counter().count()).isEqualTo(1);
        assertThat(registry.get(EVENTS_FAILURE).tag("retryCount", "3").counter().count()).isEqualTo(1);
        // The gauges hold the first exchange's times. The lag total is exactly 500, so the
        // unparseable body recorded no lag and overwrote neither gauge.
        assertThat(registry.get(LiveIndexingMetrics.EVENT_NODE_TIMESTAMP).gauge().value()).isEqualTo(TIME_MILLIS);
        assertThat(registry.get(LiveIndexingMetrics.EVENT_NODE_LAST_INDEXED).gauge().value()).isEqualTo(TIME_MILLIS + 500);
        assertThat(registry.get(LiveIndexingMetrics.EVENT_LAG).timer().totalTime(TimeUnit.MILLISECONDS)).isEqualTo(500);
    }

    @Test
    void contentTimesComeFromTheHeaderAndTheTransformStamps() throws Exception {
        // With no parseable event in the body, the content processor takes the event time from a
        // header instead.
        ContentMetricProcessor content = new ContentMetricProcessor(metrics, objectMapper);
        Exchange exchange = exchange("not an event", 0);
        exchange.getIn().setHeader("JMSTimestamp", TIME_MILLIS);
        content.stampEventTimestampFromHeader("JMSTimestamp").process(exchange);
        exchange.setProperty("alfresco.indexing.transformSentTimestamp", TIME_MILLIS + 100);
        exchange.setProperty("alfresco.indexing.transformReplyReceivedTimestamp", TIME_MILLIS + 300);
        exchange.setProperty("alfresco.indexing.indexWrittenTimestamp", TIME_MILLIS + 1000);
        content.eventSuccess().process(exchange);

        assertThat(registry.get(LiveIndexingMetrics.EVENT_NODE_TIMESTAMP).tag("module", "content").gauge().value()).isEqualTo(TIME_MILLIS);
        // Extraction is index write minus transform sent, 1000 - 100 = 900; transform is reply
        // minus sent, 300 - 100 = 200; ingest is write minus reply, 1000 - 300 = 700.
        assertThat(registry.get(LiveIndexingMetrics.EXTRACTION_TIME).timer().totalTime(TimeUnit.MILLISECONDS)).isEqualTo(900);
        assertThat(registry.get(LiveIndexingMetrics.TRANSFORM_TIME).timer().totalTime(TimeUnit.MILLISECONDS)).isEqualTo(200);
        assertThat(registry.get(LiveIndexingMetrics.INGEST_TIME).timer().totalTime(TimeUnit.MILLISECONDS)).isEqualTo(700);
    }

    @Test
    void preRegisterCreatesZeroCountersOnce() {
        // preRegister must be idempotent: a second call adds no meters, and the zero-valued
        // counters exist even for modules that never ran, such as path.
        metrics.preRegister();
        int meters = registry.getMeters().size();
        metrics.preRegister();

        assertThat(registry.getMeters()).hasSize(meters);
        assertThat(registry.get(EVENTS_RECEIVED).tag("module", "path").counter().count()).isZero();
    }

    /**
     * Builds a bare exchange carrying a body and the retry-count property that the processors read
     * as a tag.
     */
    private static Exchange exchange(String body, int retryCount) {
        Exchange exchange = new DefaultExchange(new DefaultCamelContext());
        exchange.getIn().setBody(body);
        exchange.setProperty("alfresco.retryCount", retryCount);
        return exchange;
    }
}
