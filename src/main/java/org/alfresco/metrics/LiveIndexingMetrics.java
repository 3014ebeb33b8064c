/*
 * Records the live-indexing metrics on a Micrometer registry: counters for received, successful
 * and failed events, timers for lags and content stage durations, and gauges for node timestamps.
 * Every meter is tagged with module and source, and the success and failure counters also carry a
 * retry-count tag. The registry returns the existing meter for a repeated name and tag set, so
 * each call finds the same series instead of adding one. Gauge values live in AtomicLongs held in
 * a shared concurrent map. preRegister can be called before any event so that the counters appear
 * at zero.
 */
package org.alfresco.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.RequiredArgsConstructor;

import org.alfresco.config.metrics.ContentMetricProcessor;
import org.alfresco.config.metrics.MediationMetricProcessor;
import org.alfresco.config.metrics.MetadataMetricProcessor;
import org.alfresco.config.metrics.PathMetricProcessor;

/**
 * The metrics of the live-indexing services, recorded on a Micrometer {@link MeterRegistry}.
 *
 * <p>Events are counted per module ({@code metadata}, {@code content}, {@code path}, {@code mediation})
 * and source; times are in milliseconds.</p>
 */
@RequiredArgsConstructor
public class LiveIndexingMetrics {

    public static final String EVENTS_RECEIVED = "alfresco.indexing.events.received";
    public static final String EVENTS_SUCCESS = "alfresco.indexing.events.success";
    public static final String EVENTS_FAILURE = "alfresco.indexing.events.failure";
    public static final String RECEPTION_LAG = "alfresco.indexing.events.reception.lag";
    public static final String EVENT_LAG = "alfresco.indexing.events.lag";
    public static final String EVENT_NODE_TIMESTAMP = "alfresco.indexing.events.node.timestamp";
    public static final String EVENT_NODE_LAST_INDEXED = "alfresco.indexing.events.node.last.indexed";
    public static final String EXTRACTION_TIME = "alfresco.indexing.content.extraction.time";
    public static final String TRANSFORM_TIME = "alfresco.indexing.content.transform.time";
    public static final String INGEST_TIME = "alfresco.indexing.content.ingest.time";

    /**
     * Only preRegister uses this source; counters for any other source are created by their first
     * event.
     */
    private static final String DEFAULT_SOURCE = "live-index";
    private static final List<String> MODULES = List.of(MetadataMetricProcessor.MODULE_NAME, ContentMetricProcessor.MODULE_NAME,
            PathMetricProcessor.MODULE_NAME, MediationMetricProcessor.MODULE_NAME);

    private final MeterRegistry meterRegistry;
    /**
     * The key is the tags plus the metric name, because both gauges use the same module and source
     * tags and would otherwise share one AtomicLong. Keeping each AtomicLong here also keeps a
     * strong reference to it, which Micrometer gauges need because the registry holds the gauged
     * object only weakly.
     */
    private final Map<Tags, AtomicLong> gaugeValues = new ConcurrentHashMap<>();

    public void received(String module, String source) {
        meterRegistry.counter(EVENTS_RECEIVED, tags(module, source)).increment();
    }

    public void receptionLag(String module, String source, long lagMillis) {
        timer(RECEPTION_LAG, tags(module, source), lagMillis);
    }

    /**
     * The retry count becomes a tag value, so retryCount 2 yields the tag "2" and each distinct
     * count is a separate series.
     */
    public void eventSuccess(String module, String source, int retryCount) {
        successCounter(module, source, retryCount).increment();
    }

    public void eventFailure(String module, String source, int retryCount) {
        failureCounter(module, source, retryCount).increment();
    }

    /**
     * A gauge reports only the last value set, so calls for the same module and source overwrite
     * each other rather than add up.
     */
    public void eventNodeTimeStamp(String module, String source, long epochMillis) {
        gauge(EVENT_NODE_TIMESTAMP, tags(module, source), epochMillis);
    }

    public void eventNodeLastIndexed(String module, String source, long epochMillis) {
        gauge(EVENT_NODE_LAST_INDEXED, tags(module, source), epochMillis);
    }

    public void eventLag(String module, String source, long lagMillis) {
        timer(EVENT_LAG, tags(module, source), lagMillis);
    }

    /**
     * The content stage timers are always tagged with the content module, whatever module the
     * caller is in.
     */
    public void recordExtractionTime(String source, long millis) {
        timer(EXTRACTION_TIME, tags(ContentMetricProcessor.MODULE_NAME, source), millis);
    }

    public void recordTransformTime(String source, long millis) {
        timer(TRANSFORM_TIME, tags(ContentMetricProcessor.MODULE_NAME, source), millis);
    }

    public void recordIngestTime(String source, long millis) {
        timer(INGEST_TIME, tags(ContentMetricProcessor.MODULE_NAME, source), millis);
    }

    /**
     * Registers the event counters of every module at zero, so that they are published before the first event.
     * Calling it again changes nothing.
     */
    public void preRegister() {
        // Only the default source with retry count 0 is pre-registered, so a later retry gets a
        // new series.
        MODULES.forEach(module -> {
            meterRegistry.counter(EVENTS_RECEIVED, tags(module, DEFAULT_SOURCE));
            successCounter(module, DEFAULT_SOURCE, 0);
            failureCounter(module, DEFAULT_SOURCE, 0);
        });
    }

    private Counter successCounter(String module, String source, int retryCount) {
        return meterRegistry.counter(EVENTS_SUCCESS, tags(module, source).and("retryCount", String.valueOf(retryCount)));
    }

    private Counter failureCounter(String module, String source, int retryCount) {
        return meterRegistry.counter(EVENTS_FAILURE, tags(module, source).and("retryCount", String.valueOf(retryCount)));
    }

    private void timer(String name, Tags tags, long millis) {
        Timer.builder(name).tags(tags).register(meterRegistry).record(Duration.ofMillis(millis));
    }

    private void gauge(String name, Tags tags, long value) {
        // The first call registers a gauge on a new AtomicLong and stores the AtomicLong that
        // gauge() returns; later calls with the same tags and name only set it. For example,
        // eventNodeTimeStamp("content", "live-index", 1000) creates one entry, and
        // eventNodeLastIndexed with the same tags creates a second one.
        gaugeValues.computeIfAbsent(tags.and("name", name), key -> meterRegistry.gauge(name, tags, new AtomicLong()))
                .set(value);
    }

    private static Tags tags(String module, String source) {
        return Tags.of("module", module, "source", source);
    }
}
