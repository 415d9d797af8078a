package com.quarira.transkey.util;

import android.content.Context;

/**
 * The keypad options kept for the app between inputs.
 */
public class KeypadPreferences {
    private static final String FILE = "transkey_keypad";
    private static final String REARRANGE = "rearrange_keypad";

    /** Whether the keys are placed anew each time a keypad is built. */
    public static void setReArrangeKeypad(Context context, boolean reArrange) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(REARRANGE, reArrange).apply();
    }
}
