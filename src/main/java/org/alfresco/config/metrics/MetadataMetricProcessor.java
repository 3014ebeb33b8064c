/*
 * Binds the shared module metrics base class to the fixed module name "metadata", passing the
 * metrics and mapper through unchanged.
 */
package org.alfresco.config.metrics;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.alfresco.metrics.LiveIndexingMetrics;

/**
 * Metrics strategy for the {@code "metadata"} indexing module.
 */
public class MetadataMetricProcessor extends BaseModuleMetricsProcessor {

    /**
     * Names the module this processor reports on.
     */
    public static final String MODULE_NAME = "metadata";

    public MetadataMetricProcessor(LiveIndexingMetrics metrics, ObjectMapper objectMapper) {
        super(metrics, MODULE_NAME, objectMapper);
    }

}
