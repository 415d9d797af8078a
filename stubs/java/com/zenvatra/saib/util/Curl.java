package com.zenvatra.saib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the libcurl JNI binding (libcurl can't be had here). Each handle keeps its options
 * as libcurl does; curl_easy_perform does the transfer with java.net.HttpURLConnection, follows
 * redirects itself so that every response's raw header lines reach the header callback, hands the
 * final body to the write callback, and answers curl's result codes and getinfo values for the
 * option and info numbers the SDK uses.
 */
public class Curl {
    private static final int OPT_URL = 10002;
    private static final int OPT_FOLLOWLOCATION = 52;
    private static final int OPT_HTTPHEADER = 10023;
    private static final int OPT_WRITEFUNCTION = 20011;
    private static final int OPT_HEADERFUNCTION = 20079;
    private static final int OPT_TIMEOUT_MS = 156;
    private static final int OPT_POST = 47;
    private static final int OPT_POSTFIELDS = 10015;

    private static final int INFO_CONTENT_TYPE = 0x100000 + 18;
    private static final int INFO_RESPONSE_CODE = 0x200000 + 2;
    private static final int INFO_TOTAL_TIME = 0x300000 + 3;
    private static final int INFO_NAMELOOKUP_TIME = 0x300000 + 4;
    private static final int INFO_CONNECT_TIME = 0x300000 + 5;
    private static final int INFO_STARTTRANSFER_TIME = 0x300000 + 17;
    private static final int INFO_REDIRECT_TIME = 0x300000 + 19;
    private static final int INFO_COOKIELIST = 0x400000 + 28;

    private static final int CURLE_OK = 0;
    private static final int CURLE_URL_MALFORMAT = 3;
    private static final int CURLE_COULDNT_RESOLVE_HOST = 6;
    private static final int CURLE_COULDNT_CONNECT = 7;
    private static final int CURLE_WRITE_ERROR = 23;
    private static final int CURLE_OPERATION_TIMEDOUT = 28;
    private static final int CURLE_TOO_MANY_REDIRECTS = 47;
    private static final int CURLE_RECV_ERROR = 56;
    private static final int MAX_REDIRECTS = 50;

    static {
        // libcurl sends every header line the caller gives; the JDK drops Origin, Host and the like unless allowed.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Handle> HANDLES = new HashMap<>();
    private static final Map<Long, List<String>> SLISTS = new HashMap<>();

    private static class Handle {
        final Map<Integer, Object> options = new HashMap<>();
        final Map<Integer, String> info = new HashMap<>();
        final List<String> cookies = new ArrayList<>();
    }

    public static synchronized long curl_easy_init() {
        long id = NEXT.getAndIncrement();
        HANDLES.put(id, new Handle());
        return id;
    }

    public static synchronized void curl_easy_cleanup(long handle) {
        HANDLES.remove(handle);
    }

    /**
     * Every option is stored, but curl_easy_perform reads only the URL, follow, header list, write
     * and header callbacks, timeout, post and post fields, so others such as CURLOPT_MAXREDIRS or
     * the SSL options have no effect here, unlike libcurl, which applies them.
     */
    public static synchronized int curl_easy_setopt(long handle, int option, long value) {
        HANDLES.get(handle).options.put(option, value);
        return CURLE_OK;
    }

    public static synchronized int curl_easy_setopt(long handle, int option, byte[] value) {
        HANDLES.get(handle).options.put(option, value.clone());
        return CURLE_OK;
    }

    public static synchronized int curl_easy_setopt(long handle, int option, Object callback) {
        HANDLES.get(handle).options.put(option, callback);
        return CURLE_OK;
    }

    public static synchronized long curl_slist_append(long list, String line) {
        long id = list;
        if (id == 0) {
            id = NEXT.getAndIncrement();
            SLISTS.put(id, new ArrayList<String>());
        }
        SLISTS.get(id).add(line);
        return id;
    }

    public static synchronized void curl_slist_free_all(long list) {
        SLISTS.remove(list);
    }

    public static synchronized String curl_easy_getinfo(long handle, int info) {
        String value = HANDLES.get(handle).info.get(info);
        return value == null ? "" : value;
    }

    /**
     * Answers each Set-Cookie name=value pair this handle has received, kept across performs, with
     * no cookie engine to turn on; libcurl gives CURLINFO_COOKIELIST only from its cookie engine,
     * and as Netscape cookie-file lines.
     */
    public static synchronized Object[] curl_easy_getinfo_list(long handle, int info) {
        if (info != INFO_COOKIELIST) {
            return null;
        }
        List<byte[]> list = new ArrayList<>();
        for (String cookie : HANDLES.get(handle).cookies) {
            list.add(cookie.getBytes(StandardCharsets.ISO_8859_1));
        }
        return list.toArray();
    }

    public static int curl_easy_perform(long handle) {
        Handle h;
        List<String> headers;
        synchronized (Curl.class) {
            h = HANDLES.get(handle);
            Object list = h.options.get(OPT_HTTPHEADER);
            headers = list == null ? null : SLISTS.get((Long) list);
            headers = headers == null ? new ArrayList<String>() : new ArrayList<>(headers);
        }
        long start = System.nanoTime();
        h.info.clear();
        try {
            String url = new String((byte[]) h.options.get(OPT_URL), StandardCharsets.UTF_8);
            boolean post = longOption(h, OPT_POST) != 0;
            boolean follow = longOption(h, OPT_FOLLOWLOCATION) != 0;
            int timeout = (int) longOption(h, OPT_TIMEOUT_MS);
            long redirectNanos = 0;
            for (int redirects = 0; ; redirects++) {
                long requestStart = System.nanoTime();
                URL target = new URL(url);
                if (target.getPort() > 0xFFFF) {
                    return CURLE_URL_MALFORMAT;
                }
                resolve(target);
                h.info.put(INFO_NAMELOOKUP_TIME, seconds(System.nanoTime() - start));
                HttpURLConnection conn = (HttpURLConnection) target.openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                // A line without a colon is dropped and "Name:" is sent with an empty value,
                // unlike libcurl, where "Name;" sends an empty header and "Name:" removes a header
                // libcurl would add itself.
                for (String header : headers) {
                    int colon = header.indexOf(':');
                    if (colon > 0) {
                        conn.addRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                    }
                }
                if (post) {
                    byte[] body = (byte[]) h.options.get(OPT_POSTFIELDS);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write(body == null ? new byte[0] : body);
                    out.close();
                }
                // Taken after the request and any post body are written, so it is later than
                // libcurl's connect time.
                h.info.put(INFO_CONNECT_TIME, seconds(System.nanoTime() - start));
                int code = conn.getResponseCode();
                h.info.put(INFO_STARTTRANSFER_TIME, seconds(System.nanoTime() - start));
                h.info.put(INFO_RESPONSE_CODE, String.valueOf(code));
                String contentType = conn.getContentType();
                h.info.put(INFO_CONTENT_TYPE, contentType == null ? "" : contentType);
                if (!sendHeaders(h, conn)) {
                    return CURLE_WRITE_ERROR;
                }
                String location = conn.getHeaderField("Location");
                if (follow && code >= 300 && code < 400 && location != null) {
                    drain(conn);
                    if (redirects >= MAX_REDIRECTS) {
                        return CURLE_TOO_MANY_REDIRECTS;
                    }
                    url = new URL(new URL(url), location).toString();
                    if (code == 303 || ((code == 301 || code == 302) && post)) {
                        post = false;
                    }
                    redirectNanos += System.nanoTime() - requestStart;
                    continue;
                }
                InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                byte[] body = in == null ? new byte[0] : readAll(in);
                CurlWrite writer = (CurlWrite) h.options.get(OPT_WRITEFUNCTION);
                // The body goes to the write callback in one call, and nowhere when no callback is
                // set, whereas libcurl may call it many times in chunks and writes to stdout by
                // default.
                if (writer != null && body.length > 0 && writer.handleString(body) != body.length) {
                    return CURLE_WRITE_ERROR;
                }
                h.info.put(INFO_REDIRECT_TIME, seconds(redirectNanos));
                h.info.put(INFO_TOTAL_TIME, seconds(System.nanoTime() - start));
                return CURLE_OK;
            }
        } catch (MalformedURLException | URISyntaxException e) {
            return CURLE_URL_MALFORMAT;
        } catch (UnknownHostException e) {
            return CURLE_COULDNT_RESOLVE_HOST;
        } catch (ConnectException e) {
            return CURLE_COULDNT_CONNECT;
        } catch (SocketTimeoutException e) {
            return CURLE_OPERATION_TIMEDOUT;
        } catch (IOException e) {
            return CURLE_RECV_ERROR;
        }
    }

    /** Resolves the name the connection goes to (the proxy's, when one is set), as libcurl does before connecting. */
    private static void resolve(URL url) throws IOException, URISyntaxException {
        SocketAddress proxy = ProxySelector.getDefault().select(url.toURI()).get(0).address();
        InetAddress.getAllByName(proxy instanceof InetSocketAddress ? ((InetSocketAddress) proxy).getHostString() : url.getHost());
    }

    /** The status line and each header line, as libcurl hands them to the header callback. */
    private static boolean sendHeaders(Handle h, HttpURLConnection conn) {
        CurlRead reader = (CurlRead) h.options.get(OPT_HEADERFUNCTION);
        List<String> lines = new ArrayList<>();
        lines.add(conn.getHeaderField(0));
        for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {
            String name = conn.getHeaderFieldKey(i);
            String value = conn.getHeaderField(i);
            lines.add(name + ": " + value);
            if (name.equalsIgnoreCase("Set-Cookie")) {
                h.cookies.add(value.split(";", 2)[0]);
            }
        }
        lines.add("");
        for (String line : lines) {
            byte[] bytes = (line + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
            if (reader != null && reader.handleString(bytes) != bytes.length) {
                return false;
            }
        }
        return true;
    }

    private static long longOption(Handle h, int option) {
        Object value = h.options.get(option);
        return value instanceof Long ? (Long) value : 0;
    }

    private static String seconds(long nanos) {
        return String.valueOf(nanos / 1e9);
    }

    private static void drain(HttpURLConnection conn) throws IOException {
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in != null) {
            readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
