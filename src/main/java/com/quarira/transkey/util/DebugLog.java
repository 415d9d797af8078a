package com.quarira.transkey.util;

import android.util.Log;

import com.quarira.transkey.Global;
import com.quarira.transkey.crypto2.CipherSuite;

public class DebugLog {

    /**
     * A static instance of this class.
     */
    private static final DebugLog instance = new DebugLog();

    /**
     * Issue an Information level log message.
     *
     * @param log A String representing the message to write to the log.
     */
    public static void info(String tag, String log) {
        if (Global.debug) {
            String message = String.format(CipherSuite.decodeString("") + "%s" + CipherSuite.decodeString(""), log);

            Log.i(tag, orEmpty(message));
        }
    }

    /**
     * Issue an Debug level log message.
     *
     * @param log A String representing the message to write to the log.
     */
    public static void debug(String tag, String log) {
        if (Global.debug) {
            String message = String.format(CipherSuite.decodeString("") + "%s" + CipherSuite.decodeString(""), log);

            Log.d(tag, orEmpty(message));
        }

    }

    /**
     * Issue an Error level log message.
     *
     * @param log A String representing the message to write to the log.
     */
    public static void error(String tag, String log) {
        if (Global.debug) {
            String message = String.format(CipherSuite.decodeString("") + "%s" + CipherSuite.decodeString(""), log);

            Log.e(tag,orEmpty(message));
        }

    }
    /**
     * Issue an Verbose level log message.
     *
     * @param log A String representing the message to write to the log.
     */
    public static void verbose(String tag, String log) {
        if (Global.debug) {
            String message = String.format(CipherSuite.decodeString("") + "%s" + CipherSuite.decodeString(""), log);

            Log.v(tag, orEmpty(message));
        }

    }
    /**
     * Issue an Warning level log message.
     *
     * @param log A String representing the message to write to the log.
     */
    public static void warning(String tag, String log) {
        if (Global.debug) {
            String message = String.format(CipherSuite.decodeString("") + "%s" + CipherSuite.decodeString(""), log);

            Log.w(tag, orEmpty(message));
        }

    }
    /**
     * Issue an Debug level log message with the stack trace of the given throwable.
     *
     * @param log A String representing the message to write to the log.
     */
    public static void debug(String tag, String log, Throwable t) {
        if (Global.debug) {
            String message = String.format(CipherSuite.decodeString("") + "%s" + CipherSuite.decodeString("") + "%s" + CipherSuite.decodeString(""),
                    log, Log.getStackTraceString(t));

            Log.d(tag, orEmpty(message));
        }
    }
    /**
     * Helper to ensure messages fed to the log are always Non-null
     *
     * @param s The string to check.
     */
    private static String orEmpty(String s) {
        return s != null ? s : "";
    }
}
