package com.priralio.tsmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the TSM version server (not to be had here): serves /tsm/common/version on
 * 127.0.0.1 with the latest agent version it is given. It answers result code "0000" with that
 * version, or "9001" (with an empty version) while it has none for the agent that asks. Given a
 * TLS context it serves https, as the production and verification servers do.
 */
public class VersionCheckServer {
    private final HttpServer server;
    private volatile String latestVersion;

    public VersionCheckServer() throws IOException {
        this(null);
    }

    public VersionCheckServer(SSLContext tls) throws IOException {
        if (tls == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } else {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        server.createContext("/tsm/common/version", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setLatestVersion(String version) {
        latestVersion = version;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String version = latestVersion;
        JSONObject reply = new JSONObject();
        try {
            JSONObject header = new JSONObject();
            JSONObject body = new JSONObject();
            if (version != null && query != null && query.contains("tsm_agent=")) {
                header.put("result_code", "0000");
                body.put("agent_version", version);
            } else {
                header.put("result_code", "9001");
                body.put("agent_version", "");
            }
            reply.put("header", header).put("body", body);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
