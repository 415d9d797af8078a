package com.skt.usp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for SKT's SEIO agent app (com.skp.seio, not to be had here), over the simulated
 * device: it accepts client components whose partner key (stid) a test registered, disconnecting
 * any other with DISCONNECT_UNAUTHORIZED; it answers whether the USIM carries the USP platform
 * and reads the identifiers from the device's TelephonyManager. Its calls come back on the main
 * thread, as the agent's binder callbacks would.
 */
public final class SeioAgent {
    public static final String PACKAGE = "com.skp.seio";
    public static final int DISCONNECT_UNAUTHORIZED = -84;

    private static final Set<String> partnerKeys = new HashSet<>();
    private static boolean ucpAvailable = false;
    private static boolean needReboot = false;
    private static int efRefreshes = 0;

    private SeioAgent() {
    }

    public static synchronized void registerPartnerKey(String stid) {
        partnerKeys.add(stid);
    }

    /** Whether the simulated USIM carries the USP platform, and whether enabling it needs a reboot. */
    public static synchronized void setUcp(boolean available, boolean rebootNeeded) {
        ucpAvailable = available;
        needReboot = rebootNeeded;
    }

    public static synchronized void reset() {
        partnerKeys.clear();
        ucpAvailable = false;
        needReboot = false;
        efRefreshes = 0;
    }

    public static synchronized boolean accepts(String stid) {
        return partnerKeys.contains(stid);
    }

    public static synchronized boolean isUcpAvailable() {
        return ucpAvailable;
    }

    public static synchronized boolean needsReboot() {
        return needReboot;
    }

    public static synchronized void refreshEF() {
        efRefreshes++;
    }

    public static synchronized int getEFRefreshCount() {
        return efRefreshes;
    }

    public static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
