package com.amazon.mls.config.internal.sushi.tasks;

import com.amazon.mls.config.internal.defaults.TransportedEvent;

/**
 * Write side of the recorder; InitializationTask publishes a SushiRecorder as this type.
 */
public interface Writer {
    void write(TransportedEvent event);
}
