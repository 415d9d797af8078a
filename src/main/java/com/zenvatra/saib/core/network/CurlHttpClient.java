/*
 * Runs each GET or POST on a new ScafCurl that is created and closed within the call, then repacks
 * its two CustomCharSequence results into an array that callers index by position. The verbose
 * flag chosen at creation is passed to every ScafCurl.
 */
package com.zenvatra.saib.core.network;

import com.zenvatra.saib.util.CustomCharSequence;

import java.io.ByteArrayOutputStream;

/**
 * The adapter CookieUrlOpener calls: one ScafCurl transfer, answered as
 * {body as ByteArrayOutputStream, raw response headers as String}.
 */
public class CurlHttpClient {
    private final boolean verbose;

    private CurlHttpClient(boolean verbose) {
        this.verbose = verbose;
    }

    public static CurlHttpClient newHttpClient(boolean verbose) {
        return new CurlHttpClient(verbose);
    }

    public Object[] getCCSH2(byte[] url, String name, String charset, String headers) throws Exception {
        ScafCurl curl = ScafCurl.newHttpClient(name, verbose);
        try {
            return toResult(curl.getCCSH(url, name, charset, headers));
        } finally {
            // In finally, so the handle is closed even when the transfer throws.
            curl.close();
        }
    }

    public Object[] postCCSH2(byte[] url, byte[] body, String charset, String headers) throws Exception {
        ScafCurl curl = ScafCurl.newHttpClient("POST", verbose);
        try {
            return toResult(curl.postCCSH(url, body, charset, headers));
        } finally {
            curl.close();
        }
    }

    private static Object[] toResult(CustomCharSequence[] bodyAndHeaders) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The bytes and header text must be taken before close, because CustomCharSequence.close
        // empties its buffer; headers decode as ISO-8859-1, one char per byte.
        body.write(bodyAndHeaders[0].getBytes());
        String headers = bodyAndHeaders[1].toString();
        bodyAndHeaders[0].close();
        bodyAndHeaders[1].close();
        return new Object[]{body, headers};
    }
}
