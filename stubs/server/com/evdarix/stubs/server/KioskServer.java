// Stands in for the kiosk backend on this machine: one server on 127.0.0.1, HTTPS on 443 (self-signed certificate
// from target/server/keystore, made by scripts/server-prepare.sh) and HTTP on 80, answering by host name the JSON-RPC
// API (api.kiosk.example), the release archives (content.kiosk.example, content-cap.kiosk.example) and the static
// files (static.kiosk.example, static.publisher.example, static.cdn.example, online.kiosk.example).
// The JVM reaches it through -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore (pom.xml, test.jvm.args).
package com.evdarix.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes each request by Host and path. POSTs under /4.0/ on api.kiosk.example go to
 * KioskApi.handle. download.complete paths on content hosts go to KioskApi.download, with true
 * only for the cap host. Hits on online.kiosk.example are only recorded. Anything else is looked
 * up among KioskContent's static files, and unknown ones get 404. start builds the data and binds
 * both ports once. Every public method first forwards to the copy loaded by the system class
 * loader when this copy comes from another loader, so all sandboxes share one server and one data
 * set.
 */
public final class KioskServer {

    private static final Pattern ARCHIVE = Pattern.compile("/access/([^/]+)/download\\.complete");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final char[] PASSWORD = "changeit".toCharArray();
    /** Kept here so that the level set on it stays: PDFBox warns of every font it replaces. */
    private static final Logger PDFBOX_LOG = Logger.getLogger("org.apache.pdfbox");

    private static KioskApi api;
    private static KioskContent content;

    private KioskServer() {
    }

    /**
     * Starts the server once per JVM; later calls do nothing. A copy of this class loaded by another class loader (a
     * Robolectric sandbox) hands the call to the copy of the application class loader, which owns the ports.
     */
    public static synchronized void start() throws Exception {
        if (shared() != null) {
            shared().getMethod("start").invoke(null);
            return;
        }
        if (api != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        PDFBOX_LOG.setLevel(Level.SEVERE);
        KioskApi kioskApi = new KioskApi(new File("stubs/server/data"));
        content = new KioskContent(kioskApi);

        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        File keyStore = new File(trustStore != null ? new File(trustStore).getParentFile() : new File("target/server"), "keystore");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", KioskServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "kiosk-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        api = kioskApi;
    }

    /** Puts the accounts back as the data folder has them (purchases, rights, tickets and recorded calls are lost). */
    public static synchronized void reset() throws Exception {
        if (shared() != null) {
            shared().getMethod("reset").invoke(null);
        } else if (api != null) {
            api.reset();
        }
    }

    /** The params of every call of a JSON-RPC method ("stats.add_hits", ...) since the start or the last reset. */
    @SuppressWarnings("unchecked")
    public static synchronized List<Map<String, Object>> recorded(String method) throws Exception {
        if (shared() != null) {
            return (List<Map<String, Object>>) shared().getMethod("recorded", String.class).invoke(null, method);
        }
        return api.recorded(method);
    }

    /** The catalog the server answers from (titles, versions, issues, categories, terms), to change in place. */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Object> catalog() throws Exception {
        if (shared() != null) {
            return (Map<String, Object>) shared().getMethod("catalog").invoke(null);
        }
        return api.catalog;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Kiosk backend stand-in on 127.0.0.1:443 (HTTPS) and :80 (HTTP), data from stubs/server/data");
        Thread.currentThread().join();
    }

    private static Class<?> shared() {
        ClassLoader application = ClassLoader.getSystemClassLoader();
        if (KioskServer.class.getClassLoader() == application) {
            return null;
        }
        try {
            return Class.forName(KioskServer.class.getName(), true, application);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath();
            Matcher archive = ARCHIVE.matcher(path);
            if (host.equals("api.kiosk.example") && path.startsWith("/4.0/") && exchange.getRequestMethod().equals("POST")) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                String answer = api.handle(path.substring(5), new String(body.toByteArray(), StandardCharsets.UTF_8));
                send(exchange, "application/json; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
            } else if (host.startsWith("content") && host.endsWith(".kiosk.example") && archive.matches()) {
                send(exchange, "application/gzip", api.download(archive.group(1), host.equals("content-cap.kiosk.example")));
            } else if (host.equals("online.kiosk.example")) {
                api.record("online.hit", KioskApi.mapOf("path", path));
                send(exchange, "text/plain", new byte[0]);
            } else {
                send(exchange, path.endsWith(".json") ? "application/json" : "image/png", content.file(host + path));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** Sends data (404 when null), or the part a "Range: bytes=N-[M]" header asks for (206); HEAD gets the headers only. */
    private static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        int from = 0;
        int to = data.length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher bytes = RANGE.matcher(range == null ? "" : range.trim());
        if (bytes.matches()) {
            from = Integer.parseInt(bytes.group(1));
            to = bytes.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(bytes.group(2)));
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(to - from + 1));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, to - from + 1);
        }
    }
}
