/*
 * Static device queries: an emulator guess from build properties and the phone number read from
 * the telephony service.
 */
package com.skt.usp.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Device facts the USP header carries.
 */
public class Telephone {

    /*
     * Description : true when running on the SDK emulator.
     */
    public static boolean isEmulator() {
        // Any one marker is enough, so a device whose build strings happen to contain one is also
        // reported as an emulator.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.PRODUCT.contains("sdk")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    /*
     * Description : the device's phone number (MDN) as the TelephonyManager reports it.
     */
    public static String getMdn(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null or an empty string when the SIM holds no number, and it
        // needs phone permissions at runtime.
        return tm.getLine1Number();
    }
}
