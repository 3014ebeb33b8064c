package org.alfresco.config.metrics;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Optional;

import org.alfresco.metrics.LiveIndexingMetrics;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * Extends {@link BaseModuleMetricsProcessor} for the {@code "content"} module.
 *
 * <p>Beyond the standard counters and gauges it records per-event extraction time
 * when {@code alfresco.indexing.transformSentTimestamp} is present in the exchange:
 * <pre>
 * extractionTime  = completedAt                     − transformSentTimestamp
 * and, when transformReplyReceivedTimestamp is also present:
 * transformTime   = transformReplyReceivedTimestamp − transformSentTimestamp
 * ingestTime      = completedAt                     − transformReplyReceivedTimestamp
 * </pre>
 */
public class ContentMetricProcessor extends BaseModuleMetricsProcessor {

    public static final String MODULE_NAME = "content";

    public ContentMetricProcessor(LiveIndexingMetrics metrics, ObjectMapper mapper) {
        super(metrics, MODULE_NAME, mapper);
    }

    @Override
    protected Optional<EventSuccessHandler> afterEventSuccessHandler() {
        // Anything this handler throws is caught and logged by the base class. It only runs after
        // the event-age metrics succeed.
        return Optional.of(this::recordExtractionTimeIfPresent);
    }

    /**
     * Returns a processor that reads the named Camel header (e.g. a JMS message property)
     * from the inbound exchange and stores its value as the
     * {@code alfresco.indexing.eventTimestamp} exchange property (epoch millis).
     *
     * <p>The property is consumed by {@link #getEventTimeStamp} to return the event timestamp
     * for reception-lag and event-lag metrics instead of parsing the event body.
     * If the header is absent or not a positive number the exchange property is left unset.
     *
     * @param messageTimestampHeader the Camel header / JMS property name, e.g.
     *                               {@code "JMSTimestamp"} for ActiveMQ/JMS or
     *                               {@code "kafka.MESSAGE_TIMESTAMP"} for Kafka
     */
    @Override
    public Processor stampEventTimestampFromHeader(String messageTimestampHeader) {
        return exchange -> {
            Object headerValue = exchange.getIn().getHeader(messageTimestampHeader);
            // Only a positive numeric header is used. A text value, zero or a missing header
            // leaves the property unset, so getEventTimeStamp falls back to parsing the body.
            if (headerValue instanceof Number epochMillis && epochMillis.longValue() > 0) {
                exchange.setProperty("alfresco.indexing.eventTimestamp", epochMillis.longValue());
            }
        };
    }

    /**
     * Returns a processor that stamps {@code alfresco.indexing.transformReplyReceivedTimestamp}
     * onto the exchange with the current time.
     * {@link #recordExtractionTimeIfPresent} reads it to produce the transform-time metric.
     */
    @Override
    public Processor stampTransformReplyReceived() {
        // This must run when the transform reply arrives and before the success processor.
        // Otherwise the transform and ingest times are never recorded.
        return exchange -> exchange.setProperty(
                "alfresco.indexing.transformReplyReceivedTimestamp", System.currentTimeMillis());
    }

    /**
     * Returns the event timestamp stamped from the message header by
     * {@link #stampEventTimestampFromHeader}, converted to {@link ZonedDateTime} in the
     * system default time zone.  Falls back to the base implementation (body-based) when
     * the property is absent.
     */
    @Override
    public ZonedDateTime getEventTimeStamp(Exchange exchange) {
        Long stampedTimestamp = exchange.getProperty("alfresco.indexing.eventTimestamp", Long.class);
        // Zero or negative values count as absent, matching the check in
        // stampEventTimestampFromHeader.
        if (stampedTimestamp != null && stampedTimestamp > 0) {
            // The zone does not change the result, because callers convert back with toInstant.
            return ZonedDateTime.ofInstant(Instant.ofEpochMilli(stampedTimestamp), ZoneId.systemDefault());
        }
        return super.getEventTimeStamp(exchange);
    }

    /**
     * Records per-event extraction, transform and ingest times if the required properties are
     * present.  {@code indexCompletedAtMillis} is the index-complete time read by
     * {@code BaseModuleMetricsProcessor}.
     */
    private void recordExtractionTimeIfPresent(Exchange exchange, long indexCompletedAtMillis) {
        Long transformSentTimestamp = exchange.getProperty("alfresco.indexing.transformSentTimestamp", Long.class);
        // Without a send timestamp nothing is recorded, even when a reply timestamp is present.
        if (transformSentTimestamp != null && transformSentTimestamp > 0) {
            // For example, sent 1_000, reply 1_600 and completed 2_000 give extraction 1_000,
            // transform 600 and ingest 400. Extraction always equals transform plus ingest.
            metrics.recordExtractionTime(source(exchange), indexCompletedAtMillis - transformSentTimestamp);
            Long transformReplyReceivedTimestamp = exchange.getProperty("alfresco.indexing.transformReplyReceivedTimestamp", Long.class);
            if (transformReplyReceivedTimestamp != null && transformReplyReceivedTimestamp > 0) {
                metrics.recordTransformTime(source(exchange), transformReplyReceivedTimestamp - transformSentTimestamp);
                metrics.recordIngestTime(source(exchange), indexCompletedAtMillis - transformReplyReceivedTimestamp);
            }
        }
    }

}
