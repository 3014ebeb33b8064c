/*
 * Binds the shared module metrics base class to the fixed module name "path", passing the metrics
 * and mapper through unchanged.
 */
package org.alfresco.config.metrics;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.alfresco.metrics.LiveIndexingMetrics;

/**
 * Metrics strategy for the {@code "path"} indexing module.
 */
public class PathMetricProcessor extends BaseModuleMetricsProcessor {
    /**
     * Names the module this processor reports on.
     */
    public static final String MODULE_NAME = "path";


    public PathMetricProcessor(LiveIndexingMetrics metrics, ObjectMapper objectMapper) {
        super(metrics, MODULE_NAME, objectMapper);
    }

}
