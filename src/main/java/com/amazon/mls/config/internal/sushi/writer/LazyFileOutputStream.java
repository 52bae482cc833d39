/*
 * Defers opening the FileOutputStream until the first write, so building a writer does not touch
 * the disk. The append flag chosen at construction decides whether an existing file is extended or
 * truncated when the stream opens.
 */
package com.amazon.mls.config.internal.sushi.writer;

import com.amazon.mls.config.internal.sushi.SushiFile;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class LazyFileOutputStream {
    private final SushiFile supportFile;
    private final boolean append;
    private FileOutputStream fileOutputStream;

    LazyFileOutputStream(SushiFile supportFile, boolean append) {
        this.supportFile = supportFile;
        this.append = append;
        this.fileOutputStream = null;
    }

    public void write(byte[] bytes) throws IOException {
        // With no support file, write throws FileNotFoundException, an IOException that
        // FileWriterImpl.writeToFile treats as a failed write.
        if (fileOutputStream == null && supportFile != null) {
            fileOutputStream = new FileOutputStream(supportFile.getSupportFile(), append);
        } else if (fileOutputStream == null) {
            throw new FileNotFoundException("LazyFileOutputStream" +
                    " can't open a stream for a null support file.");
        }

        fileOutputStream.write(bytes);
    }

    /**
     * Closing before any write opens nothing and does nothing.
     */
    public void close() throws IOException {
        if (fileOutputStream != null) {
            fileOutputStream.close();
        }
    }
}
