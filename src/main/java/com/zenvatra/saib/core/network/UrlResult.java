/*
 * Immutable holder whose constructor keeps the given array itself, so later writes to that array
 * show through data.
 */
package com.zenvatra.saib.core.network;

/**
 * The outcome of one CookieUrlOpener request: whether the transfer succeeded, the body bytes and
 * the charset they are in.
 */
public class UrlResult {
    public final boolean success;
    public final byte[] data;
    public final String charset;

    public UrlResult(boolean success, byte[] data, String charset) {
        this.success = success;
        this.data = data;
        this.charset = charset;
    }
}
