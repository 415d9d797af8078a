package com.quarira.transkey;

/**
 * Helpers shared by the keypad controllers.
 */
public class Utils {
    public static byte[] copyOfRange(byte[] source, int from, int to) {
        byte[] range = new byte[to - from];
        System.arraycopy(source, from, range, 0, range.length);
        return range;
    }
}
