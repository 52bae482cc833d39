package com.amazon.mls.config.metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * A copy of the metadata at one moment; later changes to the metadata don't touch it.
 */
public class EventMetadataSnapshot {
    private final Map<String, String> metadata;

    EventMetadataSnapshot(Map<String, String> metadata) {
        this.metadata = new HashMap<>(metadata);
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}
