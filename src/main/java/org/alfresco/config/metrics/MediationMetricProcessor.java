/*
 * Binds the shared module metrics base class to the fixed module name "mediation", passing the
 * metrics and mapper through unchanged.
 */
package org.alfresco.config.metrics;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.alfresco.metrics.LiveIndexingMetrics;

/**
 * Metrics strategy for the {@code "mediation"} indexing module.
 */
public class MediationMetricProcessor extends BaseModuleMetricsProcessor {
    /**
     * Names the module this processor reports on.
     */
    public static final String MODULE_NAME = "mediation";

    public MediationMetricProcessor(LiveIndexingMetrics metrics, ObjectMapper objectMapper) {
        super(metrics, MODULE_NAME, objectMapper);
    }
}
