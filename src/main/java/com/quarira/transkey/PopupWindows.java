/*
 * Both methods are identity functions: any string, null included, comes back as the same
 * reference.
 */
package com.quarira.transkey;

/**
 * A decoder of the SDK's hidden strings; call sites hand in emptied arguments, and it answers its
 * argument unchanged.
 */
public class PopupWindows {
    public static String decode(String encoded) {
        return encoded;
    }

    public static String decodeString(String encoded) {
        return encoded;
    }
}
