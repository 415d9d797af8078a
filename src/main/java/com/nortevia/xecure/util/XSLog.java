/*
 * Log gate for the SDK. e writes to android.util.Log under one tag only when the error level is at
 * or above the configured level.
 */
package com.nortevia.xecure.util;

import android.util.Log;

/**
 * The certificate SDK's log; messages below the set level are dropped.
 */
public class XSLog {
    public static final int LEVEL_DEBUG = Log.DEBUG;
    public static final int LEVEL_ERROR = Log.ERROR;
    /**
     * One above ASSERT, so it is higher than ERROR and e never logs at this level.
     */
    public static final int LEVEL_NONE = Log.ASSERT + 1;

    private static final String TAG = "XecureSmart";
    private static int mLogLevel = LEVEL_ERROR;

    public static void setLogLevel(int logLevel) {
        mLogLevel = logLevel;
    }

    public static void e(String msg) {
        // With LEVEL_DEBUG (3) or LEVEL_ERROR (6) errors are logged, because ERROR is 6; with
        // LEVEL_NONE they are not.
        if (Log.ERROR >= mLogLevel) {
            Log.e(TAG, msg);
        }
    }
}
