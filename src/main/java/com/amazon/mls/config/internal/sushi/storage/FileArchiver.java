/*
 * Gzip-compresses one file into another and checks that every byte of the source was read.
 * archiveFile copies through an 8 KB buffer in writeToStream, closes the gzip stream to finish it,
 * and turns any exception or byte-count mismatch into a ClientSideException; on an exception the
 * partial output is deleted.
 */
package com.amazon.mls.config.internal.sushi.storage;

import com.amazon.mls.config.internal.core.exceptions.ClientSideException;
import com.amazon.mls.config.internal.core.logcat.LogLevel;
import com.amazon.mls.config.internal.core.logcat.LogcatProxy;
import com.amazon.mls.config.internal.core.util.SafeStreamCloser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public final class FileArchiver {
    private FileArchiver() { }

    public static void archiveFile(File inFile, File outFile) throws ClientSideException {
        long bytesInFile = 0;
        long bytesInOutFile = 0;
        Exception errorWhileArchiving = null;
        FileInputStream inputStream = null;
        GZIPOutputStream gzipOutputStream = null;
        try {
            // The expected count is the source length taken before reading; if the file changes
            // size during the copy, the comparison below fails, e.g. 10,000 expected but 10,240
            // read.
            bytesInFile = inFile.length();
            inputStream = new FileInputStream(inFile);
            gzipOutputStream = new GZIPOutputStream(new FileOutputStream(outFile));
            bytesInOutFile = writeToStream(inputStream, gzipOutputStream);
            // Closing writes the rest of the gzip data and its trailer, so its failure fails the archive.
            gzipOutputStream.close();
        } catch (Exception e) {
            errorWhileArchiving = e;
            // Only the exception path removes the output; the exception is kept and rethrown after
            // both streams are closed.
            safelyDeleteFile(outFile);
        } finally {
            SafeStreamCloser.close(inputStream);
            SafeStreamCloser.close(gzipOutputStream);
        }
        if (errorWhileArchiving != null) {
            throw new ClientSideException("File archiving failed!", errorWhileArchiving);
        } else if (bytesInOutFile != bytesInFile) {
            throw new ClientSideException(String.format(Locale.US, "Unable to write all the bytes when archiving! Expected %d but received %d", bytesInFile, bytesInOutFile));
        }
    }

    private static void safelyDeleteFile(File file) {
        try {
            boolean result = file.delete();
            LogcatProxy.log(LogLevel.WARN, "Archiving failed and tried to delete destination file with the following result: " + result);
        } catch (Exception e) {
            LogcatProxy.log(LogLevel.WARN, "Failed to delete corrupted archived file. ", e);
        }
    }

    private static long writeToStream(FileInputStream inputStream,
                                      GZIPOutputStream gzipOutputStream) throws IOException {
        long bytesWritten = 0;
        int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];
        int bytesRead = 0;
        // read returns -1 at end of file, ending the loop; each chunk is counted by how many bytes
        // the read actually filled.
        while ((bytesRead = inputStream.read(buffer)) > 0) {
            gzipOutputStream.write(buffer, 0, bytesRead);
            bytesWritten += bytesRead;
        }

        return bytesWritten;
    }
}
