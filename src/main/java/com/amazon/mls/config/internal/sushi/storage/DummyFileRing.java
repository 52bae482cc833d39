package com.amazon.mls.config.internal.sushi.storage;

import com.amazon.mls.config.internal.sushi.SushiFile;

import java.util.Collections;
import java.util.List;

/**
 * Used when the ring directory can't be used: holds nothing and drops every file added.
 */
public class DummyFileRing implements FileRing {
    @Override
    public void addFile(SushiFile file) {
    }

    @Override
    public List<SushiFile> getFiles() {
        return Collections.emptyList();
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public void delete(SushiFile file) {
    }
}
