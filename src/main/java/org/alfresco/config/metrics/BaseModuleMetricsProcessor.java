package org.alfresco.config.metrics;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.ZonedDateTime;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.alfresco.metrics.LiveIndexingMetrics;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * Abstract base class providing the default, minimal implementation of {@link ModuleMetricsProcessor}.
 *
 * <p>Concrete subclasses override only the behaviour they need:
 * <ul>
 *   <li>{@link #eventReceived()} — the default records counters on first delivery and
 *       reception lag; override to add module-specific setup.</li>
 *   <li>{@link #eventSuccess()} — always records success, then optionally calls
 *       {@link #afterEventSuccessHandler()};
 *       override {@link #afterEventSuccessHandler()} to add post-success side-effects
 *       (e.g. extraction-time metrics).
 *       Override {@link #getEventTimeStamp} to change how the event timestamp is
 *       resolved (e.g. using an alternative header instead of the repo event body).</li>
 *   <li>{@link #eventFailure()} — the default records a failure counter.</li>
 * </ul>
 *
 * <p><strong>Subclass author rule for {@link #eventSuccess()}:</strong> if you need
 * to add work <em>after</em> the success is recorded, override
 * {@link #afterEventSuccessHandler()} — {@code eventSuccess()} is final.  This keeps the
 * metric recording guaranteed regardless of what the extra steps throw.</p>
 *
 */
@Slf4j
public abstract class BaseModuleMetricsProcessor implements ModuleMetricsProcessor {

    final LiveIndexingMetrics metrics;
    final String module;
    final ObjectMapper objectMapper;

    protected BaseModuleMetricsProcessor(LiveIndexingMetrics metrics, String module, ObjectMapper objectMapper) {
        this.metrics = metrics;
        this.module = module;
        this.objectMapper = objectMapper;
    }

    @Override
    public Processor eventReceived() {
        return exchange -> {
            // Only the first delivery counts as received and records reception lag; redeliveries
            // carry a retry count above zero and would otherwise count the same event again.
            if (retryCount(exchange) == 0) {
                metrics.received(module, source(exchange));
                recordReceptionLag(exchange);
            }
        };
    }

    private void recordReceptionLag(Exchange exchange) {
        // Lag is best-effort. A body that cannot be parsed makes getEventTimeStamp throw, and
        // swallowing it here keeps the received counter already recorded above.
        try {
            ZonedDateTime eventTimeStamp = getEventTimeStamp(exchange);
            long eventEpochMillis = eventTimeStamp.toInstant().toEpochMilli();
            // For example, an event stamped 1_000 handled at 1_250 gives a lag of 250 ms. An event
            // time later than the local clock gives a negative value.
            long lagMillis = System.currentTimeMillis() - eventEpochMillis;
            metrics.receptionLag(module, source(exchange), lagMillis);
        } catch (Exception e) {
            // skip lag metric if event cannot be parsed
            log.debug("Skipping reception-lag metric for module '{}': {}", module, e.getMessage());
        }
    }

    @Override
    public Processor eventFailure() {
        // Unlike eventReceived, this records on every delivery and tags each one with its retry
        // count.
        return ex -> metrics.eventFailure(module, source(ex), retryCount(ex));
    }

    /**
     * Template method for the success path.
     *
     * <p>The success counter is recorded before any timestamp-based derivation.
     * All timestamp-based metric derivation and subsequent subclass work lives inside
     * the try/catch block.</p>
     *
     * <p>Subclasses that need post-success behaviour should override
     * {@link #afterEventSuccessHandler()} rather than this method.</p>
     */
    @Override
    public final Processor eventSuccess() {
        // The three steps run in order. Reading the completed time once means the event-age
        // metrics and the subclass handler get the same value. The success counter sits outside
        // the try, so no timestamp failure can suppress it.
        return ex -> {
            // Read the index-completed time FIRST so all metrics share the same value
            long indexCompletedAt = readIndexCompletedAt(ex);

            // Recorded unconditionally — guarantees the counter is always produced
            metrics.eventSuccess(module, source(ex), retryCount(ex));

            // All timestamp-based derivation is best-effort
            try {
                // This shares the try with the handler, so if the event timestamp cannot be
                // resolved the handler is skipped as well.
                produceEventAge(ex,  indexCompletedAt);
                afterEventSuccessHandler().ifPresent(handler -> handler.handle(ex, indexCompletedAt));
            } catch (Exception e) {
                log.debug("Skipping event-age metrics for module '{}': {}", module, e.getMessage());
            }
        };
    }

    /**
     * Returns the wall-clock time at which the event was written to the index.
     *
     * <p>Reads {@code alfresco.indexing.indexWrittenTimestamp} from the exchange.  Falls back to
     * {@code System.currentTimeMillis()} when no positive stamp is present.</p>
     */
    private long readIndexCompletedAt(Exchange ex) {
        Long stamped = ex.getProperty("alfresco.indexing.indexWrittenTimestamp", Long.class);
        // A missing, zero or negative stamp is treated as absent and replaced by the current time.
        return (stamped != null && stamped > 0) ? stamped : System.currentTimeMillis();
    }

    /**
     * Emits the per-source event-age metrics.
     *
     * <p>{@code eventNodeTimeStamp} is the event's epoch-millis and {@code eventNodeLastIndexed}
     * the given {@code indexCompletedAtMillis}; {@code eventLag} records the elapsed ms between
     * the repo event and index completion.</p>
     */
    private void produceEventAge(Exchange exchange, long indexCompletedAtMillis) {
        ZonedDateTime eventTimeStamp = getEventTimeStamp(exchange);
        long eventEpochMillis = eventTimeStamp.toInstant().toEpochMilli();
        // For example, an event at 10_000 indexed at 10_400 gives an event lag of 400 ms.
        long lagMillis = indexCompletedAtMillis - eventEpochMillis;

        metrics.eventNodeTimeStamp(module, source(exchange), eventEpochMillis);
        metrics.eventNodeLastIndexed(module, source(exchange), indexCompletedAtMillis);
        metrics.eventLag(module, source(exchange), lagMillis);
    }

    int retryCount(Exchange ex) {
        // An absent property means 0, which callers treat as the first delivery.
        return ex.getProperty("alfresco.retryCount", 0, Integer.class);
    }

    /**
     * Module-specific work executed after the success counter has been recorded.
     * Throwing from it does <em>not</em> suppress the success metric already written.
     */
    @FunctionalInterface
    protected interface EventSuccessHandler {
        void handle(Exchange exchange, long indexCompletedAtMillis);
    }

    /**
     * Override to supply a handler run after the success counter has been recorded.
     * The default is empty.
     */
    protected Optional<EventSuccessHandler> afterEventSuccessHandler() {
        return Optional.empty();
    }

    String source(Exchange ex) {
        // Exchanges without a source property are labelled "live-index".
        return ex.getProperty("alfresco.indexing.source","live-index", String.class);
    }

    /**
     * Extracts the created timestamp of an Alfresco Repository event as a {@link ZonedDateTime}.
     *
     * <p>By default the timestamp is extracted from the Alfresco Event, but concrete subclasses can
     * override this to source it from a different place.
     */
    public ZonedDateTime getEventTimeStamp(Exchange exchange) {
        try {
            // The cast requires a String body; any other body type ends in the wrapped exception
            // below.
            String rawEvent = (String) exchange.getIn().getBody();
            RepoEvent<?> repoEvent = objectMapper.readValue(rawEvent, RepoEvent.class);
            return repoEvent.getTime();
        } catch (Exception e) {
            // All parse and cast failures are wrapped into one unchecked exception, which both
            // callers catch and log at debug.
            throw new RuntimeException("Unable to get created timestamp from event", e);
        }
    }

}
