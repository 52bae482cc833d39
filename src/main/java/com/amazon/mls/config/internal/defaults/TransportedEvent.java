package com.amazon.mls.config.internal.defaults;

import com.amazon.mls.config.internal.core.configuration.Region;
import com.amazon.mls.config.internal.core.exceptions.SerializeException;

/**
 * An event the caller hands to WriteTask.
 */
public interface TransportedEvent {
    Region getRegionForMarketplaceId();

    /**
     * @return the event as JSON; it is written into the file as {"data":<it>}.
     */
    String serialize() throws SerializeException;
}
