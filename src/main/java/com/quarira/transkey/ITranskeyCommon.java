/*
 * Stateless static helpers: one maps a keypad type and key index to an image name, the other
 * builds a random 32-character text.
 */
package com.quarira.transkey;

import android.content.Context;

import java.security.SecureRandom;

/**
 * Helpers the keypad controllers share.
 */
public final class ITranskeyCommon {
    private static final String TEXT_CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final int TEXT_LENGTH = 32;

    private ITranskeyCommon() {
    }

    /** The image name of a key: the keypad type's image prefix and the key's index. */
    public static String getKeyImageName(int keypadType, int keyIndex) {
        // Types are counted from KEY_DIGIT, so type KEY_DIGIT+1 with index 3 gives prefixes[1]
        // followed by 3; a type outside the table gets no prefix, giving just "3".
        int prefix = keypadType - KeypadViewDialog.KEY_DIGIT;
        String[] prefixes = KeypadViewDialog.IMAGE_PREFIXES;
        return (prefix >= 0 && prefix < prefixes.length ? prefixes[prefix] : "") + keyIndex;
    }

    /** A fresh random text sent, with its keyed hash, beside the cipher data. */
    public static String getCommonText(Context context) {
        // Each of the 32 characters is drawn uniformly by SecureRandom from the 36 lowercase
        // letters and digits, so every call returns a fresh value.
        SecureRandom random = new SecureRandom();
        StringBuilder text = new StringBuilder(TEXT_LENGTH);
        for (int i = 0; i < TEXT_LENGTH; i++) {
            text.append(TEXT_CHARACTERS.charAt(random.nextInt(TEXT_CHARACTERS.length())));
        }
        return text.toString();
    }
}
