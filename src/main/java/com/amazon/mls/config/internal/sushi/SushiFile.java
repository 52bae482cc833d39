/*
 * Holds the bookkeeping for one event file on disk: the backing File, an id, the destination
 * region, a running byte length and event count, and an open flag. Instances are made only through
 * the Builder. After that, the length and count grow through addToFileSize and
 * incrementEventCount, and close() clears the open flag. delete() removes the file from disk but
 * leaves these values as they were.
 */
package com.amazon.mls.config.internal.sushi;

import com.amazon.mls.config.internal.core.configuration.Region;
import com.amazon.mls.config.internal.sushi.util.FileUtils;

import java.io.File;

/**
 * A file of events on disk, with its id, destination region, length in bytes and event count.
 */
public class SushiFile {
    private final File supportFile;
    private final long fileId;
    private final Region region;
    /**
     * Mutable, unlike the fields above: it grows by the bytes added after the object was built.
     */
    private long fileLength;
    private int eventCount;
    /**
     * After construction, only close() changes it, and only to false.
     */
    private boolean isOpen;

    private SushiFile(Builder builder) {
        this.supportFile = builder.supportFile;
        this.fileId = builder.fileId;
        this.region = builder.region;
        this.fileLength = builder.fileLength;
        this.eventCount = builder.eventCount;
        this.isOpen = builder.isOpen;
    }

    public File getSupportFile() {
        return supportFile;
    }

    public long getFileId() {
        return fileId;
    }

    public long getFileLength() {
        return fileLength;
    }

    /**
     * Boxes the int count into an Integer.
     */
    public Integer getEventCount() {
        return eventCount;
    }

    public Region getRegion() {
        return region;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void incrementEventCount() {
        eventCount++;
    }

    public void addToFileSize(long bytes) {
        fileLength += bytes;
    }

    public void close() {
        isOpen = false;
    }

    /**
     * Removes the file from disk.
     */
    public void delete() {
        // Length, count and open flag are untouched, so the object still reports the old values
        // after the file is gone.
        FileUtils.safelyDeleteFromDisk(supportFile);
    }

    public static class Builder {
        private File supportFile;
        private long fileId;
        private Region region;
        private long fileLength;
        private int eventCount;
        /**
         * Defaults to false; the other builder fields default to zero or null, so a build()
         * without withDestinationRegion gives a null region.
         */
        private boolean isOpen = false;

        public Builder withSupportFile(File supportFile) {
            this.supportFile = supportFile;
            return this;
        }

        public Builder withFileId(long fileId) {
            this.fileId = fileId;
            return this;
        }

        public Builder withFileLength(long fileLength) {
            this.fileLength = fileLength;
            return this;
        }

        public Builder withEventCount(int eventCount) {
            this.eventCount = eventCount;
            return this;
        }

        public Builder withIsOpen(boolean isOpen) {
            this.isOpen = isOpen;
            return this;
        }

        public Builder withDestinationRegion(Region region) {
            this.region = region;
            return this;
        }

        public SushiFile build() {
            return new SushiFile(this);
        }
    }
}
