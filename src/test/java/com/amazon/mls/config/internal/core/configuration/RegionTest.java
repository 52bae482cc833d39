/*
 * Checks how Region resolves a marketplace id and a region name. Known ids map to their region,
 * and null and unknown ids fall back to NA. Only the unknown id logs a counter. Region names match
 * in any letter case, and a name with no match throws.
 */
package com.amazon.mls.config.internal.core.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazon.mls.config.internal.core.metrics.InternalMetrics;
import com.amazon.mls.config.internal.core.metrics.internal.Counter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegionTest {
    @Test
    public void marketplaceIdsMapToTheirRegionAndUnknownOnesToNaWithACounter() {
        // Drains counters left by earlier tests, so the emptiness check below sees only what these
        // lookups logged.
        InternalMetrics.getCountersAndDelete();
        assertEquals(Region.NA, Region.getRegionFromMarketplace("ATVPDKIKX0DER"));
        assertEquals(Region.EU, Region.getRegionFromMarketplace("A1PA6795UKMFR9"));
        assertEquals(Region.FE, Region.getRegionFromMarketplace("A39IBJ37TRP1C6"));
        assertEquals(Region.CN, Region.getRegionFromMarketplace("AAHKV2X7AFYLW"));
        // A null id yields NA without logging a counter, as the empty check that follows confirms.
        assertEquals(Region.NA, Region.getRegionFromMarketplace(null));
        assertTrue(InternalMetrics.getCountersAndDelete().isEmpty());

        assertEquals(Region.NA, Region.getRegionFromMarketplace("UNKNOWN"));
        List<Counter> counters = InternalMetrics.getCountersAndDelete();
        assertEquals(1, counters.size());
        assertEquals("core_unrecognized_marketplace_w", counters.get(0).getCounterName());
    }

    @Test
    public void regionNamesMatchInAnyCase() {
        assertEquals(Region.FE, Region.getRegionFromString("fe"));
        assertEquals(Region.EU, Region.getRegionFromString("Eu"));
        assertThrows(IllegalArgumentException.class, () -> Region.getRegionFromString("xx"));
    }
}
