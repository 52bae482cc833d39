/*
 * Builds ring file names as version, id, region and event count joined by underscores, e.g. id 13
 * with 30 events gives v2_13_<region>_30; FileRingLoader splits names using FORMAT_SEPARATOR and
 * FORMAT_PART_COUNT, so these constants must stay in step.
 */
package com.amazon.mls.config.internal.sushi.storage;

import com.amazon.mls.config.internal.core.configuration.Region;

import java.util.Locale;

public class FileRingNameFormatter {

    public static final String FILE_NAME_FORMAT = "%s_%d_%s_%d";
    public static final String FORMAT_SEPARATOR = "_";
    public static final int FORMAT_PART_COUNT = 4;
    public static final String NAME_FORMAT_VERSION = "v2";
    public static final String FILE_RING_DIR_NAME = "file_ring";

    public String getFileName(long currentFileNum, Region region, int eventCount) {
        return String.format(Locale.US, FILE_NAME_FORMAT, NAME_FORMAT_VERSION, currentFileNum, region.toString(), eventCount);
    }
}
