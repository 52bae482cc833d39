/*
 * Runs JSONUploader against a plain HTTP server on a free local port, to check how HTTP codes and
 * transport failures become a return value or an exception. The volatile answer field sets the
 * server's reply code for each call. The uploader's connection factory rewrites each endpoint URL
 * to the local server, keeping only its path. FileUploader is checked separately on a missing
 * file.
 */
package com.amazon.mls.config.internal.core.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazon.mls.config.internal.core.exceptions.ClientSideException;
import com.amazon.mls.config.internal.core.exceptions.ServerSideException;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class UploaderTest {
    private HttpServer server;
    /**
     * Volatile because the server handler reads it on the server's own thread while the test
     * thread sets it.
     */
    private volatile int answer;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // A length of -1 sends no response body, so only the status code reaches the uploader.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void httpCodesMapToAResultOrAnException() throws Exception {
        JSONUploader uploader = uploaderToLocalServer();
        answer = 200;
        assertTrue(uploader.uploadString("{}", SushiEndpoint.NA));
        // Only 200 counts as success: 204, 429 and 500 each raise ServerSideException, while 400
        // raises ClientSideException.
        for (int code : new int[] {204, 429, 500}) {
            answer = code;
            assertThrows(ServerSideException.class, () -> uploader.uploadString("{}", SushiEndpoint.NA));
        }
        answer = 400;
        assertThrows(ClientSideException.class, () -> uploader.uploadString("{}", SushiEndpoint.NA));
    }

    @Test
    public void aTransportFailureReturnsFalse() throws Exception {
        JSONUploader uploader = uploaderToLocalServer();
        // Stopping the server before the call makes the connection fail, which the uploader
        // reports as false rather than as an exception.
        server.stop(0);
        assertFalse(uploader.uploadString("{}", SushiEndpoint.NA));
    }

    @Test
    public void aMissingFileIsRejected() {
        assertThrows(ClientSideException.class,
                () -> new FileUploader("group").uploadFile(new File("missing.gz"), SushiEndpoint.NA));
    }

    private JSONUploader uploaderToLocalServer() {
        final int port = server.getAddress().getPort();
        return new JSONUploader("group", new UploadConnection.Factory() {
            @Override
            public UploadConnection createWithFixedLength(URL url, long length) throws IOException {
                return super.createWithFixedLength(new URL("http", "127.0.0.1", port, url.getFile()), length);
            }
        });
    }
}
