package org.alfresco.config.route;

/**
 * Configuration object that holds retry settings for route error event handling.
 * <p>
 * Represents the core invariants for exponential backoff retry logic:
 * <ul>
 *   <li><b>maxAttempts</b> – Maximum number of redelivery attempts before failure</li>
 *   <li><b>initialDelay</b> – Delay before first retry (in milliseconds)</li>
 *   <li><b>maxDelay</b> – Maximum delay cap for any single retry (in milliseconds)</li>
 *   <li><b>backoffMultiplier</b> – Exponential backoff multiplier (e.g., 2.0 = double each time)</li>
 * </ul>
 * <p>
 * Typically instantiated during route setup via {@link RetryPropertiesResolver} and passed to
 * {@link RouteWithExHandlingBuilder#withRecoverableExceptionRedeliveryConfig(EventRetryConfig)}
 * or {@link RouteWithExHandlingBuilder#withUnexpectedExceptionRedeliveryConfig(EventRetryConfig)}.
 *
 * @see RouteWithExHandlingBuilder 
 * @see RetryPropertiesResolver
 */
public record EventRetryConfig(
        int maxAttempts,
        long initialDelay,
        long maxDelay,
        double backoffMultiplier
) {
}
