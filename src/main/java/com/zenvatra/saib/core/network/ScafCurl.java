/*
 * Wraps a single native curl easy handle, reached through the Curl bindings, to make blocking GET
 * and POST requests. curlCore does the work for every public method. It turns an '@'-separated
 * header string into a native header list, registers BodyWriter and HeaderReader to gather the
 * response into CustomCharSequence buffers, runs the transfer, and frees the list again. The
 * public methods differ only in method, return shape and decoding. Decoding uses
 * get_content_encoding, which reads the content type of the last transfer from the handle, so it
 * is valid only after a request has finished. The handle is reused across calls until close.
 */
package com.zenvatra.saib.core.network;

import androidx.annotation.Keep;

import com.zenvatra.saib.core.HexUtil;
import com.zenvatra.saib.util.Curl;
import com.zenvatra.saib.util.CurlRead;
import com.zenvatra.saib.util.CurlWrite;
import com.zenvatra.saib.util.CustomCharSequence;

import java.io.IOException;
import java.util.Arrays;

@Keep
public class ScafCurl {
    /**
     * Every public request method passes this value to curlCore as the timeout option.
     */
    public static final int defaultTimeout = 900000;
    public static final int shortDefaultTimeout = 9000;
    /**
     * A native handle value. It is created once in the constructor and shared by every request and
     * info query on this instance.
     */
    private long curl_handle = 0;

    private ScafCurl(String name, int verbose) {
        this.curl_handle = Curl.curl_easy_init();
        Curl.curl_easy_setopt(this.curl_handle, 41, verbose);
    }

    /**
     * Collects response body chunks as the native side delivers them. Each chunk is appended to
     * body, then the source array is zeroed.
     */
    public class BodyWriter implements CurlWrite {
        public CustomCharSequence body;

        private BodyWriter() {
            this.body = CustomCharSequence.wrap(new byte[0]);
        }

        @Override
        public int handleString(byte[] data) {
            try {
                this.body.append(CustomCharSequence.wrap(data));
            } catch (IOException e) {
                e.printStackTrace();
            }
            Arrays.fill(data, (byte) 0);
            // Reports the full chunk length as handled, even when the append failed and was only
            // printed.
            return data.length;
        }
    }

    /**
     * Collects response header bytes in the same way BodyWriter collects the body. curlCore
     * registers it as the second callback.
     */
    public class HeaderReader implements CurlRead {
        public CustomCharSequence headers;

        private HeaderReader() {
            this.headers = CustomCharSequence.wrap(new byte[0]);
        }

        @Override
        public int handleString(byte[] data) {
            try {
                this.headers.append(CustomCharSequence.wrap(data));
            } catch (IOException e) {
                e.printStackTrace();
            }
            Arrays.fill(data, (byte) 0);
            return data.length;
        }
    }

    /**
     * Returns {body, headers} for one GET or POST on the shared handle. The caller's url and
     * postData arrays are zeroed after the transfer, so they cannot be reused.
     */
    private CustomCharSequence[] curlCore(byte[] url, String method, byte[] postData, String charset, String headers, int timeout) throws Exception {
        String requestCharset = charset;
        // The default charset is used both in the Content-Type header and by callers for decoding.
        if (charset == null || "".equals(charset) || "undefined".equals(charset)) {
            requestCharset = "utf-8";
        }
        BodyWriter bodyWriter = new BodyWriter();
        HeaderReader headerReader = new HeaderReader();
        Curl.curl_easy_setopt(this.curl_handle, 10002, url);
        boolean followRedirects = true;
        long headerList = 0;
        CustomCharSequence[] bodyAndHeaders;
        try {
            // Headers are '@'-separated ("KWIC_KWIC" stands for an '@' in a value); a "REDIRECT: NO"
            // entry turns off following redirects.
            if (headers != null) {
                String[] headerLines = headers.split("@");
                boolean contentTypeAdded = false;
                for (int i = 0; i < headerLines.length; i++) {
                    String upperCase = headerLines[i].toUpperCase();
                    // Only nameAndValue[0] is used, and it is compared without trimming, so "
                    // REDIRECT: NO" with a leading space is passed on as an ordinary header.
                    String[] nameAndValue = headerLines[i].split(":");
                    String value = headerLines[i].substring(headerLines[i].indexOf(":") + 1).trim().replace("KWIC_KWIC", "@");
                    if (nameAndValue[0].equalsIgnoreCase("REDIRECT")) {
                        if (value.equalsIgnoreCase("NO")) {
                            followRedirects = false;
                        }
                    } else if (upperCase.contains("CONTENT-TYPE") && !upperCase.contains("CHARSET")) {
                        headerList = Curl.curl_slist_append(headerList, headerLines[i].replace("KWIC_KWIC", "@") + "; charset=" + requestCharset);
                        contentTypeAdded = true;
                    } else {
                        headerList = Curl.curl_slist_append(headerList, headerLines[i].replace("KWIC_KWIC", "@"));
                    }
                }
                // A text/plain Content-Type is added only when the caller gave headers but none
                // named Content-Type. A null headers string adds no header list at all.
                if (!contentTypeAdded && !headers.toUpperCase().contains("CONTENT-TYPE")) {
                    headerList = Curl.curl_slist_append(headerList, "Content-Type: text/plain; charset=" + requestCharset);
                }
            }
            // Redirect following is set on every call, so an earlier "REDIRECT: NO" does not carry
            // over to the next request.
            Curl.curl_easy_setopt(this.curl_handle, 52, followRedirects ? 1L : 0L);
            Curl.curl_easy_setopt(this.curl_handle, 249, 0L);
            Curl.curl_easy_setopt(this.curl_handle, 64, 1L);
            Curl.curl_easy_setopt(this.curl_handle, 10023, headerList);
            Curl.curl_easy_setopt(this.curl_handle, 20011, bodyWriter);
            Curl.curl_easy_setopt(this.curl_handle, 10001, this.curl_handle);
            Curl.curl_easy_setopt(this.curl_handle, 20079, headerReader);
            Curl.curl_easy_setopt(this.curl_handle, 10029, this.curl_handle);
            // The timeout is in the same unit as the public default, defaultTimeout.
            Curl.curl_easy_setopt(this.curl_handle, 156, timeout);
            // Any method other than GET or POST is rejected before the transfer starts.
            if (!"GET".equals(method)) {
                if (!"POST".equals(method)) {
                    throw new RuntimeException("Not support method");
                }
                Curl.curl_easy_setopt(this.curl_handle, 47, 1L);
                if (postData != null) {
                    Curl.curl_easy_setopt(this.curl_handle, 10015, postData);
                }
            } else {
                Curl.curl_easy_setopt(this.curl_handle, 47, 0L);
            }
            // Blocks until the transfer finishes. The two callbacks fill their buffers during this
            // call.
            int errorCode = Curl.curl_easy_perform(this.curl_handle);
            if (postData != null) {
                Arrays.fill(postData, (byte) 0);
            }
            Arrays.fill(url, (byte) 0);
            // The zeroing above runs before this check, so the inputs are cleared even when curl
            // reports an error.
            if (errorCode != 0) {
                throw new RuntimeException("CURL ErrCode: " + errorCode);
            }
            bodyAndHeaders = new CustomCharSequence[]{bodyWriter.body, headerReader.headers};
        } catch (Throwable th) {
            // The header list is freed on both the error path and the normal path, and the
            // original error is rethrown unchanged.
            if (headerList != 0) {
                Curl.curl_slist_free_all(headerList);
            }
            throw th;
        }
        if (headerList != 0) {
            Curl.curl_slist_free_all(headerList);
        }
        return bodyAndHeaders;
    }

    public static ScafCurl newHttpClient(String name) {
        return new ScafCurl(name, 0);
    }

    public static ScafCurl newHttpClient(String name, boolean verbose) {
        return new ScafCurl(name, verbose ? 1 : 0);
    }

    public void close() {
        if (this.curl_handle != 0) {
            Curl.curl_easy_cleanup(this.curl_handle);
        }
    }

    public String get(String url, String name, String charset, String headers) throws Exception {
        // Java evaluates the arguments left to right, so the request finishes before
        // get_content_encoding reads its content type. The decoding therefore follows the
        // response's own charset and falls back to the given one.
        return new String(getCCS(url.getBytes(), null, charset, headers).getBytes(), get_content_encoding(charset));
    }

    public CustomCharSequence getCCS(byte[] url, String name, String charset, String headers) throws Exception {
        CustomCharSequence[] bodyAndHeaders = curlCore(url, "GET", null, charset, headers, defaultTimeout);
        // Only the body is wanted, so the header buffer is closed and dropped straight away.
        bodyAndHeaders[1].close();
        bodyAndHeaders[1] = null;
        return bodyAndHeaders[0];
    }

    public CustomCharSequence[] getCCSH(byte[] url, String name, String charset, String headers) throws Exception {
        return curlCore(url, "GET", null, charset, headers, defaultTimeout);
    }

    public String[] getH(String url, String name, String charset, String headers) throws Exception {
        CustomCharSequence[] bodyAndHeaders = getCCSH(url.getBytes(), null, charset, headers);
        // Body and headers are both decoded with the same response charset.
        return new String[]{new String(bodyAndHeaders[0].getBytes(), get_content_encoding(charset)), new String(bodyAndHeaders[1].getBytes(), get_content_encoding(charset))};
    }

    public String getHex(String url, String name, String charset, String headers) throws Exception {
        // Returns the raw body bytes of the GET as a hex string.
        return HexUtil.toHex(getImage(url, name, charset, headers));
    }

    public byte[] getImage(String url, String name, String charset, String headers) throws Exception {
        return getCCS(url.getBytes(), null, charset, headers).getBytes();
    }

    public String get_content_encoding(String defaultCharset) {
        // Reads the content type of the handle's last transfer and splits it into its parameters.
        for (String part : Curl.curl_easy_getinfo(this.curl_handle, 1048594).split(";")) {
            if (part.toUpperCase().contains("CHARSET")) {
                String[] split = part.split("=");
                if (split.length == 2) {
                    // Returns the raw text after '=', keeping its case and spacing: "text/html;
                    // charset=UTF-8" gives "UTF-8".
                    return split[1];
                }
            }
        }
        return defaultCharset;
    }

    public String get_content_type() {
        return Curl.curl_easy_getinfo(this.curl_handle, 1048594);
    }

    public long get_curl_handle() {
        return this.curl_handle;
    }

    public String get_response_code() {
        return Curl.curl_easy_getinfo(this.curl_handle, 2097154);
    }

    public String post(String url, String data, String charset, String headers) throws Exception {
        return new String(postCCS(url.getBytes(), data.getBytes(), charset, headers).getBytes(), get_content_encoding(charset));
    }

    public CustomCharSequence postCCS(byte[] url, byte[] data, String charset, String headers) throws Exception {
        // Same as getCCS, but sends data as a POST body.
        CustomCharSequence[] bodyAndHeaders = curlCore(url, "POST", data, charset, headers, defaultTimeout);
        bodyAndHeaders[1].close();
        bodyAndHeaders[1] = null;
        return bodyAndHeaders[0];
    }

    public CustomCharSequence[] postCCSH(byte[] url, byte[] data, String charset, String headers) throws Exception {
        return curlCore(url, "POST", data, charset, headers, defaultTimeout);
    }

    public String[] postH(String url, String data, String charset, String headers) throws Exception {
        CustomCharSequence[] bodyAndHeaders = postCCSH(url.getBytes(), data.getBytes(), charset, headers);
        return new String[]{new String(bodyAndHeaders[0].getBytes(), get_content_encoding(charset)), new String(bodyAndHeaders[1].getBytes(), get_content_encoding(charset))};
    }

    public byte[] postImage(String url, String data, String charset, String headers) throws Exception {
        return postCCS(url.getBytes(), data.getBytes(), charset, headers).getBytes();
    }

    public void print_cookie() {
        System.out.println("Cookies, knows:");
        // Reads the list that the code labels as cookies from the handle, then prints each entry
        // as text.
        Object[] cookies = Curl.curl_easy_getinfo_list(this.curl_handle, 4194332);
        if (cookies != null) {
            for (Object cookie : cookies) {
                System.out.println("COOKIE: " + new String((byte[]) cookie));
            }
        }
    }

    public void print_getinfo() {
        // Builds one report from the handle's last transfer, with the response code, content type,
        // the timing values as labelled, and cookies. It then prints the report to standard
        // output.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\n=====getinfo=====\n");
        stringBuffer.append("code: ");
        stringBuffer.append(Curl.curl_easy_getinfo(this.curl_handle, 2097154));
        stringBuffer.append("\n");
        stringBuffer.append("content-type: ");
        stringBuffer.append(Curl.curl_easy_getinfo(this.curl_handle, 1048594));
        stringBuffer.append("\n");
        stringBuffer.append("total_time: ");
        stringBuffer.append(Curl.curl_easy_getinfo(this.curl_handle, 3145731));
        stringBuffer.append("\n");
        stringBuffer.append("namelookup_time: ");
        stringBuffer.append(Curl.curl_easy_getinfo(this.curl_handle, 3145732));
        stringBuffer.append("\n");
        stringBuffer.append("connect_time: ");
        stringBuffer.append(Curl.curl_easy_getinfo(this.curl_handle, 3145733));
        stringBuffer.append("\n");
        stringBuffer.append("starttransfer_time: ");
        stringBuffer.append(Curl.curl_easy_getinfo(this.curl_handle, 3145745));
        stringBuffer.append("\n");
        stringBuffer.append("redirect_time: ");
        stringBuffer.append(Curl.curl_easy_getinfo(this.curl_handle, 3145747));
        stringBuffer.append("\n");
        Object[] cookies = Curl.curl_easy_getinfo_list(this.curl_handle, 4194332);
        if (cookies != null) {
            for (Object cookie : cookies) {
                stringBuffer.append("COOKIE: " + new String((byte[]) cookie));
                stringBuffer.append("\n");
            }
        }
        System.out.println(stringBuffer);
    }
}
