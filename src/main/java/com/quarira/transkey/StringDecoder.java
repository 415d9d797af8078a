/*
 * Both decode and e return the string they are given, so a null argument comes back as null.
 */
package com.quarira.transkey;

/**
 * A decoder of the SDK's hidden strings; call sites hand in emptied arguments, and it answers its
 * argument unchanged.
 */
public class StringDecoder {
    public static String decode(String encoded) {
        return encoded;
    }

    public static String e(String encoded) {
        return encoded;
    }
}
