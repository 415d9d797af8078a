/*
 * These are six static tables, each starting as the very same array object as its KeypadConfig
 * constant, so writing an element through either name changes both until a field is reassigned.
 */
package com.quarira.transkey;

import com.quarira.transkey.config.KeypadConfig;

/**
 * The keypad activity's key-code tables, one per keypad type (4 number, 5 lower, 6 upper, 7 and
 * 8 the alternate letters, 9 symbols): the tables KeypadConfig holds.
 */
public class TransKeyActivity extends KeypadConfig {
    public static int[] type4KeyCodes = EMPTY_INT_ARRAY_VC;
    public static int[] type5KeyCodes = EMPTY_INT_ARRAY_NA;
    public static int[] type6KeyCodes = EMPTY_INT_ARRAY_U;
    public static int[] type7KeyCodes = EMPTY_INT_ARRAY_GG;
    public static int[] type8KeyCodes = EMPTY_INT_ARRAY_RH;
    public static int[] type9KeyCodes = EMPTY_INT_ARRAY_XA;
}
