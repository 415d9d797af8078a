/*
 * Declares only a contract with one method; it defines no state or ordering.
 */
package com.zenvatra.saib.util;

/**
 * Curl's header callback: takes one raw response header line, answers the bytes it took.
 */
public interface CurlRead {
    int handleString(byte[] data);
}
