/*
 * Runs ScafCurl and CookieUrlOpener against a local HttpServer whose handlers echo back what each
 * request carried, so the assertions show which headers, bodies, charsets and cookies reached the
 * server. Handlers are registered before the server starts on a free loopback port, and base holds
 * that address for building URLs. The ScafCurl tests cover header strings split on '@', response
 * decoding, redirects, binary bodies and failure codes. The CookieUrlOpener test covers which
 * cookies it stores and sends for each host.
 */
package com.zenvatra.saib.core.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class CurlNetworkTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Replies in EUC-KR, so a correct result shows that the client decoded by the response
        // charset rather than by its utf-8 argument.
        server.createContext("/page", ex -> reply(ex, 200, "text/html; charset=EUC-KR",
                ("안녕 " + ex.getRequestHeaders().getFirst("X-Test")).getBytes("EUC-KR")));
        // Echoes method, Content-Type and body in one string.
        server.createContext("/post", ex -> reply(ex, 200, "text/plain; charset=UTF-8",
                (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
                        + new String(readAll(ex.getRequestBody()), "UTF-8")).getBytes("UTF-8")));
        // A 302 that also sets a cookie, to show whether the cookie is carried to the Location
        // target.
        server.createContext("/redirect", ex -> {
            ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            ex.getResponseHeaders().add("Location", "/final");
            reply(ex, 302, "text/plain", new byte[0]);
        });
        server.createContext("/final", ex -> reply(ex, 200, "text/plain; charset=UTF-8",
                ("final cookie=" + ex.getRequestHeaders().getFirst("Cookie")).getBytes("UTF-8")));
        server.createContext("/headers", ex -> reply(ex, 200, "text/plain; charset=UTF-8",
                ("cookies=" + ex.getRequestHeaders().get("Cookie") + " origin="
                        + ex.getRequestHeaders().getFirst("Origin")).getBytes("UTF-8")));
        server.createContext("/more", ex -> {
            ex.getResponseHeaders().add("Set-Cookie", "id=xyz; Path=/");
            // The second cookie's value contains the server's own port, so the expected Cookie
            // header below is built with the same port.
            ex.getResponseHeaders().add("Set-Cookie", "next=localhost:" + server.getAddress().getPort());
            reply(ex, 200, "text/plain", new byte[0]);
        });
        server.createContext("/image", ex -> reply(ex, 200, "image/png", new byte[]{1, 2, (byte) 0xfe}));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        // Drains the request body before replying, so posted data is consumed.
        readAll(ex.getRequestBody());
        ex.getResponseHeaders().add("Content-Type", type);
        // For HttpExchange, -1 means no response body, while 0 would mean a body of unknown
        // length, so empty replies use -1.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reads until the end of the stream, when read returns -1.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    @Test
    public void scafCurlGetAndPostCarryHeadersAndCharset() throws Exception {
        ScafCurl curl = ScafCurl.newHttpClient("test");
        // Several headers go in one string, separated by '@'; the EUC-KR body comes back correctly
        // decoded even though utf-8 was passed.
        assertEquals("안녕 one", curl.get(base + "/page", null, "utf-8", "X-Test: one@Accept: text/html"));
        // The response code and content type of the last request are returned as strings.
        assertEquals("200", curl.get_response_code());
        assertEquals("text/html; charset=EUC-KR", curl.get_content_type());

        // the same client: the post's charset is the caller's, a GET after it is a GET, "KWIC_KWIC" is sent as '@'
        assertEquals("POST text/plain; charset=utf-8 a=1&b=가", curl.post(base + "/post", "a=1&b=가", "utf-8", ""));
        assertEquals("GET text/plain; charset=utf-8 ", curl.get(base + "/post", null, "utf-8", ""));
        assertEquals("안녕 me@bank", curl.get(base + "/page", null, "utf-8", "X-Test: meKWIC_KWICbank"));
        curl.close();

        // A new client with its own Content-Type header: the caller's type replaces text/plain,
        // and "; charset=utf-8" is still appended.
        curl = ScafCurl.newHttpClient("test");
        assertEquals("POST application/x-www-form-urlencoded; charset=utf-8 a=1&b=가",
                curl.post(base + "/post", "a=1&b=가", "utf-8", "Content-Type: application/x-www-form-urlencoded"));
        curl.close();
    }

    @Test
    public void scafCurlFollowsRedirectsUnlessToldNot() throws Exception {
        ScafCurl curl = ScafCurl.newHttpClient("test");
        // getH returns the body and the raw response headers; the redirect is followed, but the
        // cookie set by the 302 is not sent to /final.
        String[] bodyAndHeaders = curl.getH(base + "/redirect", null, "utf-8", "X-Test: a");
        assertEquals("final cookie=null", bodyAndHeaders[0]);
        // The header text holds both the 302 and the 200 status lines.
        assertTrue(bodyAndHeaders[1].contains(" 302 "));
        assertTrue(bodyAndHeaders[1].toUpperCase().contains("SET-COOKIE: SID=ABC; PATH=/"));
        assertTrue(bodyAndHeaders[1].contains(" 200 "));

        // on the same client, a later "REDIRECT: NO" is heard
        bodyAndHeaders = curl.getH(base + "/redirect", null, "utf-8", "REDIRECT: NO");
        // With the redirect not followed, the 302's empty body is returned and its code is kept.
        assertEquals("", bodyAndHeaders[0]);
        assertEquals("302", curl.get_response_code());
        curl.close();
    }

    @Test
    public void scafCurlFetchesImageBytesAndReportsFailedTransfers() throws Exception {
        ScafCurl curl = ScafCurl.newHttpClient("test");
        // getImage returns the raw bytes, and getHex returns them as lowercase hex, two digits per
        // byte.
        assertArrayEquals(new byte[]{1, 2, (byte) 0xfe}, curl.getImage(base + "/image", null, "utf-8", ""));
        assertEquals("0102fe", curl.getHex(base + "/image", null, "utf-8", ""));
        curl.close();

        int closedPort;
        // Binding and then closing a socket gives a port with nothing listening, so the connection
        // is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        curl = ScafCurl.newHttpClient("test");
        try {
            curl.get("http://127.0.0.1:" + closedPort + "/", null, "utf-8", "");
            fail("a refused connection must fail");
        } catch (RuntimeException e) {
            // Failures throw RuntimeException with a numeric code, here 7 for the refused
            // connection.
            assertEquals("CURL ErrCode: 7", e.getMessage());
        }
        try {
            curl.get("http://127.0.0.1:70000/", null, "utf-8", "");
            fail("a port out of range must fail");
        } catch (RuntimeException e) {
            // Port 70000 is beyond 65535 and gives code 3.
            assertEquals("CURL ErrCode: 3", e.getMessage());
        }
        curl.close();
    }

    @Test
    public void cookieUrlOpenerKeepsCookiesPerHost() throws Exception {
        CookieUrlOpener opener = new CookieUrlOpener();
        UrlResult first = opener.openGet(base + "/redirect", "", "utf-8", "");
        // The charset is reported in upper case, as the server sent it, even though utf-8 was
        // passed.
        assertTrue(first.success);
        assertEquals("UTF-8", first.charset);

        UrlResult again = opener.openGet(base + "/final", "", "utf-8", "");
        // Unlike ScafCurl, the opener kept the cookie from the 302 and sends it as "name=value;",
        // with the Path attribute dropped.
        assertEquals("final cookie=sid=abc;", new String(again.data, again.charset));

        UrlResult headers = opener.openGet(base + "/headers", "", "utf-8", "Cookie: device=tab7@Origin: https://bank.example");
        // A Cookie header given by the caller is sent as a separate header line next to the stored
        // cookies, and Origin is passed through.
        assertEquals("cookies=[device=tab7, sid=abc;] origin=https://bank.example", new String(headers.data, headers.charset));

        // bare name=value cookies; a name inside another cookie replaces nothing; a host named in a value gets nothing
        assertTrue(opener.openGet(base + "/more", "", "utf-8", "").success);
        again = opener.openGet(base + "/final", "", "utf-8", "");
        // The new cookies are appended after sid in the order received, each ending in ';'.
        assertEquals("final cookie=sid=abc;id=xyz;next=localhost:" + server.getAddress().getPort() + ";",
                new String(again.data, again.charset));

        String otherHost = base.replace("127.0.0.1", "localhost");
        // localhost is a different host name for the same server, so no stored cookie is sent, on
        // POST as on GET.
        UrlResult other = opener.openPost(otherHost + "/final", "x=1", "utf-8", "", null);
        assertEquals("final cookie=null", new String(other.data, other.charset));

        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // A refused connection returns a result with success false rather than throwing.
        assertFalse(opener.openGet("http://127.0.0.1:" + closedPort + "/", "", "utf-8", "").success);
    }
}
