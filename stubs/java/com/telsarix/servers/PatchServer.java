package com.telsarix.servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the anti-malware patch server (not to be had here): serves /mobile/BldInfo.ini on
 * 127.0.0.1 with the text it is given, after the delay it is given; 404 while it has none.
 */
public class PatchServer {
    private final HttpServer server;
    private volatile String bldInfo;
    private volatile long delayMs;

    public PatchServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/mobile/BldInfo.ini", exchange -> {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String text = bldInfo;
            if (text == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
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

    public void setBldInfo(String text) {
        bldInfo = text;
    }

    public void setDelay(long millis) {
        delayMs = millis;
    }

    public void stop() {
        server.stop(0);
    }
}
