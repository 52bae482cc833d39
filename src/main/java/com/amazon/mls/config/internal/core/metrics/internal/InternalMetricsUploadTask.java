package com.amazon.mls.config.internal.core.metrics.internal;

import com.amazon.mls.config.ConfigurationApi;
import com.amazon.mls.config.internal.core.configuration.Region;
import com.amazon.mls.config.internal.core.exceptions.ClientSideException;
import com.amazon.mls.config.internal.core.exceptions.ServerSideException;
import com.amazon.mls.config.internal.core.logcat.LogLevel;
import com.amazon.mls.config.internal.core.logcat.LogcatProxy;
import com.amazon.mls.config.internal.core.metrics.InternalMetrics;
import com.amazon.mls.config.internal.core.metrics.MlsCoreMetricNames;
import com.amazon.mls.config.internal.core.network.JSONUploader;
import com.amazon.mls.config.internal.core.network.SushiEndpoint;
import com.amazon.mls.config.internal.core.processing.Task;
import com.amazon.mls.config.metadata.CommonMetadataKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * InternalMetricsUploadTasks uploads internal mobile logging metrics and counters.
 */
public class InternalMetricsUploadTask extends Task {
    private final JSONUploader uploader;
    private static final String SUSHI_SOURCE_GROUP = "com.amazon.eel.mls.pmet.nexus";
    private static final int SUSHI_MAX_EVENTS = 500;

    /**
     * Creates an InternalMetricsUploadTask. Also logs the Metrics source group id for debugging.
     */
    public InternalMetricsUploadTask() {
        uploader = new JSONUploader(SUSHI_SOURCE_GROUP);
        LogcatProxy.log("Created upload task with source group " + SUSHI_SOURCE_GROUP);
    }

    @Override
    public void execute() {
        // Get all of the events
        List<Counter> counters = InternalMetrics.getCountersAndDelete();
        // After the swap this task owns the list, so appending to it cannot race with logCounter.
        if (counters.size() > 0) {
            // Add a metric for how many counters/batch this is. This tells us how many requests
            // we should get overall.
            // Note: this must be added AFTER we get the counters.
            counters.add(new Counter(MlsCoreMetricNames.INTERNAL_METRICS_BATCH_SIZE, counters.size()));

            Map<SushiEndpoint, List<Counter>> countersByRegion = groupCountersByRegion(counters);
            // Walking the enum values rather than the HashMap makes the upload order follow
            // endpoint declaration order.
            for (SushiEndpoint endpoint: SushiEndpoint.values()) {
                if (countersByRegion.containsKey(endpoint)) {
                    List<Counter> countersForRegion = countersByRegion.get(endpoint);
                    if(countersForRegion != null) {
                        uploadCounters(countersForRegion, endpoint);
                    }
                }
            }
        } else {
            LogcatProxy.logForAutomation("No internal counters to upload.");
        }
    }

    /**
     * Upload a batch of counters to the given endpoint.
     *
     * @param counters List of {@link com.amazon.mls.config.internal.core.metrics.internal.Counter} to
     *                 upload
     * @param endpoint The endpoint to upload to
     */
    private void uploadCounters(List<Counter> counters, SushiEndpoint endpoint) {
        // Each request carries at most 500 events. For example, 1200 counters go as the slices
        // [0,500), [500,1000) and [1000,1200). subList returns views of the same list.
        for (int i = 0; i < counters.size(); i += SUSHI_MAX_EVENTS) {
            List<Counter> currentCounters = counters.subList(i, Math.min(counters.size(), i
                    + SUSHI_MAX_EVENTS));
            String sushiContent = SushiSerializer.formatCounters(currentCounters);
            LogcatProxy.log("Attempting to upload " + counters.size() + " events to Sushi "
                    + "endpoint" + endpoint.getEndpoint());
            try {
                // A false result and an exception are both logged only, and the loop moves on to
                // the next slice.
                if (uploader.uploadString(sushiContent, endpoint)) {
                    LogcatProxy.logForAutomation("Upload of internal metrics successful");
                } else {
                    LogcatProxy.log(LogLevel.WARN, "Upload of internal metrics failed");
                }
            } catch (ServerSideException | ClientSideException e) {
                // Failed uploads are only logged; the counters of this batch are not retried here.
                LogcatProxy.log("Upload of internal metrics failed", e);
            }
        }
    }

    /**
     * Group the counters by region, based on the marketplace of each counter.
     *
     * @param allCounters List of {@link Counter} to group
     * @return A map from {@link SushiEndpoint} to {@link java.util.List} of counters to upload to
     * that endpoint.
     */
    private static Map<SushiEndpoint, List<Counter>> groupCountersByRegion(List<Counter> allCounters) {
        Map<SushiEndpoint, List<Counter>> countersByRegion = new HashMap<>();
        for (Counter c: allCounters) {
            // If the counter has a region, pull from it
            String obfMarketplaceId;
            // A counter's own marketplace wins. Otherwise the current metadata is used.
            if (c.getObfMarketplaceId() != null) {
                obfMarketplaceId = c.getObfMarketplaceId();
            } else {
                // If the counter doesn't have a region, pull from the metadata. If this fails
                // then we'll just choose the default region.
                try {
                    // Any null in this chain throws, and the catch turns it into a null id, which
                    // is then passed to Region.getRegionFromMarketplace.
                    obfMarketplaceId = ConfigurationApi.getInstance().getEventMetadata().getMetadataSnapshot().getMetadata().get(CommonMetadataKeys.ObfuscatedMarketplaceId.getKeyValue());

                } catch (Exception e) {
                    obfMarketplaceId = null;
                }
            }
            Region region = Region.getRegionFromMarketplace(obfMarketplaceId);
            SushiEndpoint endpoint = SushiEndpoint.getEndpointFromRegion(region);
            // Buckets are created lazily, so only endpoints with at least one counter appear in
            // the map.
            if (!countersByRegion.containsKey(endpoint)) {
                countersByRegion.put(endpoint, new ArrayList<Counter>());
            }
            countersByRegion.get(endpoint).add(c);
        }
        return countersByRegion;
    }
}
