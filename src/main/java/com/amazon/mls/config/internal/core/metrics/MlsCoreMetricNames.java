/*
 * Builds metric names as "core_" plus a key plus a severity suffix, such as
 * "core_unrecognized_marketplace_w" for a warning. Names follow the key-then-suffix pattern that
 * InternalMetrics expects, so new names should reuse these constants.
 */
package com.amazon.mls.config.internal.core.metrics;

/**
 * MLS Core Metric Names
 */
public class MlsCoreMetricNames {

    private static final String PREFIX = "core_";
    private static final String DEBUG_SUFFIX = "_d";
    private static final String WARNING_SUFFIX = "_w";
    private static final String ERROR_SUFFIX = "_e";

    // Error metrics
    public static final String DESERIALIZE_DEFAULT_REGION = PREFIX + "deserialize_default_region" + ERROR_SUFFIX;

    // Warning metrics
    public static final String UNRECOGNIZED_MARKETPLACE = PREFIX + "unrecognized_marketplace" + WARNING_SUFFIX;

    // Debug metrics
    public static final String INTERNAL_METRICS_BATCH_SIZE = PREFIX + "internal_metrics_batch_size" + DEBUG_SUFFIX;
}
