package org.alfresco.config.route;

import lombok.experimental.UtilityClass;

/**
 * Centralised log message string constants for the indexing routes.
 * Keep a single place to (re)write all the logging messages to log files.
 */
@UtilityClass
public class SharedRouteLogMessage {

    /**
     * Received message: {@code ${header.JMSMessageID}}
     */
    public static final String RECEIVED_MESSAGE = "Received message: ${header.JMSMessageID}";

    /**
     * Received message {@code ${header.JMSMessageID}} with event id: {@code ${exchangeProperty.eventId}}
     */
    public static final String RECEIVED_EVENT = "Received message ${header.JMSMessageID} with event id: ${exchangeProperty.eventId}";

    /**
     * Dispatched message: {@code ${header.JMSMessageID}} to {@code <routeName>}
     * @param routeName The name of the route the message has been dispatched to
     */
    public static String messageDispatchedTo(String routeName) {
        return "Dispatched message: ${header.JMSMessageID} to %s".formatted(routeName);
    }

    /**
     * Dispatched message: {@code ${header.JMSMessageID}} with event id: {@code ${exchangeProperty.eventId}} to {@code <routeName>}
     * @param routeName The name of the route the event has been dispatched to
     */
    public static String eventDispatchedTo(String routeName) {
        return "Dispatched message: ${header.JMSMessageID} with event id: ${exchangeProperty.eventId} to %s".formatted(routeName);
    }

    /**
     * Input body: {@code ${body}}
     */
    public static final String INPUT_BODY = "Input body: ${body}";

    /**
     * Output body: {@code ${body}}
     */
    public static final String OUTPUT_BODY = "Output body: ${body}";

}
