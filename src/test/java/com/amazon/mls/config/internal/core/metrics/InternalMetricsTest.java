/*
 * Exercises the static counter store in InternalMetrics: how many counters it keeps when
 * overfilled, and how the upload task splits the drained counters into batches sent to the events
 * host of each counter's region. A counter takes the marketplace id set in the metadata at the
 * moment it is logged. So the order of the setValue and logCounter calls decides which host each
 * counter goes to.
 */
package com.amazon.mls.config.internal.core.metrics;

import static org.junit.Assert.assertEquals;

import com.amazon.mls.config.ConfigurationApi;
import com.amazon.mls.config.internal.core.metrics.internal.Counter;
import com.amazon.mls.config.internal.core.metrics.internal.InternalMetricsUploadTask;
import com.amazon.mls.config.metadata.CommonMetadataKeys;
import com.amazon.mls.config.metadata.EventMetadata;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import events.EventsService;

@RunWith(RobolectricTestRunner.class)
public class InternalMetricsTest {
    @Before
    public void setUp() {
        // The store is static and outlives each test, so it is emptied before each one.
        InternalMetrics.getCountersAndDelete();
    }

    @Test
    public void keepsTheNewest5000Counters() {
        // Logs 5001 counters, c0 through c5000; the oldest, c0, is dropped, so index 0 holds c1
        // and index 4999 holds c5000.
        for (int i = 0; i <= 5000; i++) {
            InternalMetrics.logCounter("c" + i);
        }

        List<Counter> kept = InternalMetrics.getCountersAndDelete();
        assertEquals(5000, kept.size());
        assertEquals("c1", kept.get(0).getCounterName());
        assertEquals("c5000", kept.get(4999).getCounterName());
    }

    @Test
    public void uploadsBatchesOfAtMost500GroupedByEachCountersMarketplace() throws Exception {
        EventsService events = EventsService.start();
        events.clear();
        EventMetadata metadata = new EventMetadata();
        ConfigurationApi.setup(metadata);
        String marketplaceKey = CommonMetadataKeys.ObfuscatedMarketplaceId.getKeyValue();
        metadata.setValue(marketplaceKey, "A1F83G8C2ARO7P");
        // The 600 EU counters give batches of 500 and 100, and the FE batch holds fe_d plus one
        // more counter, giving 2.
        for (int i = 0; i < 600; i++) {
            InternalMetrics.logCounter("eu_d");
        }
        metadata.setValue(marketplaceKey, "A1VC38T7YXB528");
        InternalMetrics.logCounter("fe_d");

        new InternalMetricsUploadTask().execute();

        // The batch-size counter is made at upload time, under the FE marketplace then in effect.
        List<String> batches = new ArrayList<>();
        for (EventsService.Received received : events.received()) {
            batches.add(received.host + " " + new JSONObject(received.body).getJSONArray("events").length());
        }
        assertEquals(List.of("events-eu.example 500", "events-eu.example 100", "events-fe.example 2"), batches);
    }
}
