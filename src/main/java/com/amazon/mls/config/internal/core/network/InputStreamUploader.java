/*
 * Sends one stream as the body of a single HTTP request to the URL a SushiEndpoint builds for this
 * uploader's source group. The upload opens a fixed-length connection through the factory, copies
 * the stream into it in 8 KiB chunks, reads the status code, and closes the connection before
 * judging that code. Malformed URLs and I/O errors are logged and turned into false, while the
 * status code maps to true, ServerSideException or ClientSideException.
 */
package com.amazon.mls.config.internal.core.network;

import com.amazon.mls.config.internal.core.exceptions.ClientSideException;
import com.amazon.mls.config.internal.core.exceptions.ServerSideException;
import com.amazon.mls.config.internal.core.logcat.LogLevel;
import com.amazon.mls.config.internal.core.logcat.LogcatProxy;
import com.amazon.mls.config.internal.core.util.SafeStreamCloser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

class InputStreamUploader {

    private static final int HTTP_TOO_MANY_REQUESTS = 429;
    private final String sourceGroup;
    private final UploadConnection.Factory uploadConnectionFactory;

    InputStreamUploader(String sourceGroup) {
        this(sourceGroup, new UploadConnection.Factory());
    }

    InputStreamUploader(String sourceGroup, UploadConnection.Factory uploadConnectionFactory) {
        this.sourceGroup = sourceGroup;
        this.uploadConnectionFactory = uploadConnectionFactory;
    }

    /**
     * Returns true only when the request completed with status 200, returns false on URL or I/O
     * failures, and lets both rejection exceptions escape, so callers must handle a boolean and
     * exceptions. The size must equal the number of bytes the stream yields, because the
     * connection runs in fixed-length mode.
     */
    public boolean upload(final InputStream is, final long sizeOfStream, final SushiEndpoint sushiEndpoint) throws ClientSideException, ServerSideException {

        boolean uploadSucceeded = true;

        try {
            uploadInputStreamToURL(is, sushiEndpoint.getURL(sourceGroup), sizeOfStream);
        } catch (MalformedURLException e) {
            LogcatProxy.log(LogLevel.ERROR, "Can't upload files because the url is malformed!", e);
            uploadSucceeded = false;
        } catch (IOException e) {
            LogcatProxy.log(LogLevel.ERROR, "Exception caught during file upload!", e);
            uploadSucceeded = false;
        }

        return uploadSucceeded;
    }

    private void uploadInputStreamToURL(InputStream is, URL url, long inputStreamSize) throws IOException, ClientSideException, ServerSideException {
        UploadConnection uploadConnection = null;
        int responseCode;
        try {
            uploadConnection = uploadConnectionFactory.createWithFixedLength(url, inputStreamSize);
            writeBuffered(is, uploadConnection.getOutputStream());
            // Reading the response code completes the request
            responseCode = uploadConnection.getResponseCode();
        } finally {
            // Closing here releases the connection even when writing or reading the status throws;
            // responseCode is only examined below when the try finished normally.
            SafeStreamCloser.close(uploadConnection);
        }
        // If response code is 5xx or 429, there is problem from the service side so throw retryable exception
        if (responseCode >= 500 || responseCode == HTTP_TOO_MANY_REQUESTS) {
            // For example, 503 and 429 are treated as retryable here, while 404 falls through to
            // the next branch.
            throw new ServerSideException(String.format(Locale.US,
                    "Request was rejected by backend service with HTTP code %d. Retry later", responseCode));
        } else if (responseCode >= 400) {
            throw new ClientSideException("The request was rejected by the backend service");
        } else if (responseCode == HttpURLConnection.HTTP_OK) {
            LogcatProxy.log(LogLevel.INFO, "Received HTTP_OK when uploading file");
        } else {
            // Any code below 400 other than 200 ends up here, such as 204 or a 3xx, and is raised
            // as a retryable server-side problem.
            LogcatProxy.log(LogLevel.ERROR, String.format(Locale.US,
                    "Unexpected message code received from the server %d", responseCode));
            throw new ServerSideException(String.format(Locale.US,
                    "Unexpected response code received from the server %d. Retry later", responseCode));
        }
    }

    private void writeBuffered(final InputStream is, final OutputStream os) throws IOException {
        final int bufferSize = 8192;
        final byte[] buffer = new byte[bufferSize];
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        int l;
        try {
            bis = new BufferedInputStream(is);
            bos = new BufferedOutputStream(os);
            while ((l = bis.read(buffer)) > 0) {
                bos.write(buffer, 0, l);
            }
            // The Close calls will also flush the streams.
        } finally {
            // The output side is closed first so its buffered bytes reach the connection before
            // the caller asks for the response code; closing the buffered input also closes the
            // caller's stream.
            SafeStreamCloser.close(bos);
            SafeStreamCloser.close(bis);
        }
    }
}
