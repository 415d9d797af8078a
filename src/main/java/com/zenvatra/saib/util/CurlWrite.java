/*
 * Counterpart of CurlRead, taking body chunks instead of header lines.
 */
package com.zenvatra.saib.util;

/**
 * Curl's write callback: takes one chunk of the response body, answers the bytes it took.
 */
public interface CurlWrite {
    int handleString(byte[] data);
}
