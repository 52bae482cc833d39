/*
 * Uploads a local file's bytes to a Sushi endpoint by opening the file as a stream and handing
 * that stream, with the file's length, to an InputStreamUploader bound to one source group. A
 * missing file becomes a ClientSideException. Rejection exceptions raised by the uploader pass
 * through unchanged, while network failures come back as a false result.
 */
package com.amazon.mls.config.internal.core.network;

import com.amazon.mls.config.internal.core.exceptions.ClientSideException;
import com.amazon.mls.config.internal.core.exceptions.ServerSideException;
import com.amazon.mls.config.internal.core.logcat.LogcatProxy;
import com.amazon.mls.config.internal.core.util.SafeStreamCloser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;

public class FileUploader {

    private final InputStreamUploader inputStreamUploader;

    public FileUploader(final String sourceGroup) {
        this.inputStreamUploader = new InputStreamUploader(sourceGroup);
        LogcatProxy.log("Created Sushi FileUploader with source group '" + sourceGroup + "'");
    }

    /**
     * Takes a caller-supplied connection factory in place of the default one, and unlike the
     * public constructor it logs nothing.
     */
    FileUploader(final String sourceGroup, UploadConnection.Factory uploadConnectionFactory) {
        this.inputStreamUploader = new InputStreamUploader(sourceGroup, uploadConnectionFactory);
    }

    public boolean uploadFile(final File file, final SushiEndpoint sushiEndpoint) throws ClientSideException, ServerSideException {
        LogcatProxy.log("Uploading sushi file '" + file.getAbsolutePath() + "'...");

        if (!file.exists()) {
            LogcatProxy.log("Sushi file '" + file.getAbsolutePath() + "' does not exist.");
            throw new ClientSideException(String.format(Locale.US, "The file doesn't exist! Path: %s", file.getAbsolutePath()));
        }

        InputStream is = null;

        try {
            is = new FileInputStream(file);
            final boolean uploadSuccessful = inputStreamUploader.upload(is, file.length(), sushiEndpoint);
            if (uploadSuccessful) {
                LogcatProxy.log("Upload of Sushi file '" + file.getAbsolutePath() + "' successful.");
            } else  {
                LogcatProxy.log("Upload of Sushi file '" + file.getAbsolutePath() + "' failed.");
            }
            return uploadSuccessful;
        } catch (FileNotFoundException e) {
            // Reached when the file vanishes after the existence check or cannot be opened, and
            // reported the same way as a missing file.
            LogcatProxy.log("Sushi file '" + file.getAbsolutePath() + "' not found.", e);
            throw new ClientSideException(String.format(Locale.US, "The file doesn't exist! Path: %s", file.getAbsolutePath()));
        } finally {
            // Runs on every exit path, including the exceptions rethrown above, so the file handle
            // does not outlive the call.
            SafeStreamCloser.close(is);
        }
    }
}
