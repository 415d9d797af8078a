package com.telsarix.v3mobileplusapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;

import com.telsarix.v3mobileplus.interfaces.DetectedMalwareInfo;
import com.telsarix.v3mobileplus.interfaces.IV3MobilePlusCommand;
import com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the anti-malware app's AppInterfaceService (the installed app can't be had here):
 * the binder the SDK's V3MobilePlusCtl binds, over one simulated device.
 *
 * The licence check is the app's: every licence is refused ("-1|104", the reply the Ctl parses),
 * and the threat-app entitlement always answers false, so the scans the Ctl asks for are refused
 * too. performRootCheck and performThreatAppScan are the scans the app would run after a passed
 * check: they read the device (installed packages, su binaries under the file-system root) and
 * answer through the registered callbacks.
 */
public class AppInterfaceService extends IV3MobilePlusCommand.Stub {
    public static final int ERR_INVALID_LICENSE = 104;
    public static final int ERR_PERMISSION = 109;
    /** root-check reasons */
    public static final int REASON_SU_BINARY = 1;
    public static final int REASON_ROOT_APP = 2;
    public static final int REASON_REMOTE_CONTROL = 4;

    private static final List<String> ROOT_APPS = Arrays.asList("com.topjohnwu.magisk", "eu.chainfire.supersu");
    private static final List<String> REMOTE_CONTROL_APPS = Arrays.asList("com.teamviewer.host.market");
    private static final List<String> SU_PATHS = Arrays.asList("system/bin/su", "system/xbin/su", "sbin/su");

    private static AppInterfaceService instance;

    private final Context context;
    private final List<IV3MobileRemoteCallBack> callbacks = new ArrayList<>();
    private final Set<String> rootPermissionGranted = new LinkedHashSet<>();
    private final Set<String> knownThreatApps = new LinkedHashSet<>();
    private boolean threatAppPermission = false;
    private File fileSystemRoot;
    private String attestation = "-1";

    public Bundle config;
    public int rootCheckScope = -1;
    public Boolean secureViewDetection;
    public boolean activated;
    /** the last doTask call: authKey, command, packageName, licenseKey, sdkVersion */
    public final List<Object[]> tasks = new ArrayList<>();

    private AppInterfaceService(Context context) {
        this.context = context.getApplicationContext();
        this.fileSystemRoot = new File(this.context.getFilesDir(), "device-root");
    }

    /** The app's one service instance on this device. */
    public static synchronized AppInterfaceService get(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppInterfaceService(context);
        }
        return instance;
    }

    // ---- device state ----

    public void setFileSystemRoot(File root) {
        fileSystemRoot = root;
    }

    /** The attestation value the root check reports as "auth" ("-1": none, check locally). */
    public void setAttestation(String auth) {
        attestation = auth;
    }

    /** A package the app's engine has flagged as a threat (installed or since removed). */
    public void addKnownThreatApp(String packageName) {
        knownThreatApps.add(packageName);
    }

    public List<IV3MobileRemoteCallBack> getCallbacks() {
        return callbacks;
    }

    // ---- IV3MobilePlusCommand ----

    @Override
    public synchronized void registerCallback(IV3MobileRemoteCallBack callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public synchronized void unregisterCallback(IV3MobileRemoteCallBack callback) {
        callbacks.remove(callback);
    }

    @Override
    public void setConfig(Bundle configuration) {
        config = configuration;
    }

    @Override
    public void setRootCheckScope(int scope) {
        rootCheckScope = scope;
    }

    @Override
    public String doTask(String authKey, int commandId, String packageName, String licenseKey) {
        return doTaskWithVersion(authKey, commandId, packageName, licenseKey, null);
    }

    @Override
    public String doTaskWithVersion(String authKey, int commandId, String packageName, String licenseKey, String sdkVersion) {
        tasks.add(new Object[]{authKey, commandId, packageName, licenseKey, sdkVersion});
        return "-1|" + ERR_INVALID_LICENSE;
    }

    @Override
    public void activateV3MobilePlus() {
        activated = true;
    }

    /** Asked for by the Ctl: refused, as no licence was accepted. */
    @Override
    public void startRootCheckScan(String packageName, int scope) throws RemoteException {
        for (IV3MobileRemoteCallBack callback : new ArrayList<>(callbacks)) {
            callback.remoteCallbackRootCheckScanData(packageName, scope, ERR_INVALID_LICENSE, null);
        }
    }

    @Override
    public int requestRootCheckerPermission(String packageName) {
        rootPermissionGranted.add(packageName);
        return 0;
    }

    @Override
    public int checkRootCheckerPermission(String packageName) {
        return rootPermissionGranted.contains(packageName) ? 0 : ERR_PERMISSION;
    }

    @Override
    public boolean isThreatAppUsable(String packageName) {
        return false;
    }

    @Override
    public void requestThreatAppScanPermission() {
        threatAppPermission = true;
    }

    @Override
    public int checkThreatAppScanPermission() {
        return threatAppPermission ? 0 : ERR_PERMISSION;
    }

    /** Not reached: the Ctl stops on isThreatAppUsable. */
    @Override
    public void startThreatAppScan(String packageName, int flag) {
    }

    @Override
    public void startThreatAppScanWithInfo(String packageName, int flag) {
    }

    @Override
    public void setSecureViewDetection(boolean enable) {
        secureViewDetection = enable;
    }

    // ---- what the app does after a passed licence check ----

    /** The root check on the simulated device, answered through every registered callback. */
    public void performRootCheck(String packageName, int scope) throws RemoteException {
        String json = rootCheckResult(scope);
        for (IV3MobileRemoteCallBack callback : new ArrayList<>(callbacks)) {
            callback.remoteCallbackRootCheckScanData(packageName, scope, 0, json);
        }
    }

    String rootCheckResult(int scope) {
        int reason = 0;
        List<String> found = new ArrayList<>();
        for (String path : SU_PATHS) {
            if (new File(fileSystemRoot, path).exists()) {
                reason |= REASON_SU_BINARY;
                found.add("/" + path);
            }
        }
        for (String app : ROOT_APPS) {
            if (isInstalled(app)) {
                reason |= REASON_ROOT_APP;
                found.add(app);
            }
        }
        for (String app : REMOTE_CONTROL_APPS) {
            if (isInstalled(app)) {
                reason |= REASON_REMOTE_CONTROL;
                found.add(app);
            }
        }
        try {
            JSONObject root = new JSONObject()
                    .put("detectedType", reason == 0 ? 0 : 1)
                    .put("reason", reason)
                    .put("ruleid", scope)
                    .put("description", String.join(";", found));
            return new JSONObject().put("auth", attestation).put("root", root).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The threat-app scan: the known threat apps with their installed state. */
    public void performThreatAppScan(String packageName, boolean withInfo) throws RemoteException {
        String json = threatAppResult();
        for (IV3MobileRemoteCallBack callback : new ArrayList<>(callbacks)) {
            if (withInfo) {
                callback.remoteCallbackThreatAppScanData(packageName, json);
            } else {
                callback.remoteCallbackThreatAppData(json);
            }
        }
    }

    String threatAppResult() {
        try {
            JSONArray data = new JSONArray();
            for (String app : knownThreatApps) {
                boolean installed = isInstalled(app);
                data.put(new JSONObject().put("packageName", app).put("removeStatus", false)
                        .put("installed", installed).put("isInstalled", installed));
            }
            JSONObject engine = new JSONObject().put("engine", "threat-app").put("data", data);
            return new JSONObject().put("mobileDeviceThreatInfo", new JSONArray().put(engine)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Malware the app's real-time engine found. */
    public void reportMalware(List<DetectedMalwareInfo> malware) throws RemoteException {
        for (IV3MobileRemoteCallBack callback : new ArrayList<>(callbacks)) {
            callback.remoteCallbackMalwareDetection(malware);
        }
    }

    /** A status change of the app (for example {"RA":"N"}: remote access no longer protected). */
    public void reportStatus(int state, String json) throws RemoteException {
        for (IV3MobileRemoteCallBack callback : new ArrayList<>(callbacks)) {
            callback.remoteCallbackPlusStatus(state, json);
        }
    }

    private boolean isInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
