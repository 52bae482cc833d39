package com.amazon.mls.config.internal.core.metrics.internal;

/**
 * Unit of a counter; getName() is the name sent.
 */
public enum MetricUnit {
    Count("Count");

    private final String name;

    MetricUnit(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
