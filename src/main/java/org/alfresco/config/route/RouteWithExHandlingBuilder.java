package org.alfresco.config.route;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.Processor;
import org.apache.camel.model.ProcessorDefinition;
import org.apache.camel.model.RouteDefinition;

/**
 * Fluent builder for configuring retry and exception handling in CAMEL routes.
 * <p>
 * Provides a fluent API to declaratively define:
 * <ul>
 *   <li>Recoverable exceptions and their retry strategy</li>
 *   <li>Unexpected exception retry strategy</li>
 *   <li>Custom error handling hooks</li>
 * </ul>
 * <br>
 * Typical usage:
 * <pre>
 * new RouteWithExHandlingBuilder(routeDefinition)
 *   .withRecoverableException(SocketTimeoutException.class)
 *   .withRecoverableExceptionRedeliveryConfig(
 *       new EventRetryConfig(5, 1000, 30000, 2.0)
 *   )
 *   .withUnexpectedExceptionRedeliveryConfig(
 *       new EventRetryConfig(10, 2000, 60000, 2.5)
 *   )
 *   .onRetryExhausted(exchange -> {
 *       // Custom error handling after all retries exhausted
 *   })
 *   .end();
 * </pre>
 */
@Slf4j
public class RouteWithExHandlingBuilder {

    private final RouteDefinition routeDefinition;

    private final List<Class<? extends Throwable>> recoverableExceptions = new ArrayList<>();
    private EventRetryConfig recoverableExceptionRetryConfig;
    private EventRetryConfig unexpectedExceptionRetryConfig;
    private Processor onRetryExhausted = ex -> {
    };
    private boolean logExhaustedMessageBody;

    private final Processor incrementRetryCount = ex -> ex.setProperty("alfresco.retryCount", retryCount(ex) + 1);


    public RouteWithExHandlingBuilder(RouteDefinition routeDefinition) {
        this.routeDefinition = routeDefinition;
    }

    /**
     * Registers a recoverable exception type that should trigger retries.
     *
     * @param recoverableException exception class to treat as recoverable
     * @return builder reference for method chaining
     */
    public RouteWithExHandlingBuilder withRecoverableException(Class<? extends Throwable> recoverableException) {
        this.recoverableExceptions.add(recoverableException);
        return this;
    }

    /**
     * Registers the retry configuration for recoverable exceptions.
     *
     * @param config retry configuration including max attempts, delays, and backoff multiplier
     * @return builder reference for method chaining
     */
    public RouteWithExHandlingBuilder withRecoverableExceptionRedeliveryConfig(EventRetryConfig config) {
        this.recoverableExceptionRetryConfig = config;
        return this;
    }

    /**
     * Registers the retry configuration for unexpected exceptions.
     *
     * @param config retry configuration for exceptions not in the recoverable set
     * @return builder reference for method chaining
     */
    public RouteWithExHandlingBuilder withUnexpectedExceptionRedeliveryConfig(EventRetryConfig config) {
        this.unexpectedExceptionRetryConfig = config;
        return this;
    }

    /**
     * Registers a custom handler to invoke after all retries are exhausted.
     * <p>
     * This hook is executed once when the exception has been handled and all redelivery
     * attempts are completed.
     *
     * @param onRetryExhausted processor to execute on exhaustion
     * @return builder reference for method chaining
     */
    public RouteWithExHandlingBuilder onRetryExhausted(Processor onRetryExhausted) {
        this.onRetryExhausted = onRetryExhausted;
        return this;
    }

    public RouteWithExHandlingBuilder withLogExhaustedMessageBody(boolean logExhaustedMessageBody) {
        this.logExhaustedMessageBody = logExhaustedMessageBody;
        return this;
    }

    private int retryCount(Exchange exchange) {
        return exchange.getProperty("alfresco.retryCount", 0, Integer.class);
    }

    /**
     * Applies the configured retry and exception handling strategy to the route.
     * <p>
     * This method must be called after all retry configurations have been registered
     * via the {@code withXxx()} methods. It constructs two separate exception handlers:
     * <br><ul>
     *   <li><b>Recoverable exceptions:</b> retried using recoverable exception retry config;
     *       {@code onRetryExhausted} hook is invoked once when retries are exhausted</li><br>
     *   <li><b>Unexpected exceptions:</b> retried using unexpected exception retry config;
     *       {@code onRetryExhausted} hook is invoked once when retries are exhausted</li><br>
     * </ul>
     * <p>
     * After the handlers are registered, processing continues with the original route definition
     * using {@code OnExceptionDefinition#end()}.
     * <br>
     * <b>Expected configuration:</b><br>
     * <ul>
     *   <li>Recoverable exception redelivery config must be provided via
     *       {@link #withRecoverableExceptionRedeliveryConfig(EventRetryConfig)}</li><br>
     *   <li>Unexpected exception redelivery config must be provided via
     *       {@link #withUnexpectedExceptionRedeliveryConfig(EventRetryConfig)}</li><br>
     *   <li>Recoverable exceptions should be configured via
     *       {@link #withRecoverableException(Class)}</li><br>
     * </ul>
     *
     * @return the original {@link ProcessorDefinition} for continued route building,
     *         via {@code OnExceptionDefinition#end()} chain
     */
    public ProcessorDefinition<?> end() {
        log.debug("Building route: routeId={}, recoverableExceptions={}, recoverableExceptionRetryConfig={}, unexpectedExceptionRetryConfig={}",
                routeDefinition.getId(), recoverableExceptions, recoverableExceptionRetryConfig, unexpectedExceptionRetryConfig);
        return routeDefinition
                .onException(recoverableExceptions.toArray(Class[]::new)).id("recoverable")
                .retryAttemptedLogLevel(LoggingLevel.WARN)
                .logRetryAttempted(true)
                .logHandled(true)
                .logExhaustedMessageBody(logExhaustedMessageBody)
                .retriesExhaustedLogLevel(LoggingLevel.ERROR)
                .maximumRedeliveries(recoverableExceptionRetryConfig.maxAttempts())
                .redeliveryDelay(recoverableExceptionRetryConfig.initialDelay())
                .maximumRedeliveryDelay(recoverableExceptionRetryConfig.maxDelay())
                .backOffMultiplier(recoverableExceptionRetryConfig.backoffMultiplier())
                .onRedelivery(incrementRetryCount)
                .handled(true)
                .process(onRetryExhausted).end()

                .onException(Exception.class).id("unexpected")
                .retryAttemptedLogLevel(LoggingLevel.WARN)
                .logRetryAttempted(true)
                .logHandled(true)
                .logExhaustedMessageBody(logExhaustedMessageBody)
                .retriesExhaustedLogLevel(LoggingLevel.ERROR)
                .maximumRedeliveries(unexpectedExceptionRetryConfig.maxAttempts())
                .redeliveryDelay(unexpectedExceptionRetryConfig.initialDelay())
                .maximumRedeliveryDelay(unexpectedExceptionRetryConfig.maxDelay())
                .backOffMultiplier(unexpectedExceptionRetryConfig.backoffMultiplier())
                .onRedelivery(incrementRetryCount)
                .handled(true)
                .process(onRetryExhausted).end();
    }

}
