/*
 * Rebuilds the file ring from its directory. loadFileRing sets up the ring directory under the
 * parent, parses each file name into a SushiFile (deleting any that fail), sorts them by id and
 * passes the list, their summed length and the largest id to FileRingImpl. loadFiles must run
 * before that constructor call because it sets ringSizeBytes as a side effect. An
 * IllegalArgumentException anywhere in that path yields a DummyFileRing instead.
 */
package com.amazon.mls.config.internal.sushi.storage;

import com.amazon.mls.config.internal.core.configuration.Region;
import com.amazon.mls.config.internal.core.logcat.LogLevel;
import com.amazon.mls.config.internal.core.logcat.LogcatProxy;
import com.amazon.mls.config.internal.core.metrics.InternalMetrics;
import com.amazon.mls.config.internal.sushi.SushiFile;
import com.amazon.mls.config.internal.sushi.util.FileUtils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class FileRingLoader {

    private final long maxRingSizeBytes;
    private final File fileRingDir;
    /**
     * Running total written by loadFiles; only meaningful after loadFiles has run.
     */
    private long ringSizeBytes;
    private final FileRingNameFormatter fileNameFormatter;

    public FileRingLoader(File parentDir, long maxStorageBytes) {
        this.fileNameFormatter = new FileRingNameFormatter();
        this.fileRingDir = FileUtils.getChildPath(parentDir, FileRingNameFormatter.FILE_RING_DIR_NAME);
        this.maxRingSizeBytes = maxStorageBytes;

        LogcatProxy.log("Created Sushi FileRingLoader with parentDir '" + parentDir.getAbsolutePath() + "' and maxStorageBytes " + maxStorageBytes);
    }

    public FileRing loadFileRing() {
        FileRing fileRing;

        try {
            FileUtils.setupDir(fileRingDir);

            LinkedList<SushiFile> files = loadFiles();
            // Ascending id order puts the oldest file first, which the ring relies on when it
            // deletes from the head; the last element then holds the greatest id.
            sortFileList(files);
            long greatestFileNum = getIdForLastFile(files);
            fileRing = new FileRingImpl(fileRingDir, files, maxRingSizeBytes, ringSizeBytes, greatestFileNum);
        } catch (IllegalArgumentException e) {
            fileRing = new DummyFileRing();
            LogcatProxy.log(LogLevel.ERROR, "Failed to load the fil File Ring. Using a Dummy implementation.", e);
            InternalMetrics.logCounter("sushi_ring_load_failed_e", 1);
        }

        return fileRing;
    }

    private LinkedList<SushiFile> loadFiles() {
        // Reset on each call so a second load does not add to the previous total.
        ringSizeBytes = 0;
        LinkedList<SushiFile> result = new LinkedList<>();

        for (File f : FileUtils.listFiles(fileRingDir)) {
            SushiFile sushiFile = tryLoadFile(f);
            if (sushiFile != null) {
                result.add(sushiFile);
                ringSizeBytes += sushiFile.getFileLength();
            } else {
                LogcatProxy.log(LogLevel.ERROR, String.format(Locale.US, "Unexpected file name pattern found in file ring dir. Deleting it: %s", f.getAbsolutePath()));
                // Files that fail to parse, including those of another format version, are removed
                // from disk, so they never count toward the ring size.
                FileUtils.safelyDeleteFromDisk(f);
            }
        }

        return result;
    }

    private boolean isOlderVersion(String version) {
        // Any version string other than the current one, newer or older, counts as older and leads
        // to deletion.
        if (!FileRingNameFormatter.NAME_FORMAT_VERSION.equals(version)) {
            return true;
        } else {
            return false;
        }

    }

    private SushiFile tryLoadFile(final File f) {
        String name = f.getName();
        // The limit caps the split at four parts; e.g. v2_13_<region>_30 gives v2, 13, <region>,
        // 30, while any extra separator stays inside the last part, where parseInt rejects it.
        String[] parts = name.split(FileRingNameFormatter.FORMAT_SEPARATOR, FileRingNameFormatter.FORMAT_PART_COUNT);
        long fileId;
        String region;
        int eventCount;
        long fileLength;

        if(parts.length != FileRingNameFormatter.FORMAT_PART_COUNT) {
            LogcatProxy.log(String.format(Locale.US, "File %s has bad format", f.getAbsolutePath()));
            return null;
        }

        if (isOlderVersion(parts[0])) {
            LogcatProxy.log(String.format(Locale.US, "File %s has old version", f.getAbsolutePath()));
            return null;
        }

        // NumberFormatException is an IllegalArgumentException, so a non-numeric id or count is
        // caught below and the file is treated as badly named.
        try {
            fileId = Long.parseLong(parts[1]);
            region = parts[2];
            eventCount = Integer.parseInt(parts[3]);
            fileLength = f.length();

            return new SushiFile.Builder()
                    .withEventCount(eventCount)
                    .withDestinationRegion(Region.getRegionFromString(region))
                    .withFileId(fileId)
                    .withFileLength(fileLength)
                    .withSupportFile(f)
                    .build();
        } catch (IllegalArgumentException e) {
            LogcatProxy.log(String.format(Locale.US, "File %s has bad format", f.getAbsolutePath()));
            return null;
        }
    }

    private void sortFileList(List<SushiFile> files) {
        Collections.sort(files, new Comparator<SushiFile>() {
            @Override
            public int compare(SushiFile f1, SushiFile f2) {
                Long fileNum1 = f1.getFileId();
                Long fileNum2 = f2.getFileId();
                return fileNum1.compareTo(fileNum2);
            }
        });
    }

    private long getIdForLastFile(final List<SushiFile> files) {
        if (files.size() == 0) {
            // With no files the ring starts at id 0, so the first file it adds gets id 1.
            return 0;
        } else {
            return files.get(files.size() - 1).getFileId();
        }
    }
}
