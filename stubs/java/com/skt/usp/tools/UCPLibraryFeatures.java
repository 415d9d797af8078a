package com.skt.usp.tools;

/**
 * Stand-in for the USP library's feature switches (the library can't be had here).
 */
public class UCPLibraryFeatures {
    private static boolean realServer = false;

    public static void setREAL_SERVER(boolean real) {
        realServer = real;
    }

    public static boolean isREAL_SERVER() {
        return realServer;
    }
}
