package com.amazon.mls.config;

import com.amazon.mls.config.internal.core.configuration.Region;
import com.amazon.mls.config.internal.core.exceptions.SerializeException;
import com.amazon.mls.config.internal.defaults.TransportedEvent;

/**
 * An event of the tests: its JSON as given, or a SerializeException when the JSON is null.
 */
public class TestEvent implements TransportedEvent {
    private final Region region;
    private final String json;

    public TestEvent(Region region, String json) {
        this.region = region;
        this.json = json;
    }

    @Override
    public Region getRegionForMarketplaceId() {
        return region;
    }

    @Override
    public String serialize() throws SerializeException {
        if (json == null) {
            throw new SerializeException();
        }
        return json;
    }
}
