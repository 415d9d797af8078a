package com.telsarix.servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the TDS integrity server (not to be had here): /tds/auth?value=AUTH on 127.0.0.1
 * answers the verdict code registered for that auth value, and "-2011" (unknown) for any other.
 */
public class TdsServer {
    private final HttpServer server;
    private final Map<String, String> verdicts = new ConcurrentHashMap<>();

    public TdsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tds/auth", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String auth = query != null && query.startsWith("value=")
                    ? URLDecoder.decode(query.substring(6), "UTF-8") : "";
            String code = verdicts.get(auth);
            byte[] bytes = (code == null ? "-2011" : code).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setVerdict(String auth, String code) {
        verdicts.put(auth, code);
    }

    public void stop() {
        server.stop(0);
    }
}
