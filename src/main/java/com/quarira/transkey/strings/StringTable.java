/*
 * All four methods are identity functions that return the string they are given, so a null comes
 * back as null and it makes no difference which name a caller uses.
 */
package com.quarira.transkey.strings;

/**
 * The SDK's string table. The maker hid its strings: every call site hands in an emptied
 * argument, and each lookup answers its argument unchanged.
 */
public class StringTable {
    public static String decode(String encoded) {
        return encoded;
    }

    public static String decodeString(String encoded) {
        return encoded;
    }

    public static String e(String encoded) {
        return encoded;
    }

    public static String lookup(String encoded) {
        return encoded;
    }
}
