package com.amazon.mls.config.metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * The caller's metadata, read by the library through snapshots.
 */
public class EventMetadata {
    private final Map<String, String> metadata = new HashMap<>();

    public synchronized void setValue(String key, String value) {
        metadata.put(key, value);
    }

    public synchronized EventMetadataSnapshot getMetadataSnapshot() {
        return new EventMetadataSnapshot(metadata);
    }
}
