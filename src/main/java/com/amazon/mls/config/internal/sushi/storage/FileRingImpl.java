/*
 * Keeps a size-bounded, on-disk list of gzip-archived event files, oldest first. addFile validates
 * a source file, gzips it into the ring directory under the next id, appends it, then deletes
 * zero-length entries and then the oldest entries until the tracked byte total fits the maximum.
 * addFile and delete both update the shared files list and ringSizeBytes, whose starting values
 * come from FileRingLoader.
 */
package com.amazon.mls.config.internal.sushi.storage;

import com.amazon.mls.config.internal.core.exceptions.ClientSideException;
import com.amazon.mls.config.internal.core.logcat.LogLevel;
import com.amazon.mls.config.internal.core.logcat.LogcatProxy;
import com.amazon.mls.config.internal.core.metrics.InternalMetrics;
import com.amazon.mls.config.internal.sushi.SushiFile;
import com.amazon.mls.config.internal.sushi.util.FileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

class FileRingImpl implements FileRing {

    private final File fileRingDir;
    private final LinkedList<SushiFile> files;
    private final long maxRingSizeBytes;
    private long ringSizeBytes;
    private long greatestFileId;
    private final FileRingNameFormatter fileNameFormatter;

    /**
     * Expects files sorted by ascending id, ringSizeBytes equal to the sum of their recorded
     * lengths, and greatestFileId the largest id, or 0 when empty, as FileRingLoader builds them.
     */
    FileRingImpl(File fileRingDir,
                 LinkedList<SushiFile> files,
                 long maxRingSizeBytes,
                 long ringSizeBytes,
                 long greatestFileId) {
        this.files = files;
        this.ringSizeBytes = ringSizeBytes;
        this.fileRingDir = fileRingDir;
        this.greatestFileId = greatestFileId;
        this.maxRingSizeBytes = maxRingSizeBytes;
        this.fileNameFormatter = new FileRingNameFormatter();
    }

    @Override
    public void addFile(SushiFile file) {
        // The source file is left in place; only its gzip copy joins the ring, and failures are
        // logged and counted, never thrown to the caller.
        try {
            validateFile(file);
            addFileToRing(file);
            enforceRingRestrictions();
        } catch (IllegalArgumentException | ClientSideException e) {
            LogcatProxy.log(LogLevel.ERROR, "Exception encountered while adding file to ring.", e);
            InternalMetrics.logCounter("sushi_ring_add_file_failed_w", 1);
        }
    }

    @Override
    public List<SushiFile> getFiles() {
        // Returns a copy, so callers can iterate it while calling delete, which removes from the
        // live list.
        return new LinkedList<>(files);
    }

    @Override
    public boolean isEmpty() { return files.isEmpty(); }

    @Override
    public void delete(SushiFile file) {
        try {
            // The total is reduced by the length recorded in the SushiFile, not the current disk
            // size, matching how it was added.
            ringSizeBytes -= file.getFileLength();
            files.remove(file);
            file.delete();
        } catch (Exception e) {
            LogcatProxy.log(LogLevel.ERROR, "Exception while trying to delete file from the ring!", e);
        }
    }

    private void validateFile(SushiFile sushiFile) throws IllegalArgumentException {
        File supportFile = sushiFile.getSupportFile();
        long fileSize = supportFile.length();
        // Rejects a support file of length 0, which File.length also reports for a missing file,
        // and an open SushiFile backed by a directory.
        if((sushiFile.isOpen() && supportFile.isDirectory()) || fileSize == 0) {
            throw new IllegalArgumentException(String.format(Locale.US, "Can't use a directory, empty or missing file! Path = %s", supportFile.getAbsolutePath()));
        }
    }

    private void addFileToRing(SushiFile file) throws ClientSideException {
        // Bumped before naming, so with ids up to 12 loaded the new archive is named and tagged
        // with id 13.
        greatestFileId++;

        SushiFile archivedFile = archiveFile(file);

        ringSizeBytes += archivedFile.getFileLength();
        files.addLast(archivedFile);
    }

    private SushiFile archiveFile(SushiFile sourceFile) throws ClientSideException {
        File archivedFile = FileUtils.getChildPath(
                fileRingDir,
                fileNameFormatter.getFileName(greatestFileId,
                        sourceFile.getRegion(),
                        sourceFile.getEventCount())
        );

        FileArchiver.archiveFile(sourceFile.getSupportFile(), archivedFile);

        return new SushiFile.Builder()
                .withSupportFile(archivedFile)
                .withFileId(greatestFileId)
                .withFileLength(archivedFile.length())
                .withEventCount(sourceFile.getEventCount())
                .withIsOpen(false)
                .withDestinationRegion(sourceFile.getRegion()).build();
    }

    private void enforceRingRestrictions() {
        deleteEmptyFiles();
        enforceSizeRestriction();
    }

    private void deleteEmptyFiles() {
        // iterate over a copy, since delete() removes from the list
        for (SushiFile ringFile : new LinkedList<>(files)) {
            if(ringFile.getSupportFile().length() == 0) {
                delete(ringFile);
            }
        }
    }

    private void enforceSizeRestriction() {
        // iterate over a copy, since delete() removes from the list
        Iterator<SushiFile> iter = new LinkedList<>(files).iterator();
        // Deletes from the head, the lowest id, until the total fits; e.g. max 100 with files of
        // 20, 20 and 90 bytes deletes the first two, leaving 90. A newest file larger than the max
        // is deleted too.
        while(ringSizeBytes > maxRingSizeBytes && iter.hasNext()) {
            delete(iter.next());
        }
    }

}
