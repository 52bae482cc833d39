package com.amazon.mls.config.internal.sushi.writer;

import com.amazon.mls.config.internal.core.exceptions.SerializeException;
import com.amazon.mls.config.internal.defaults.TransportedEvent;
import com.amazon.mls.config.internal.sushi.SushiFile;

import java.io.IOException;

/**
 * FileWriter interface provides interfaces to add events to file
 * as well as performing file operations like rotation etc.
 */
public interface FileWriter {

    /**
     * Writes event to a {@link SushiFile}, will write to current file or create a new file
     * depending on Constraints.
     *
     * @param msg TransportedEvent instance
     * @return boolean flag to indicate status.
     */
    boolean write(TransportedEvent msg) throws SerializeException;

    /**
     * Handles file rotation.
     *
     * @return {@link SushiFile} instance if file can be rotated
     * @throws IOException if cannot open/modify file
     */
    SushiFile rotate() throws IOException;

    /**
     * Checks if current file has no data in it
     *
     * @return Boolean denoting status
     */
    boolean fileIsEmpty();
}
