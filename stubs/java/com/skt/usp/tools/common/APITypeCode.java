package com.skt.usp.tools.common;

/**
 * Stand-in for the USP library's API type codes (the library can't be had here).
 */
public class APITypeCode {
    public static final String UCP_AUTH_UCP_API_AVAILABLE_YN = "UCP_AUTH_UCP_API_AVAILABLE_YN";
}
