/*
 * A no-op FileWriter: every write reports success without storing anything, rotate never returns a
 * file, and the file always counts as empty.
 */
package com.amazon.mls.config.internal.sushi.writer;

import com.amazon.mls.config.internal.defaults.TransportedEvent;
import com.amazon.mls.config.internal.sushi.SushiFile;

public class DummyFileWriter implements FileWriter {
    @Override
    public boolean write(TransportedEvent msg) {
        return true;
    }

    @Override
    public SushiFile rotate() {
        return null;
    }

    @Override
    public boolean fileIsEmpty() {
        return true;
    }
}
