package com.amazon.mls.config.metadata;

/**
 * Keys of the values the library reads from the caller's metadata.
 */
public enum CommonMetadataKeys {
    ObfuscatedMarketplaceId,
    ApplicationName,
    ApplicationVersion,
    OsName;

    /**
     * @return the key's string in the metadata map.
     */
    public String getKeyValue() {
        return name();
    }
}
