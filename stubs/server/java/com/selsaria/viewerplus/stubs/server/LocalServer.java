package com.selsaria.viewerplus.stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stands in for the publisher's servers, which cannot be reached here: the contents server
 * (catalog, panel configuration, ads, tickets, issue packages, covers), the purchases server, the
 * user management server (with the CDN codes), the GCM app server, the tracker, the popup and
 * kiosk web pages, the publisher's web pages and an RSS feed. One HTTP server on localhost serves them all from the sample
 * content in stubs/server/content, building the SQLite files and zips the app downloads.
 *
 * Run on its own (port from -Dserver.port or the first argument, default 18080):
 * mvn -q -o test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.selsaria.viewerplus.stubs.server.LocalServer
 */
public class LocalServer {

    public static final int DEFAULT_PORT = 18080;

    private static HttpServer mServer;
    private static File mWorkDir;
    private static ContentStore mContent;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("server.port", DEFAULT_PORT);
        System.out.println("Local server on " + start(port) + " (content: " + contentDir() + ")");
    }

    /**
     * Builds the packages from the content folder and starts listening on localhost. Returns the
     * base URL; a second call while running returns the running server's URL.
     */
    public static synchronized String start(int port) throws IOException {
        if (mServer != null) {
            return baseUrl();
        }
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://localhost:" + server.getAddress().getPort();
        mWorkDir = Files.createTempDirectory("vp-server").toFile();
        mContent = new ContentStore(contentDir(), mWorkDir, base);
        ContentsService contents = new ContentsService(mContent);
        AccountsService accounts = new AccountsService(mContent, contents);
        SideServices side = new SideServices(mContent);
        server.createContext("/ViewerplusWS", contents::handle);
        server.createContext("/users", accounts::handleUsers);
        server.createContext("/purchases", accounts::handlePurchases);
        server.createContext("/gcm", side::handleGcm);
        server.createContext("/tracker", side::handleTracker);
        server.createContext("/KIOSK", side::handleKiosk);
        server.createContext("/ADV_AND", contents::handleTestDescriptor);
        server.createContext("/rss", side::handleStatic);
        server.createContext("/web", side::handleStatic);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        mServer = server;
        // the end of the process (Ctrl-C, or a test run that leaves it running) removes the packages
        Runtime.getRuntime().addShutdownHook(new Thread(LocalServer::stop));
        return base;
    }

    public static synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
            deleteRecursive(mWorkDir);
        }
    }

    public static synchronized String baseUrl() {
        return mServer == null ? null : "http://localhost:" + mServer.getAddress().getPort();
    }

    static File contentDir() {
        return new File(System.getProperty("server.content", "stubs/server/content")).getAbsoluteFile();
    }

    // ---------------------------------------------------------------------------------------------
    // request and response helpers shared by the services
    // ---------------------------------------------------------------------------------------------

    static Map<String, String> query(HttpExchange ex) {
        return decodeForm(ex.getRequestURI().getRawQuery());
    }

    /** Form fields of a POST body (application/x-www-form-urlencoded) merged over the query. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = query(ex);
        fields.putAll(decodeForm(new String(readBody(ex), StandardCharsets.UTF_8)));
        return fields;
    }

    static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> decodeForm(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Path segments after the context path, URL-decoded; a trailing slash adds no segment. */
    static String[] segments(HttpExchange ex) {
        String path = ex.getRequestURI().getRawPath().substring(ex.getHttpContext().getPath().length());
        String[] raw = path.replaceAll("^/+", "").split("/");
        if (raw.length == 1 && raw[0].isEmpty()) {
            return new String[0];
        }
        for (int i = 0; i < raw.length; i++) {
            raw[i] = URLDecoder.decode(raw[i], StandardCharsets.UTF_8);
        }
        return raw;
    }

    static boolean isHead(HttpExchange ex) {
        return "HEAD".equals(ex.getRequestMethod());
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        if (isHead(ex)) {
            // a HEAD answer carries the length of the body a GET would get
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        }
        else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void sendJson(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json; charset=utf-8", new Gson().toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    static void sendFile(HttpExchange ex, String contentType, File file) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        if (isHead(ex)) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            ex.sendResponseHeaders(200, -1);
        }
        else {
            ex.sendResponseHeaders(200, file.length());
            try (OutputStream out = ex.getResponseBody(); InputStream in = new FileInputStream(file)) {
                in.transferTo(out);
            }
        }
        ex.close();
    }

    /** 404 without a body, so that its HEAD adds nothing to the size of an issue download. */
    static void notFound(HttpExchange ex) throws IOException {
        sendText(ex, 404, "");
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".xml")) return "application/rss+xml; charset=utf-8";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    static void deleteRecursive(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteRecursive(c);
            }
        }
        f.delete();
    }
}
