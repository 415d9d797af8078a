package com.nortevia.xecurecertshare.relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the certificate-sharing relay (a server not to be had here), on 127.0.0.1:
 * POST /xcs/code issues a random 12-character code; POST /xcs/upload?code= takes the PC's
 * package under an issued code; GET /xcs/download?code= hands an uploaded package out once.
 * Unknown codes and missing uploads answer 404.
 */
public class CertShareRelay {
    private static final String CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final byte[] NO_UPLOAD = new byte[0];

    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final HttpServer server;

    public CertShareRelay() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/xcs/code", exchange -> {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                code.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));
            }
            uploads.put(code.toString(), NO_UPLOAD);
            reply(exchange, 200, code.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/xcs/upload", exchange -> {
            String code = code(exchange);
            byte[] body = readAll(exchange.getRequestBody());
            if (code != null && uploads.replace(code, body) != null) {
                reply(exchange, 200, new byte[0]);
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
        server.createContext("/xcs/download", exchange -> {
            String code = code(exchange);
            byte[] body = code == null ? null : uploads.get(code);
            if (body == null || body == NO_UPLOAD) {
                reply(exchange, 404, new byte[0]);
            } else {
                uploads.remove(code);
                reply(exchange, 200, body);
            }
        });
        server.start();
    }

    /** The relay's address, for EnvironmentConfig.mCertShareAddr. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String code(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        return query != null && query.startsWith("code=") ? query.substring(5) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        readAll(exchange.getRequestBody());
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
