package events;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the regional events service that SushiEndpoint names. It takes POSTs under
 * /1/events/ on 127.0.0.1:443 over HTTPS, un-gzips the body, answers 400 unless the body is JSON of
 * the form {"events":[...]} and 200 otherwise, and keeps and prints what it took. The JVM settings
 * in pom.xml point the events-XX.example names at it (stubs/hosts) and make it trust the keystore
 * that it serves.
 */
public final class EventsService {
    private static final String EVENTS_PREFIX = "/1/events/";
    private static EventsService instance;

    /** One request the service took. */
    public static final class Received {
        public final String host;
        public final String sourceGroup;
        public final String body;

        Received(String host, String sourceGroup, String body) {
            this.host = host;
            this.sourceGroup = sourceGroup;
            this.body = body;
        }

        @Override
        public String toString() {
            return host + " " + sourceGroup + " " + body;
        }
    }

    private final List<Received> received = new ArrayList<>();

    private EventsService() { }

    /** Starts the service once per JVM, on the keystore the JVM trusts. */
    public static synchronized EventsService start() throws Exception {
        if (instance == null) {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            EventsService service = new EventsService();
            server.createContext(EVENTS_PREFIX, service::handle);
            server.start();
            instance = service;
        }
        return instance;
    }

    /** What the service took so far, oldest first. */
    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    public synchronized void clear() {
        received.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        int status;
        try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            new JSONObject(body).getJSONArray("events");
            status = "POST".equals(exchange.getRequestMethod()) ? 200 : 400;
        } catch (IOException | JSONException e) {
            body = null;
            status = 400;
        }
        if (status == 200) {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String sourceGroup = exchange.getRequestURI().getPath().substring(EVENTS_PREFIX.length());
            Received taken = new Received(host, sourceGroup, body);
            synchronized (this) {
                received.add(taken);
            }
            System.out.println("events service took: " + taken);
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
