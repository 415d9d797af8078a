/*
 * check writes the shared static KeypadConfig.initState, so its effect reaches every keypad in the
 * process, not just this instance.
 */
package com.quarira.transkey.util;

import android.content.Context;

import com.quarira.transkey.config.KeypadConfig;

/**
 * The maker's licence check of the keypad. Nothing in the project holds what it checks against,
 * so it refuses every licence: check answers ERR_LICENSE and leaves KeypadConfig.initState short
 * of KeypadConfig.INIT_STATE_VERIFIED, which the keypad views need to build their keys.
 */
public class KeypadChecker {
    public static final int ERR_LICENSE = -1;

    private final Context context;
    private final String licence;

    public KeypadChecker(Context context, String licence) {
        this.context = context;
        this.licence = licence;
    }

    /**
     * @return ERR_LICENSE: the licence is not verified
     */
    public int check() {
        // This runs on every call, so repeated calls leave the same refused state.
        KeypadConfig.initState = KeypadConfig.INIT_STATE_REFUSED;
        return ERR_LICENSE;
    }
}
