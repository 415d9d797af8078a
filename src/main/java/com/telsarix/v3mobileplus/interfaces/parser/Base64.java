/*
 * Delegates straight to android.util.Base64, so its flag constants, output and
 * IllegalArgumentException on malformed input apply unchanged.
 */
package com.telsarix.v3mobileplus.interfaces.parser;

/**
 * Base64 for the SDK's parsers; the flags are android.util.Base64's.
 */
public class Base64 {
    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }

    public static byte[] encode(byte[] input, int flags) {
        return android.util.Base64.encode(input, flags);
    }
}
