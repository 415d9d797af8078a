/*
 * Both methods write under one fixed tag; log folds its own tag into the message.
 */
package com.zenvatra.saib.core.log;

import android.util.Log;

/**
 * The scraping SDK's log. Level 0 logs everything, including page bodies; any other level logs
 * debug lines only.
 */
public class AibLogger {
    private static final String TAG = "AIB";

    /**
     * Read on every log call, so setting it takes effect immediately.
     */
    public static int logLevel = 1;

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        if (logLevel == 0) {
            Log.d(TAG, tag + ": " + msg);
        }
    }
}
