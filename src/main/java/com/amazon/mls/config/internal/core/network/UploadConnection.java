/*
 * Wraps one HttpURLConnection configured for a fixed-length, gzip-encoded JSON body. The
 * constructor opens the connection, sets headers, timeouts and streaming mode, and then obtains
 * the output stream. Callers write the body, read the status code, and close, which shuts the
 * stream and disconnects. Instances come only from Factory, so a different factory can be supplied
 * wherever one is passed in.
 */
package com.amazon.mls.config.internal.core.network;

import com.amazon.mls.config.internal.core.util.SafeStreamCloser;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

class UploadConnection implements Closeable {
    private static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_VALUE_JSON = "application/json";
    private static final String HEADER_UPLOAD_TIMESTAMP = "X-Upload-Timestamp";
    private static final String HEADER_VALUE_GZIP = "gzip";
    private static final int CONNECTION_TIMEOUT_SEC = 60;

    private static final String TIMESTAMP_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private HttpURLConnection urlConnection;
    private OutputStream outputStream;

    private UploadConnection(URL url, long contentLength) throws IOException {
        this.urlConnection = (HttpURLConnection) url.openConnection();

        decorateConnection(urlConnection, contentLength);

        // All request settings must come before this call, because getOutputStream connects and
        // the connection then rejects further configuration.
        outputStream = urlConnection.getOutputStream();
    }

    OutputStream getOutputStream() {
        return outputStream;
    }

    int getResponseCode() throws IOException {
        return urlConnection.getResponseCode();
    }

    @Override
    public void close() {
        SafeStreamCloser.close(outputStream);
        // The fields are nulled so that a second close skips the disconnect.
        outputStream = null;
        if (urlConnection != null) {
            urlConnection.disconnect();
            urlConnection = null;
        }
    }

    private void decorateConnection(HttpURLConnection urlConnection, long contentLength) {
        urlConnection.setRequestProperty(HEADER_UPLOAD_TIMESTAMP, getUploadTimestampString());
        // Both timeouts convert 60 seconds into 60000 milliseconds.
        urlConnection.setConnectTimeout((int) TimeUnit.MILLISECONDS.convert(CONNECTION_TIMEOUT_SEC,
                TimeUnit.SECONDS));
        urlConnection.setReadTimeout((int) TimeUnit.MILLISECONDS.convert(CONNECTION_TIMEOUT_SEC,
                TimeUnit.SECONDS));
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty(HEADER_CONTENT_TYPE, HEADER_VALUE_JSON);
        urlConnection.setRequestProperty(HEADER_CONTENT_ENCODING, HEADER_VALUE_GZIP);

        // The body written later must be exactly contentLength bytes, and in this mode it is
        // streamed out without the whole body being buffered first.
        urlConnection.setFixedLengthStreamingMode((int) contentLength);
    }

    private String getUploadTimestampString() {
        // A fresh formatter on each call stamps the current time in UTC with millisecond precision
        // and a literal Z suffix.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT_STRING,
                Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(new Date());
    }

    public static class Factory {
        public UploadConnection createWithFixedLength(URL url, long length) throws IOException {
            return new UploadConnection(url, length);
        }
    }
}
