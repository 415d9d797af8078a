/*
 * Stateless static helpers for the keypads: array slicing, dp and pixel conversion by screen
 * density, hex output through TransKeyCipher, and flattening a map into rows.
 */
package com.quarira.transkey;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers shared by the keypad controllers.
 */
public class Utils {
    public static byte[] copyOfRange(byte[] source, int from, int to) {
        // Copies source[from..to): from 2 to 5 yields three bytes, and a to below from throws
        // NegativeArraySizeException.
        byte[] range = new byte[to - from];
        System.arraycopy(source, from, range, 0, range.length);
        return range;
    }

    public static float convertDpToPixel(float dp, Context context) {
        // Scales by densityDpi over the 160 baseline, so 10 dp at 480 dpi is 30 px;
        // convertPixelsToDp applies the inverse.
        return dp * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    public static float convertPixelsToDp(float px, Context context) {
        return px * DisplayMetrics.DENSITY_DEFAULT / context.getResources().getDisplayMetrics().densityDpi;
    }

    /** Lower-case hex, two digits a byte. */
    public static String byteArrayToHex(byte[] bytes) {
        return TransKeyCipher.asHexString(bytes);
    }

    /** The map's entries as {key, value} rows, in its order. */
    public static int[][] convertMapToArray(LinkedHashMap<Integer, Integer> map) {
        int[][] rows = new int[map.size()][];
        int i = 0;
        for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
            // Unboxing means a null key or value throws NullPointerException.
            rows[i++] = new int[]{entry.getKey(), entry.getValue()};
        }
        return rows;
    }
}
