package com.amazon.mls.config.internal.sushi.storage;

import com.amazon.mls.config.internal.sushi.SushiFile;

import java.util.List;

/**
 *
 * A FileRing is a buffer of SushiFiles which is located on disk.
 * The ring has a maximum allowed size which is enforced by the class and which is set at instance creation.
 * If the max size is exceeded, then files are immediately deleted (the oldest first) until the size decreases below
 * the max size.
 */
public interface FileRing {

    /**
     * Adds a closed file to the ring buffer and then enforces the ring restrictions by deleting files if needed.
     * @param file A closed SushiFile to store.
     */
    void addFile(SushiFile file);

    /**
     * @return List of SushiFiles which have been cached and are ready to send.
     */
    List<SushiFile> getFiles();

    /**
     * True when the ring holds no files.
     */
    boolean isEmpty();

    /**
     * Removes the file from the ring and deletes it from disk.
     */
    void delete(SushiFile file);

}
