package com.skt.usp.telco;

import android.content.Context;
import android.content.pm.PackageManager;

import com.skt.usp.SeioAgent;

/**
 * Stand-in for the USP library's package helpers (the library can't be had here).
 */
public class UCPUtility {
    public static boolean isInstalledSeioAgent(Context context) {
        return getApplicationVersionCode(context, SeioAgent.PACKAGE) >= 0;
    }

    /**
     * @return the installed package's version code, or -1 when it is not installed
     */
    public static int getApplicationVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
