package com.amazon.mls.config;

import com.amazon.mls.config.metadata.EventMetadata;

/**
 * Entry point for the library's configuration; null until the caller sets it up.
 */
public class ConfigurationApi {
    private static volatile ConfigurationApi instance;
    private final EventMetadata eventMetadata;

    private ConfigurationApi(EventMetadata eventMetadata) {
        this.eventMetadata = eventMetadata;
    }

    public static void setup(EventMetadata eventMetadata) {
        instance = new ConfigurationApi(eventMetadata);
    }

    public static ConfigurationApi getInstance() {
        return instance;
    }

    public EventMetadata getEventMetadata() {
        return eventMetadata;
    }
}
