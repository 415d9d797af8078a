package com.kt.ollehusimmanager.otaclient;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for KT's USIM agent app (com.kt.ollehusimmanager, not to be had here), over the
 * simulated device: the partner keys a test registered, and the apps holding carrier privilege on
 * the USIM (a privilege request is granted, as the user would, and answered with message 200).
 */
public final class OllehUsimAgent {
    public static final String PACKAGE = "com.kt.ollehusimmanager";
    /** the oldest agent version code the library works with */
    public static final int MIN_VERSION_CODE = 100;

    private static final Set<String> partnerKeys = new HashSet<>();
    private static final Set<String> privileged = new HashSet<>();
    private static int privilegeRequests = 0;

    private OllehUsimAgent() {
    }

    public static synchronized void registerPartnerKey(String key) {
        partnerKeys.add(key);
    }

    public static synchronized void grantCarrierPrivilege(String packageName) {
        privileged.add(packageName);
    }

    public static synchronized void reset() {
        partnerKeys.clear();
        privileged.clear();
        privilegeRequests = 0;
    }

    static synchronized boolean accepts(String key) {
        return partnerKeys.contains(key);
    }

    static synchronized boolean hasPrivilege(String packageName) {
        return privileged.contains(packageName);
    }

    static synchronized void requestPrivilege(String packageName) {
        privilegeRequests++;
        privileged.add(packageName);
    }

    public static synchronized int getPrivilegeRequestCount() {
        return privilegeRequests;
    }
}
