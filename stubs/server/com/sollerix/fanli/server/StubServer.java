// Stand-in for the app's backend (contract: ../shared/API.md); this file is its HTTP plumbing,
// on the JDK's own com.sun.net.httpserver. State and endpoints live in Backend.
package com.sollerix.fanli.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Start with {@link #start(int)} (0 = a free port); the app points at it through -Dfanli.api.host=baseUrl(). */
public class StubServer {
    public static final String SEED = "stubs/server/seed.json";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Backend backend;

    private StubServer(HttpServer http, Backend backend) {
        this.http = http;
        this.backend = backend;
    }

    public static StubServer start(int port) throws IOException {
        return start(port, SEED);
    }

    public static StubServer start(int port, String seedPath) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Backend backend = new Backend(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        StubServer server = new StubServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), backend);
        backend.base = server.baseUrl();
        server.http.createContext("/", server::handle);
        server.http.setExecutor(server.pool);
        server.http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last code the SMS log shows for this phone (any purpose), or null. */
    public String lastSmsCode(String phone) {
        return backend.lastSmsCode(phone);
    }

    /** Whether a device posted this push token to /api/push/android. */
    public boolean knowsPushToken(String token) {
        synchronized (backend) {
            return backend.pushTokens.contains(token);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : SEED);
        System.out.println("[stand-in] backend listening at " + server.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8), params);
            }
            Backend.Reply reply = backend.handle(ex.getRequestMethod(), ex.getRequestURI().getPath(), params,
                    ex.getRequestHeaders().getFirst("token"), body);
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
