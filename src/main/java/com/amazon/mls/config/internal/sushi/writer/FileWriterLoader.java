package com.amazon.mls.config.internal.sushi.writer;

import com.amazon.mls.config.internal.core.logcat.LogLevel;
import com.amazon.mls.config.internal.core.logcat.LogcatProxy;
import com.amazon.mls.config.internal.core.metrics.InternalMetrics;
import com.amazon.mls.config.internal.sushi.SushiFile;
import com.amazon.mls.config.internal.sushi.util.FileUtils;
import com.amazon.mls.config.internal.core.util.SafeStreamCloser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class is responsible for finding and loading the event ring into memory.
 */
public class FileWriterLoader {
    private static final int BUFFER_SIZE = 8192; // parse file in 8kb segments.
    private final SushiFormatter sushiFormatter;
    private final File writerDir;

    public FileWriterLoader(File transportDir) {
        writerDir = FileUtils.getChildPath(transportDir, FileWriterNameFormatter.WRITER_DIR_NAME);
        sushiFormatter = new SushiFormatter();
        LogcatProxy.log("Created Sushi FileWriteLoader with parentDir '" + transportDir.getAbsolutePath());
    }

    /**
     * Any failure, including an unwritable directory, falls back to a writer that accepts and
     * discards every event.
     */
    public FileWriter loadSushiWriter() {
        try {
            FileUtils.setupDir(writerDir);
            return new FileWriterImpl(writerDir, loadExistingFile());
        } catch (Exception e) {
            InternalMetrics.logCounter("sushi_load_writer_failed_e", 1L);
            LogcatProxy.log(LogLevel.ERROR, "Failed to load the FileWriter for " + writerDir.getAbsolutePath(), e);
        }

        return new DummyFileWriter();
    }

    /**
     * Each null result leaves the writer with no current file, so the first write creates a new
     * one. Files that fail to load are deleted so they are not picked up again.
     */
    private SushiFile loadExistingFile() {
        // Find the sushi file
        File f = findWriterFile();
        if (f == null) {
            LogcatProxy.logForAutomation("No previous Sushi file found");
            return null;
        }

        // RECOVERY: if the file name has an unexpected format, remove it.
        FileWriterNameFormatter writerFormat = FileWriterNameFormatter.fromFileName(f.getName());
        if (writerFormat == null) {
            LogcatProxy.log(LogLevel.ERROR,
                    String.format(Locale.US, "Deleting file with wrong format: %s", f.getAbsolutePath()));
            FileUtils.safelyDeleteFromDisk(f);
            return null;
        }

        SushiFile sushiFile = tryGetSushiFile(writerFormat, f);
        if (sushiFile == null) {
            // RECOVERY: if the file has unexpected contents, remove it entirely.
            LogcatProxy.log(LogLevel.ERROR,
                    String.format(Locale.US, "Unexpected file found in file writer dir. Deleting it: %s",
                            f.getAbsolutePath()));
            FileUtils.safelyDeleteFromDisk(f);
            return null;
        }

        LogcatProxy.logForAutomation("Loaded previous Sushi file '" + f.getAbsolutePath() + "'");
        return sushiFile;
    }

    /**
     * Anything but the current "v2" format is rejected, and the caller then deletes the file.
     */
    private boolean isOlderVersion(String version) {
        // if not current version we delete
        return !"v2".equals(version);
    }

    private File findWriterFile() {
        File[] files = FileUtils.listFiles(writerDir);

        // The listFiles order is unspecified, so when several files exist the one chosen is
        // arbitrary.
        if (files != null && files.length > 0) {
            if (files.length > 1) {
                InternalMetrics.logCounter("sushi_write_to_file_failed_w", files.length);
            }

            return files[0];
        }

        return null;
    }

    private SushiFile tryGetSushiFile(FileWriterNameFormatter writerFormat, File file) {
        if (isOlderVersion(writerFormat.getFileVersion())) {
            LogcatProxy.log("Tried to load file from old version " + file.getAbsolutePath());
            return null;
        }

        // The on-disk length is kept so the size limit counts content already written.
        SushiFile.Builder fileBuilder = new SushiFile.Builder()
                .withFileId(writerFormat.getFileId())
                .withDestinationRegion(writerFormat.getRegion())
                .withSupportFile(file)
                .withFileLength(file.length());

        String fileContent;
        try {
            fileContent = parseFile(file);
            return getSushiFileFromContent(fileBuilder, fileContent);
        } catch (IOException | JSONException | IllegalArgumentException | SecurityException e) {
            LogcatProxy.log(String.format("Failed loading existing file %s", file.getAbsolutePath()), e);
            return null;
        }
    }

    /**
     * Loads file contents into string if file is less than max allowed size
     *
     * @param file The file whose contents we are parsing
     * @return String containing all file contents
     * @throws IOException              if we cannot access file
     * @throws IllegalArgumentException if file is too large / does not exist
     */
    private String parseFile(File file) throws IOException, IllegalArgumentException {
        long fileSizeBytes = file.length();
        // File.length is 0 for a missing file as well as an empty one. The upper bound keeps at
        // most 1 MiB in memory.
        if (fileSizeBytes == 0) {
            throw new IllegalArgumentException(String.format("File doesn't exist or it is empty! Path = %s", file.getAbsolutePath()));
        } else if (fileSizeBytes > sushiFormatter.getMaxFileSizeBytes()) {
            throw new IllegalArgumentException(String.format("File size too large. Expected at most %d but found %d!",
                    sushiFormatter.getMaxFileSizeBytes(), fileSizeBytes));
        }

        InputStream inputStream = new FileInputStream(file);

        ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];

        try {
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                fileContent.write(buffer, 0, bytesRead);
            }
        } finally {
            SafeStreamCloser.close(inputStream);
        }
        // Decoded once, so a character split between two reads stays whole.
        return fileContent.toString(SushiFormatter.CHARSET.toString());
    }

    /**
     * Attempts to load events from a file
     *
     * @param sushiFileBuilder {@link SushiFile.Builder} instance that will construct the {@link SushiFile} instance
     * @param fileContent      String that contains file data
     * @return Constructed {@link SushiFile} instance populated with events
     * @throws JSONException if cannot parse JSON data found in file
     */
    private SushiFile getSushiFileFromContent(SushiFile.Builder sushiFileBuilder, String fileContent) throws JSONException {
        boolean fileIsOpen = false;
        String content = fileContent;
        // In case we lost the suffix write, add it to parse data
        if (fileContent.startsWith(sushiFormatter.getFilePrefix()) && !fileContent.endsWith(sushiFormatter.getFileSuffix())) {
            fileIsOpen = true;
            content += sushiFormatter.getFileSuffix();
        }

        JSONArray sushiRecords = sushiFormatter.parseSushiEntries(content);

        return sushiFileBuilder
                .withEventCount(sushiRecords.length())
                .withIsOpen(fileIsOpen)
                .build();
    }
}
