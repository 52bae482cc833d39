/*
 * Accumulates serialized events into one on-disk JSON array file per region. write creates the
 * file on the first event and refuses events when the file is closed, holds 500 records, targets
 * another region or would grow too large. rotate closes a non-empty open file with the array
 * suffix and returns it, so the next write starts a fresh file. currentFile and
 * attachedFileOutputStream are replaced together so the stream always targets the current file.
 */
package com.amazon.mls.config.internal.sushi.writer;

import com.amazon.mls.config.internal.core.configuration.Region;
import com.amazon.mls.config.internal.core.exceptions.SerializeException;
import com.amazon.mls.config.internal.core.logcat.LogLevel;
import com.amazon.mls.config.internal.core.logcat.LogcatProxy;
import com.amazon.mls.config.internal.core.metrics.InternalMetrics;
import com.amazon.mls.config.internal.defaults.TransportedEvent;
import com.amazon.mls.config.internal.sushi.SushiFile;

import java.io.File;
import java.io.IOException;

/**
 * FileWriter Implementation.
 */
public class FileWriterImpl implements FileWriter {
    private final File writerDir;
    private final SushiFormatter sushiFormatter;
    private SushiFile currentFile;
    private LazyFileOutputStream attachedFileOutputStream;

    /**
     * A loaded file is continued in append mode. When currentFile is null, this stream is never
     * opened, because the first write calls createNewFile, which replaces it.
     */
    FileWriterImpl(File dir,
                   SushiFile currentFile) {
        this.writerDir = dir;
        this.currentFile = currentFile;
        sushiFormatter = new SushiFormatter();

        // Writes to an already existing file are appended to its current content.
        this.attachedFileOutputStream = new LazyFileOutputStream(currentFile, true);
    }

    @Override
    public boolean write(TransportedEvent msg) throws SerializeException {
        if (currentFile == null) {
            createNewFile(msg.getRegionForMarketplaceId());
        }

        // Returning false here writes nothing; only rotate or a failed write resets currentFile so
        // that a later write can open a new file.
        if (!canWriteToFile(msg.getRegionForMarketplaceId())) {
            return false;
        }

        String event = formatEvent(msg.serialize());
        // The length is taken after the prefix or comma is added, so the size limit counts every
        // byte this call appends.
        long eventLengthBytes = event.getBytes(SushiFormatter.CHARSET).length;

        if (eventWouldExceedFileSize(eventLengthBytes)) {
            return false;
        }

        boolean result = writeToFile(event);

        if (result) {
            currentFile.incrementEventCount();
        } else {
            // A failed append may leave a partial record, so the file state is dropped and the
            // next write starts over under the same file name.
            deleteCurrentFile();
        }
        return result;
    }

    @Override
    public SushiFile rotate() throws IOException {
        // Only an open file with events is finished and returned. An empty or not-open file is
        // deleted instead, so null means there is nothing to hand off.
        if (shouldCloseFile()) {
            closeCurrentFile();
            SushiFile toReturn = currentFile;
            currentFile = null;
            return toReturn;
        }

        if (fileExists()) {
            currentFile.delete();
            currentFile = null;
        }

        return null;
    }

    @Override
    public boolean fileIsEmpty() {
        return currentFile == null || currentFile.getEventCount() == 0;
    }

    private boolean canWriteToFile(Region newRegion) {
        return currentFile != null && currentFile.isOpen()
                && currentFile.getEventCount() < sushiFormatter.getMaxRecordCount()
                && currentFile.getRegion().equals(newRegion);
    }

    /**
     * Keeps room for the two-character suffix. At 1,048,000 bytes, a 600-byte event gives
     * 1,048,600 >= 1,048,574 and is refused. The suffix is ASCII, so its character count equals
     * its byte count.
     */
    private boolean eventWouldExceedFileSize(long eventSizeBytes) {
        // Not writing this event if we will go over limit
        return currentFile.getFileLength() + eventSizeBytes
                >= sushiFormatter.getMaxFileSizeBytes() - sushiFormatter.getFileSuffix().length();
    }

    private String formatEvent(String event) {
        String sushiRecord = sushiFormatter.formatRecord(event);

        // The first record opens the array and later ones get a comma, so a closed file reads
        // {"events":[{"data":A},{"data":B}]}.
        String delimiter = currentFile.getEventCount() == 0
                ? sushiFormatter.getFilePrefix()
                : sushiFormatter.getRecordDelimiter();

        return delimiter + sushiRecord;
    }

    private boolean writeToFile(String record) {
        boolean result = true;

        try {
            byte[] recordBytes = record.getBytes(SushiFormatter.CHARSET.toString());
            attachedFileOutputStream.write(recordBytes);
            currentFile.addToFileSize(recordBytes.length);

        } catch (IOException e) {
            result = false;

            LogcatProxy.log(LogLevel.ERROR, "Writing to file failed", e);
            InternalMetrics.logCounter("sushi_write_to_file_failed_w", 1L);
        }

        return result;
    }

    private boolean fileExists() {
        return currentFile != null;
    }

    private boolean shouldCloseFile() {
        return currentFile != null && currentFile.getEventCount() > 0 &&
                currentFile.isOpen();
    }

    /**
     * The name uses a fixed id, so a region always maps to the same file name. Append is false, so
     * a leftover file with that name is overwritten on the first write.
     */
    private void createNewFile(Region destinationRegion) {
        FileWriterNameFormatter fileNameFormatter = FileWriterNameFormatter
                .fromRegion(destinationRegion);

        File newFile = new File(writerDir, fileNameFormatter.getFileName());

        currentFile = new SushiFile.Builder()
                .withSupportFile(newFile)
                .withFileId(fileNameFormatter.getFileId())
                .withFileLength(0L)
                .withEventCount(0)
                .withIsOpen(true)
                .withDestinationRegion(destinationRegion)
                .build();

        // Update the state of attached file output stream.
        attachedFileOutputStream = new LazyFileOutputStream(currentFile, false);
    }

    private void closeCurrentFile() throws IOException {
        // The suffix bytes count toward the file size. If writing them fails, the file stays open
        // and currentFile is kept.
        if (!writeToFile(sushiFormatter.getFileSuffix())) {
            throw new IOException("Writing the file suffix failed");
        }
        currentFile.close();
        attachedFileOutputStream.close();
    }

    private void deleteCurrentFile() {
        try {
            attachedFileOutputStream.close();
        } catch (IOException e) {
            // Do nothing.
        } finally {
            currentFile = null;
            attachedFileOutputStream = null;
        }
    }

}
