package com.quarira.transkey;

/**
 * SDK-wide switches.
 */
public class Global {
    /** DebugLog writes only when set */
    public static boolean debug = false;
}
