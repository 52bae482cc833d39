package com.amazon.mls.config.internal.core.configuration;

import com.amazon.mls.config.internal.core.metrics.InternalMetrics;
import com.amazon.mls.config.internal.core.metrics.MlsCoreMetricNames;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The regions events are sent to, each with the obfuscated marketplace ids it serves.
 */
public enum Region {
    NA("ATVPDKIKX0DER", "A2EUQ1WTGCTBG2", "A1AM78C64UM0Y8", "A2Q3Y263D00KWC"),
    EU("A1F83G8C2ARO7P", "A1PA6795UKMFR9", "A13V1IB3VIYZZH", "APJ6JRA9NG5V4", "A1RKKUPIHCS9HS",
            "A21TJRUUN4KGTP"),
    FE("A1VC38T7YXB528", "A39IBJ37TRP1C6"),
    CN("AAHKV2X7AFYLW");

    private final List<String> marketplaceIds;

    Region(String... marketplaceIds) {
        this.marketplaceIds = Arrays.asList(marketplaceIds);
    }

    /**
     * A null id gives NA. An unknown id gives NA too, and is counted.
     */
    public static Region getRegionFromMarketplace(String obfuscatedMarketplaceId) {
        if (obfuscatedMarketplaceId == null) {
            return NA;
        }
        for (Region region : values()) {
            if (region.marketplaceIds.contains(obfuscatedMarketplaceId)) {
                return region;
            }
        }
        InternalMetrics.logCounter(MlsCoreMetricNames.UNRECOGNIZED_MARKETPLACE);
        return NA;
    }

    /**
     * Matches the region's name in any case; an unknown name throws IllegalArgumentException.
     */
    public static Region getRegionFromString(String regionName) {
        return valueOf(regionName.toUpperCase(Locale.US));
    }
}
