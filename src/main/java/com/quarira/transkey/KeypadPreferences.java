/*
 * Static helpers around one private preferences file and a keypad factory; nothing is cached in
 * memory between calls.
 */
package com.quarira.transkey;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The keypad options kept for the app between inputs.
 */
public class KeypadPreferences {
    private static final String FILE = "transkey_keypad";
    private static final String REARRANGE = "rearrange_keypad";

    /** Whether the keys are placed anew each time a keypad is built. */
    public static void setReArrangeKeypad(Context context, boolean reArrange) {
        // apply writes in the background: later reads in this process see the value at once, but
        // it reaches the disk afterwards.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(REARRANGE, reArrange).apply();
    }

    /** The keypad view for the settings' keypad type; every style builds the same KeypadView. */
    public static KeypadView createKeypad(int style, Context context, DialogState settings, boolean reArrange, AttributeSet attrs) {
        return new KeypadView(context, settings, reArrange, attrs);
    }
}
