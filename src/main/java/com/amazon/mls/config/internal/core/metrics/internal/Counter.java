package com.amazon.mls.config.internal.core.metrics.internal;

import com.amazon.mls.config.ConfigurationApi;
import com.amazon.mls.config.metadata.CommonMetadataKeys;
import com.amazon.mls.config.metadata.EventMetadata;
import com.amazon.mls.config.metadata.EventMetadataSnapshot;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Counter class - a single metric representation.
 */
public class Counter {
    private static final int DEFAULT_METRIC_WEIGHT = 1;
    private static final MetricUnit DEFAULT_METRIC_UNIT = MetricUnit.Count;
    private final String counterName;
    private final long counterValue;
    private final MetricUnit metricUnit;
    private final long metricWeight;
    private final String obfMarketplaceId;
    private final String createdAt;

    /**
     * Constructs a Counter with only the name and value.
     *
     * @param name  name of counter
     * @param value counter value
     */
    public Counter(String name, long value) {
        this(name, value, DEFAULT_METRIC_UNIT);
    }

    /**
     * Constructs a Counter with name, value, and unit.
     *
     * @param name   name of counter
     * @param value  counter value
     * @param metricUnit metric unit
     */
    public Counter(String name, long value, MetricUnit metricUnit) {
        this(name, value, metricUnit, DEFAULT_METRIC_WEIGHT);
    }

    /**
     * Constructs a Counter with name, value, unit, and weight.
     *
     * @param name         name of counter
     * @param value        counter value
     * @param metricUnit       metric unit
     * @param metricWeight weight
     */
    public Counter(String name, long value, MetricUnit metricUnit, long metricWeight) {
        counterName = name;
        counterValue = value;
        this.metricUnit = metricUnit;
        this.metricWeight = metricWeight;
        // The marketplace is captured when the counter is created, so it keeps the value in effect
        // at recording time. It is null if configuration or metadata is not yet available.
        obfMarketplaceId = getConfiguredMarketplaceId();
        // The timestamp is fixed at creation rather than at upload, so queued counters keep their
        // original time.
        createdAt = getCurrentISOTime();
    }

    /**
     * Get the counter name.
     *
     * @return name  name of counter
     */
    public String getCounterName() { return counterName;}

    /**
     * Get the counter value.
     *
     * @return counterValue  value of counter
     */
    public long getCounterValue() { return counterValue; }

    /**
     * Get the metric unit.
     *
     * @return metricUnit  metric unit
     */
    public MetricUnit getMetricUnit() { return metricUnit; }

    /**
     * Get the metric weight.
     *
     * @return metricWeight  metric weight
     */
    public long getMetricWeight() { return metricWeight; }

    /**
     * Get the obfuscated marketplace ID.
     *
     * @return obfMarketplaceId  obfuscated marketplace ID
     */
    public String getObfMarketplaceId() {
        return obfMarketplaceId;
    }

    /**
     * Get the timestamp of creation.
     *
     * @return createdAt  ISO timestamp.
     */
    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Each link in the chain is null-checked so early counters get a null id instead of throwing.
     * The snapshot's map itself is used unchecked.
     */
    private String getConfiguredMarketplaceId() {
        ConfigurationApi config = ConfigurationApi.getInstance();
        EventMetadata metadata;
        EventMetadataSnapshot snapshot;
        String obfMlsId = null;

        if (config != null) {
            metadata = config.getEventMetadata();
            if (metadata != null) {
                snapshot = metadata.getMetadataSnapshot();
                if (snapshot != null) {
                    obfMlsId = snapshot.getMetadata().get(CommonMetadataKeys.ObfuscatedMarketplaceId.getKeyValue());
                }
            }
        }

        return obfMlsId;
    }

    private static String getCurrentISOTime() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Minute precision in UTC, so seconds are dropped and counters from the same minute share
        // a timestamp. Locale.US keeps the digits ASCII whatever the device locale is.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
        df.setTimeZone(tz);
        return df.format(new Date());
    }
}
