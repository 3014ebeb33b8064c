package org.alfresco.config.metrics;

import org.apache.camel.Processor;

public interface ModuleMetricsProcessor {

    /**
     * Returns a processor invoked when an event is about to be indexed.
     *
     * <p>The base implementation records {@code received()} and emits a
     * {@code receptionLag} metric based on the age of the event at the time of consumption.</p>
     *
     * @return a {@link Processor} executed when the route receives a message
     */
    Processor eventReceived();

    /**
     * Returns a processor invoked after an event is successfully indexed.
     *
     * @return a {@link Processor} executed on success
     */
    Processor eventSuccess();

    /**
     * Returns a processor invoked when an event fails to be indexed.
     *
     * @return a {@link Processor} executed on failure
     */
    Processor eventFailure();

    /**
     * Returns a processor that stamps the exchange with the inbound message's broker timestamp
     * as the event timestamp, overriding the default derivation from the repo event body.
     *
     * <p>Default implementation is a no-op.</p>
     *
     * @param headerName the Camel header or broker property holding the message timestamp,
     *                   e.g. {@code "JMSTimestamp"}
     * @return a {@link Processor} that stamps the event timestamp, or no-op if not supported
     */
    default Processor stampEventTimestampFromHeader(String headerName) {
        return exchange -> {
        };
    }

    /**
     * Returns a processor that stamps the exchange with the time the transform reply was received.
     *
     * <p>Default implementation is a no-op.</p>
     *
     * @return a {@link Processor} that stamps the transform reply arrival time, or no-op
     */
    default Processor stampTransformReplyReceived() {
        return exchange -> {
        };
    }

}
