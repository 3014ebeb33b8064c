package org.alfresco.config.route;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.core.env.Environment;

/**
 * Utility class for resolving retry configuration from Spring Environment.
 * <p>
 * Supports flexible property hierarchy resolution:
 * <ul>
 *   <li><b>Component-specific properties</b> (highest priority):
 *       <pre>
 *       alfresco.{component}.event.retry.{failureType}.{parameter}
 *       e.g., alfresco.content.event.retry.unexpectedFailure.maxAttempts=15
 *       </pre></li>
 *   <li><b>Global properties</b> (fallback):
 *       <pre>
 *       alfresco.event.retry.{failureType}.{parameter}
 *       e.g., alfresco.event.retry.unexpectedFailure.maxAttempts=10
 *       </pre></li>
 * </ul>
 * <p>
 * Configuration consists of:
 * <ul>
 *   <li><b>Failure types</b>: INFRASTRUCTURE, UNEXPECTED</li>
 *   <li><b>Parameters</b>: maxAttempts, initialDelay, maxDelay, backoffMultiplier</li>
 * </ul>
 * <p>
 * Example resolution flow:
 * <pre>
 * Check: alfresco.{component}.event.retry.unexpectedFailure.maxAttempts
 *  ↓ (if not found)
 * Fallback: alfresco.event.retry.unexpectedFailure.maxAttempts
 *  ↓ (if not found)
 * Error: Required property not found in configuration
 * </pre>
 * <p>
 * Typical usage:
 * <pre>
 * // Per-component instance
 * RetryPropertiesResolver resolver = new RetryPropertiesResolver(
 *     environment,
 *     IndexingComponent.CONTENT
 * );
 *
 * // Resolve configuration for failure types
 * EventRetryConfig infraConfig = resolver.resolveInfraFailures();
 * EventRetryConfig unexpectedConfig = resolver.resolveUnexpectedFailures();
 * </pre>
 * <p>
 * This resolver enables:
 * <ul>
 *   <li><b>Centralized configuration</b>: Global defaults in one place</li>
 *   <li><b>Component-specific tuning</b>: Override per-service when needed</li>
 *   <li><b>Type-safe resolution</b>: Enum-based component and failure type selection</li>
 * </ul>
 *
 */
@RequiredArgsConstructor
public class RetryPropertiesResolver {

    private static final String GLOBAL_PROPERTY_TEMPLATE = "alfresco.event.retry.%s.%s";
    private static final String COMPONENT_PROPERTY_TEMPLATE = "alfresco.%s.event.retry.%s.%s";

    private final Environment env;
    private final IndexingComponent indexingComponent;

    /**
     * Resolves infrastructure failure retry configuration.
     * <p>
     * Attempts component-specific properties first, falls back to global.
     *
     * @return resolved infrastructure retry configuration
     */
    public EventRetryConfig resolveInfraFailures() {
        return getConfig(FailureType.INFRASTRUCTURE);
    }

    /**
     * Resolves unexpected failure retry configuration.
     * <p>
     * Attempts component-specific properties first, falls back to global.
     *
     * @return resolved unexpected failure retry configuration
     */
    public EventRetryConfig resolveUnexpectedFailures() {
        return getConfig(FailureType.UNEXPECTED);
    }

    private EventRetryConfig getConfig(FailureType failureType) {
        return new EventRetryConfig(
                getValue(failureType, ConfigDetail.MAX_ATTEMPTS, Integer.class),
                getValue(failureType, ConfigDetail.INITIAL_DELAY, Long.class),
                getValue(failureType, ConfigDetail.MAX_DELAY, Long.class),
                getValue(failureType, ConfigDetail.BACKOFF_MULTIPLIER, Double.class)
        );
    }

    private <T> T getValue(FailureType failureType, ConfigDetail value, Class<T> clazz) {
        var componentProp = buildProp(indexingComponent, failureType, value);
        var globalProp = buildProp(failureType, value);

        return Optional.ofNullable(
                env.getProperty(
                        componentProp,
                        clazz,
                        env.getProperty(globalProp, clazz)
                )
        ).orElseThrow(() -> new IllegalArgumentException("Missing required property: " + globalProp));
    }

    private String buildProp(FailureType failureType, ConfigDetail value) {
        return GLOBAL_PROPERTY_TEMPLATE.formatted(failureType.value, value.value);
    }

    private String buildProp(IndexingComponent component, FailureType failureType, ConfigDetail value) {
        return COMPONENT_PROPERTY_TEMPLATE.formatted(component.value, failureType.value, value.value);
    }

    /**
     * Enumeration of indexing components supported by retry configuration.
     * <p>
     * Each component maps to a specific configuration namespace:
     * <ul>
     *   <li><b>CONTENT</b>: Alfresco content indexing pipeline</li>
     *   <li><b>METADATA</b>: Alfresco metadata indexing pipeline</li>
     *   <li><b>MEDIATION</b>: Message mediation layer</li>
     *   <li><b>PATH</b>: Path-based indexing service</li>
     * </ul>
     * <p>
     * The component name is embedded in configuration properties as:
     * <pre>
     * alfresco.{component}.event.retry.*
     * </pre>
     *
     */
    @RequiredArgsConstructor
    public enum IndexingComponent {
        CONTENT("content"),
        MEDIATION("mediation"),
        METADATA("metadata"),
        PATH("path");

        private final String value;
    }

    @RequiredArgsConstructor
    private enum FailureType {
        INFRASTRUCTURE("infrastructureFailure"),
        UNEXPECTED("unexpectedFailure"),
        ;

        private final String value;
    }

    @RequiredArgsConstructor
    private enum ConfigDetail {
        MAX_ATTEMPTS("maxAttempts"),
        INITIAL_DELAY("initialDelay"),
        MAX_DELAY("maxDelay"),
        BACKOFF_MULTIPLIER("backoffMultiplier");

        private final String value;
    }

}
