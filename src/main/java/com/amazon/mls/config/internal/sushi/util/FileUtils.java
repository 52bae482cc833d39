package com.amazon.mls.config.internal.sushi.util;

import com.amazon.mls.config.internal.core.logcat.LogLevel;
import com.amazon.mls.config.internal.core.logcat.LogcatProxy;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * The set of utilities methods to work with the event ring storage folder
 * (scan, read, write, etc.).
 */
public class FileUtils {

    /**
     * Builds a file handle for the path described by the given parent folder
     * and a child path.
     *
     * @param parentDir The parent folder.
     * @param child     The child sub-path.
     * @return The handle for the file under the given parent
     * directory and child sub-path.
     */
    public static File getChildPath(File parentDir, String child) {
        // Lower-cased with Locale.US so the result never depends on the device locale (for example
        // the Turkish dotless i) and matches the lower-cased names the writer builds.
        return new File(parentDir, child.toLowerCase(Locale.US));
    }


    /**
     * Creates the given directory if it doesn't exist and ensures that it is
     * a writable directory.
     *
     * @param directory The directory to setup.
     */
    public static void setupDir(File directory) {
        // Set up the file ring directory if it doesn't exist.
        if (!directory.exists()) {
            // A failed mkdirs is only logged; the check below decides, so a directory created by
            // someone else in the meantime still passes.
            boolean dirCreated = directory.mkdirs();
            if (!dirCreated) {
                LogcatProxy.log(LogLevel.ERROR, "Unable to create file ring directory" + directory.getAbsolutePath());
            }
        }

        // In every case, ensure the directory is in the expected state
        boolean writableDir = directory.isDirectory() && directory.canWrite();
        // Throws instead of returning a flag, so setup fails at once rather than on the first
        // write.
        if (!writableDir) {
            throw new IllegalArgumentException("The configured writer " +
                    "dir is not valid! Path = " + directory.getAbsolutePath());
        }
    }


    /**
     * Builds an array of the existing, writable, non-directory files in the
     * given directory.
     *
     * @param directory The directory with the files to scan.
     * @return The array of accepted files from the given directory.
     */
    public static File[] listFiles(File directory) {
        // File.listFiles returns null if the path is not a readable directory, and the order of
        // the returned files is not guaranteed.
        return directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File fileToAccept = new File(dir, name);
                if (!fileToAccept.exists()) {
                    LogcatProxy.log(LogLevel.WARN, "File does not exist, ignoring " + fileToAccept.getAbsolutePath());
                    return false;
                }

                if (!fileToAccept.canWrite()) {
                    LogcatProxy.log(LogLevel.WARN, "Cannot write to file, ignoring " + fileToAccept.getAbsolutePath());
                    return false;
                }

                if (fileToAccept.isDirectory()) {
                    LogcatProxy.log(LogLevel.INFO, "File is a directory, ignoring " + fileToAccept.getAbsolutePath());
                    return false;
                }

                return true;
            }
        });
    }


    /**
     * Silently deletes a given file from the disk storage.
     *
     * @param file The file to delete.
     */
    public static void safelyDeleteFromDisk(File file) {
        // SecurityException is caught so recovery paths keep going; a false result from delete is
        // only logged.
        try {
            boolean deleteSuccessful = file.delete();

            if (!deleteSuccessful) {
                LogcatProxy.log(String.format(Locale.US, "Failed to delete file from disk: %s", file.getAbsolutePath()));
            }
        } catch (SecurityException e) {
            LogcatProxy.log(String.format(Locale.US, "Failed to delete file file from disk: %s", file.getAbsolutePath()), e);
        }
    }

}
