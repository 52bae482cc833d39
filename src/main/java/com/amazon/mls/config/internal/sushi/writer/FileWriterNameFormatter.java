/*
 * Builds and parses writer file names of the form version_id_region, lowercased, such as v2_1_
 * followed by the region. fromRegion describes a new file, and fromFileName parses a file found on
 * disk, returning null when the name does not fit. The loader compares the parsed version with v2
 * to decide whether to keep the file.
 */
package com.amazon.mls.config.internal.sushi.writer;

import com.amazon.mls.config.internal.core.configuration.Region;
import com.amazon.mls.config.internal.core.logcat.LogLevel;
import com.amazon.mls.config.internal.core.logcat.LogcatProxy;

import java.util.Locale;

/**
 * Utilities to work with file writer names.
 */
public class FileWriterNameFormatter {
    static final String WRITER_DIR_NAME = "writer";

    private static final String FORMAT_VERSION = "v2";
    private static final long FILE_ID = 1;
    private static final String FILENAME_FORMAT = "%s_%d_%s";
    private static final String FORMAT_SEPARATOR = "_";
    private static final int FORMAT_PART_COUNT = 3;

    private static final int VERSION_POSITION = 0;
    private static final int FILE_ID_POSITION = 1;
    private static final int REGION_POSITION = 2;

    private long fileId;
    private String version;
    private Region region;

    private FileWriterNameFormatter() {
    }

    public static FileWriterNameFormatter fromFileName(String fileName) {
        FileWriterNameFormatter formatter = new FileWriterNameFormatter();

        try {
            // The split limit of 3 keeps any later underscores inside the region part, so
            // "v2_1_a_b" yields "v2", "1" and "a_b". Fewer than three parts returns null.
            String[] parts = fileName.split(FORMAT_SEPARATOR, FORMAT_PART_COUNT);

            if (parts.length != FORMAT_PART_COUNT) {
                return null;
            }

            formatter.version = parts[VERSION_POSITION];
            // A non-numeric id throws NumberFormatException, which is an IllegalArgumentException,
            // so it ends in the catch below.
            formatter.fileId = Long.parseLong(parts[FILE_ID_POSITION]);
            formatter.region = Region.getRegionFromString(parts[REGION_POSITION]);

            return formatter;
        } catch (IllegalArgumentException e) {
            LogcatProxy.log(LogLevel.ERROR, String.format(Locale.US,
                    "Failed to parse the file name for sushi file " +
                            "writer with fileName=%s", fileName), e);
            return null;
        }
    }

    public static FileWriterNameFormatter fromRegion(Region region) {
        FileWriterNameFormatter formatter = new FileWriterNameFormatter();
        formatter.fileId = FILE_ID;
        formatter.region = region;
        formatter.version = FORMAT_VERSION;
        return formatter;
    }

    public long getFileId() {
        return fileId;
    }

    public Region getRegion() {
        return region;
    }

    /**
     * The name is built from the constants, not the parsed version and id, so only the region
     * varies. The whole name is lowercased to match FileUtils.getChildPath.
     */
    public String getFileName() {
        return String.format(Locale.US, FILENAME_FORMAT, FORMAT_VERSION, FILE_ID, region.toString())
                .toLowerCase(Locale.US);
    }

    public String getFileVersion() {
        return version;
    }
}
