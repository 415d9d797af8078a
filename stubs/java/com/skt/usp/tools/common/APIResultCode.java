package com.skt.usp.tools.common;

/**
 * Stand-in for the USP library's API result codes (the library can't be had here).
 */
public class APIResultCode {
    public static final String SUCCESS = "0000";
    public static final String SUCCESS_NEED_REBOOT = "0001";
    public static final String FAIL = "9999";
}
