/*
 * Serialises JSON to UTF-8 text, gzip-compresses it in memory and uploads the compressed bytes
 * through an InputStreamUploader for one source group. The declared content length is the
 * compressed size, which matches the gzip Content-Encoding the connection sets. Encoding or
 * compression failures yield false rather than an exception.
 */
package com.amazon.mls.config.internal.core.network;

import com.amazon.mls.config.internal.core.exceptions.ClientSideException;
import com.amazon.mls.config.internal.core.exceptions.ServerSideException;
import com.amazon.mls.config.internal.core.util.SafeStreamCloser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class JSONUploader {

    final InputStreamUploader inputStreamUploader;

    public JSONUploader(final String sourceGroup) {
        this.inputStreamUploader = new InputStreamUploader(sourceGroup);
    }

    JSONUploader(final String sourceGroup, UploadConnection.Factory uploadConnectionFactory) {
        this.inputStreamUploader = new InputStreamUploader(sourceGroup, uploadConnectionFactory);
    }

    /**
     * Upload a JSONObject.
     *
     * @param json JSONObject to upload
     * @param sushiEndpoint Sushi endpoint to upload to
     * @return Whether the upload was successful.
     */
    public boolean uploadJSON(final JSONObject json, final SushiEndpoint sushiEndpoint)
            throws ServerSideException, ClientSideException {
        final String jsonString = json.toString();
        return uploadString(jsonString, sushiEndpoint);
    }

    /**
     * Upload a JSON string.
     *
     * @param jsonString JSON string to upload
     * @param sushiEndpoint Sushi endpoint to upload to
     * @return Whether the upload was successful.
     */
    public boolean uploadString(final String jsonString, final SushiEndpoint sushiEndpoint)
            throws ServerSideException, ClientSideException {
        InputStream is = null;
        boolean ret;
        try {
            byte[] jsonBytes = jsonString.getBytes("UTF-8");

            // The length passed on must be taken after compression, since the connection streams
            // exactly that many bytes. For example, a string whose UTF-8 form is 100 bytes and
            // gzips to 60 bytes is sent with length 60.
            jsonBytes = compressGZIP(jsonBytes);
            is = new ByteArrayInputStream(jsonBytes);
            ret = inputStreamUploader.upload(is, jsonBytes.length, sushiEndpoint);
        } catch (IOException e) {
            // Only covers getBytes and compressGZIP, because upload already turns its own I/O
            // errors into false.
            ret = false;
        } finally {
            SafeStreamCloser.close(is);
        }

        return ret;
    }

    private byte[] compressGZIP(byte []uncompressed) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(out);
        gzipOutputStream.write(uncompressed);
        // Closing the gzip stream writes its trailer, so the bytes can only be read from out after
        // this call.
        gzipOutputStream.close();

        return out.toByteArray();
    }
}
