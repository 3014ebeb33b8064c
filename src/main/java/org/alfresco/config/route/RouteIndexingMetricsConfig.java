package org.alfresco.config.route;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.alfresco.config.metrics.ContentMetricProcessor;
import org.alfresco.config.metrics.MediationMetricProcessor;
import org.alfresco.config.metrics.MetadataMetricProcessor;
import org.alfresco.config.metrics.PathMetricProcessor;
import org.alfresco.metrics.LiveIndexingMetrics;
import org.alfresco.metrics.MetricsBeansConfig;
import org.apache.camel.Exchange;
import org.apache.camel.Route;
import org.apache.camel.spi.RoutePolicyFactory;
import org.apache.camel.support.RoutePolicySupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * Autoconfiguration class for exposing routing metrics beans to the Spring context.
 * <p>
 * This configuration defines the routing-specific metric beans (e.g. {@link MetadataMetricProcessor} and
 * {@link ContentMetricProcessor}) that are used for capturing routing-related performance
 * and event statistics. It is activated only when the Camel module is available on the classpath.
 * </p>
 * <br>
 * <h2>Provided beans:</h2>
 * <ul>
 *   <li>{@link MetadataMetricProcessor} - exposes routing message counters (received, success, failure)</li>
 *   <li>{@link ContentMetricProcessor} - exposes content routing metrics and latency gauges.</li>
 *   <li>{@link PathMetricProcessor} - exposes path routing counters</li>
 *   <li>{@link MediationMetricProcessor} - exposes mediation routing counters</li>
 * </ul>
 * <p><br>
 * Lifecycle:<br>
 * Activated automatically when Camel is present on the classpath, via
 * Spring Boot's autoconfiguration mechanism.
 * </p>
 * <p><br>
 * Dependencies:<br>
 * Imports {@link MetricsBeansConfig} to ensure the beans required for metric publication
 * are configured.
 * </p>
 *
 * <br><b>Note:</b>
 * This configuration is strictly metric-related. Route and endpoint definitions are
 * handled separately by route builders configured elsewhere in the application context.<br><br>
 *
 */
@AutoConfiguration
@ConditionalOnClass({Exchange.class})
@Import({MetricsBeansConfig.class})
@EnableConfigurationProperties(RouteLoggingProperties.class)
public class RouteIndexingMetricsConfig {

    /**
     * Creates a {@link MetadataMetricProcessor} configured for the {@code "metadata"} module.
     *
     * @param liveIndexingMetrics the shared {@link LiveIndexingMetrics} instance
     * @param objectMapper        the Spring-configured {@link ObjectMapper}
     * @return a new {@link MetadataMetricProcessor} instance
     */
    @Bean
    public MetadataMetricProcessor metadataMetricStrategy(@Autowired LiveIndexingMetrics liveIndexingMetrics, @Autowired ObjectMapper objectMapper) {
        return new MetadataMetricProcessor(liveIndexingMetrics, objectMapper);
    }

    /**
     * Creates a {@link ContentMetricProcessor} configured for the {@code "content"} module.
     *
     * <p>Additionally records extraction, transform and ingest times after a successful event.</p>
     *
     * @param liveIndexingMetrics the shared {@link LiveIndexingMetrics} instance
     * @param objectMapper        the Spring-configured {@link ObjectMapper}
     * @return a new {@link ContentMetricProcessor} instance
     */
    @Bean
    public ContentMetricProcessor contentMetricStrategy(@Autowired LiveIndexingMetrics liveIndexingMetrics,
                                                        @Autowired ObjectMapper objectMapper) {
        return new ContentMetricProcessor(liveIndexingMetrics, objectMapper);
    }

    /**
     * Creates a {@link PathMetricProcessor} configured for the {@code "path"} module.
     *
     * <p>Uses the default implementations for all hooks.</p>
     *
     * @param liveIndexingMetrics the shared {@link LiveIndexingMetrics} instance
     * @param objectMapper        the Spring-configured {@link ObjectMapper}
     * @return a new {@link PathMetricProcessor} instance
     */

    @Bean
    public PathMetricProcessor pathMetricStrategy(@Autowired LiveIndexingMetrics liveIndexingMetrics, @Autowired ObjectMapper objectMapper) {
        return new PathMetricProcessor(liveIndexingMetrics, objectMapper);
    }

    /**
     * Creates a {@link MediationMetricProcessor} configured for the {@code "mediation"} module.
     *
     * <p>Uses the default implementations for all hooks.</p>
     *
     * @param liveIndexingMetrics the shared {@link LiveIndexingMetrics} instance
     * @param objectMapper        the Spring-configured {@link ObjectMapper}
     * @return a new {@link MediationMetricProcessor} instance
     */
    @Bean
    public MediationMetricProcessor mediationMetricStrategy(@Autowired LiveIndexingMetrics liveIndexingMetrics,
                                                            @Autowired ObjectMapper objectMapper) {
        return new MediationMetricProcessor(liveIndexingMetrics, objectMapper);
    }

    /**
     * Registers the pre-register policy factory applied to the Camel routes.
     *
     * <p>Each route fires {@code onStart} when it comes up, which calls
     * {@link LiveIndexingMetrics#preRegister()}.</p>
     *
     *
     * @param liveIndexingMetrics the shared metrics instance
     * @return the policy factory
     */
    @Bean
    public RoutePolicyFactory liveIndexMetricsPreRegisterRoutePolicyFactory(@Autowired LiveIndexingMetrics liveIndexingMetrics) {
        return (camelContext, routeId, routeDefinition) -> new RoutePolicySupport() {
            @Override
            public void onStart(Route route) {
                liveIndexingMetrics.preRegister();
            }
        };
    }

}
