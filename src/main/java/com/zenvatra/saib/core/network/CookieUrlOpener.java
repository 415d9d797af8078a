/*
 * Sends HTTP GET and POST requests while keeping a small cookie jar in memory across calls. Before
 * each request, getCookieHeader picks the stored cookies whose URL host matches the target host
 * and adds them as a "Cookie:" header. After the response arrives, storeCookies saves every
 * Set-Cookie line under the request URL, and parseCharset works out the response charset. The
 * cookie list and the charset field are shared by every call on one instance, with no
 * synchronization. A failed request is reported through a false UrlResult instead of an exception.
 */
package com.zenvatra.saib.core.network;

import com.zenvatra.saib.api.AIBScrapping;
import com.zenvatra.saib.core.log.AibLogger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class CookieUrlOpener {
    private ArrayList<String> cookies = new ArrayList<>();
    /**
     * Always holds the result of the most recent parseCharset call, so it is overwritten after
     * every request.
     */
    public String charset = "UTF-8";

    private String getCookieHeader(String url) {
        String host = url.split("\\/\\/")[1].split("\\/")[0];
        String header = "";
        for (int i = 0; i < this.cookies.size(); i++) {
            String cookie = this.cookies.get(i);
            // Uses the last "@url=", so an '@' inside the cookie's attributes does not break the
            // split.
            String cookieUrl = cookie.substring(cookie.lastIndexOf("@url=") + 5);
            if (cookieUrl.split("\\/\\/")[1].split("\\/")[0].equalsIgnoreCase(host)) {
                // Only the "name=value" part before the first '@' is sent. Two matching cookies
                // give "a=1;b=2;", and no match gives an empty string.
                header = header + cookie.split("@")[0] + ";";
            }
        }
        return header;
    }

    private void storeCookies(String headers, String url) {
        String[] lines = headers.split("\n");
        for (int i = 0; i < lines.length; i++) {
            // The limit of 2 keeps colons inside the cookie value, as in an Expires time, in the
            // second part.
            String[] header = lines[i].split(":", 2);
            if (header[0].toUpperCase().indexOf("SET-COOKIE") >= 0) {
                boolean differentFound = true;
                String[] cookieAndAttributes = header[1].trim().split(";", 2);
                String[] nameAndValue = cookieAndAttributes[0].split("=", 2);
                String name = nameAndValue[0];
                // Assumes the cookie text contains '='. A bare "Set-Cookie: flag" makes the index
                // 1 lookup throw.
                String value = nameAndValue[1];
                String entry = nameAndValue[0] + "=" + nameAndValue[1] + "@" + (cookieAndAttributes.length > 1 ? cookieAndAttributes[1] : "") + "@url=" + url;
                int index = 0;
                boolean identicalFound = false;
                // Find a stored cookie of the same name whose value differs; an identical one means nothing to add.
                while (true) {
                    if (index >= this.cookies.size()) {
                        differentFound = false;
                        index = 0;
                        break;
                    }
                    if (this.cookies.get(index).startsWith(name + "=")) {
                        if (!this.cookies.get(index).startsWith(name + "=" + value + "@")) {
                            identicalFound = false;
                            break;
                        }
                        identicalFound = true;
                    }
                    index++;
                }
                // Trace: the stored "sid=1@..." and a new sid=2 stop the loop at that index with
                // differentFound still true, so the old entry is removed and the new one added. If
                // the stored value is also 2, the loop ends with differentFound false and
                // identicalFound true, so nothing changes.
                if (differentFound) {
                    this.cookies.remove(index);
                }
                if (!identicalFound) {
                    this.cookies.add(entry);
                }
            }
        }
    }

    /**
     * headers must not be null, because its length is read before any request is sent.
     */
    public UrlResult openGet(String url, String name, String charset, String headers) {
        CurlHttpClient client = CurlHttpClient.newHttpClient(true);
        String cookieHeader = getCookieHeader(url);
        if (cookieHeader.length() > 0) {
            if (headers.length() == 0) {
                headers = "Cookie: " + cookieHeader;
            } else {
                // Stored cookies are joined to caller headers with '@', the same separator the
                // caller uses between header lines.
                headers = headers + "@Cookie: " + cookieHeader;
            }
        }
        try {
            Object[] bodyAndHeaders = client.getCCSH2(url.getBytes(), name, charset, headers);
            // Element 1 of the result holds the raw response headers and element 0 holds the body
            // stream. Both the charset and the stored cookies come from that header text.
            String responseCharset = parseCharset(bodyAndHeaders[1].toString(), charset);
            byte[] byteArray = ((ByteArrayOutputStream) bodyAndHeaders[0]).toByteArray();
            storeCookies(bodyAndHeaders[1].toString(), url);
            if (AibLogger.logLevel == 0) {
                AibLogger.log("OprnUrl(Get)", "SIZE:" + byteArray.length);
                AibLogger.log("OpenUrl(Get)", new String(byteArray, responseCharset));
            }
            return new UrlResult(true, byteArray, responseCharset);
        } catch (Exception e) {
            e.printStackTrace();
            return new UrlResult(false, null, "utf-8");
        }
    }

    /**
     * Works like openGet, but sends data as the request body. The scrapping argument is not read
     * here.
     */
    public UrlResult openPost(String url, String data, String charset, String headers, AIBScrapping scrapping) {
        CurlHttpClient client = CurlHttpClient.newHttpClient(true);
        String cookieHeader = getCookieHeader(url);
        if (cookieHeader.length() > 0) {
            if (headers.length() == 0) {
                headers = "Cookie: " + cookieHeader;
            } else {
                headers = headers + "@Cookie: " + cookieHeader;
            }
        }
        try {
            Object[] bodyAndHeaders = client.postCCSH2(url.getBytes(), data.getBytes(), charset, headers);
            String responseCharset = parseCharset(bodyAndHeaders[1].toString(), charset);
            byte[] byteArray = ((ByteArrayOutputStream) bodyAndHeaders[0]).toByteArray();
            storeCookies(bodyAndHeaders[1].toString(), url);
            if (AibLogger.logLevel == 0) {
                AibLogger.log("OprnUrl(Post)", "SIZE:" + byteArray.length);
                AibLogger.log("OpenUrl(Post)", new String(byteArray, responseCharset));
            }
            return new UrlResult(true, byteArray, responseCharset);
        } catch (Exception e) {
            e.printStackTrace();
            return new UrlResult(false, null, "utf-8");
        }
    }

    /**
     * Also assigns the result to the charset field, so a later read of that field sees the last
     * parsed value.
     */
    public String parseCharset(String headers, String defaultCharset) {
        if (headers == null) {
            this.charset = defaultCharset;
            return defaultCharset;
        }
        String[] lines = headers.split("\n");
        for (int i = 0; i < lines.length; i++) {
            // Only a line with exactly one colon is examined, so a Content-Type line whose value
            // itself holds a colon is skipped.
            String[] header = lines[i].split(":");
            if (header.length == 2 && header[0].trim().toUpperCase().indexOf("CONTENT-TYPE") >= 0) {
                String[] params = header[1].split(";");
                for (int j = 0; j < params.length; j++) {
                    String upperCase = params[j].toUpperCase();
                    if (upperCase.contains("CHARSET") && upperCase.contains("=")) {
                        String[] keyAndValue = upperCase.split("=");
                        if (keyAndValue.length == 2 && keyAndValue[0].trim().equals("CHARSET")) {
                            // The returned name is uppercased: "Content-Type: text/html;
                            // charset=utf-8" yields "UTF-8".
                            this.charset = keyAndValue[1].trim();
                            return this.charset;
                        }
                    }
                }
            }
        }
        this.charset = defaultCharset;
        return defaultCharset;
    }
}
