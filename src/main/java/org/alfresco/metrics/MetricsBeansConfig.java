package org.alfresco.metrics;

import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Provides the {@link LiveIndexingMetrics} bean, recording on the application's {@link MeterRegistry}.
 */
@Configuration
public class MetricsBeansConfig {

    @Bean
    public LiveIndexingMetrics liveIndexingMetrics(MeterRegistry meterRegistry) {
        return new LiveIndexingMetrics(meterRegistry);
    }
}
