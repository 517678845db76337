/*
 * Runs one HTTP server for the whole JVM on localhost:8765 and answers from an in-memory map of
 * path to content type and bytes. start() clears the map on every call but creates the server only
 * once. serve and remove may change the map while the server runs; it is a concurrent map because
 * requests are handled on the server's own thread.
 */
package com.Beldaria.AllSongs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The remote side of the tracks (http://localhost:8765/...): serves what a test puts under a path. */
public final class TestServer {
    public static final String BASE = "http://localhost:8765";
    /**
     * Each value holds the content type and then the body bytes.
     */
    private static final Map<String, Object[]> files = new ConcurrentHashMap<>();
    private static HttpServer server;

    private TestServer() {
    }

    /** Starts the server once for the whole run and forgets what an earlier test served. */
    public static synchronized void start() throws IOException {
        files.clear();
        if (server != null) {
            return;
        }
        // A backlog of 0 lets the system choose the default.
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            // Only the path is looked up, so a query string does not change which file is
            // returned.
            Object[] file = files.get(exchange.getRequestURI().getPath());
            if (file == null) {
                // -1 sends a 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = (byte[]) file[1];
                exchange.getResponseHeaders().set("Content-Type", (String) file[0]);
                // The exact length is sent, so the body is written with a fixed length instead of
                // chunked.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public static void serve(String path, String contentType, byte[] body) {
        files.put(path, new Object[] {contentType, body});
    }

    public static void serve(String path, String contentType, String body) {
        serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void remove(String path) {
        files.remove(path);
    }
}
