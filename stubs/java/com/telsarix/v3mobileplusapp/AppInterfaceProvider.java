package com.telsarix.v3mobileplusapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack;

/**
 * Stand-in for the anti-malware app's ContentProvider (the installed app can't be had here): the
 * same commands as AppInterfaceService, asked for with ContentResolver.call; a command's callback
 * binder is registered with the service, so results come back the same way.
 */
public class AppInterfaceProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String packageName, Bundle extras) {
        AppInterfaceService service = AppInterfaceService.get(getContext());
        Bundle reply = new Bundle();
        try {
            switch (method) {
                case "doTask":
                    IV3MobileRemoteCallBack callback = IV3MobileRemoteCallBack.Stub.asInterface(extras.getBinder("callback"));
                    if (callback != null) {
                        service.registerCallback(callback);
                        service.setConfig(extras.getBundle("config"));
                    }
                    reply.putString("result", service.doTaskWithVersion(extras.getString("authKey"), extras.getInt("command"),
                            packageName, extras.getString("licenseKey"), extras.getString("sdkVersion")));
                    break;
                case "startRootCheckScan":
                    service.startRootCheckScan(packageName, extras.getInt("scope"));
                    break;
                case "requestRootCheckerPermission":
                    reply.putInt("result", service.requestRootCheckerPermission(packageName));
                    break;
                case "checkRootCheckerPermission":
                    reply.putInt("result", service.checkRootCheckerPermission(packageName));
                    break;
                case "isThreatAppUsable":
                    reply.putBoolean("result", service.isThreatAppUsable(packageName));
                    break;
                case "requestThreatAppScanPermission":
                    service.requestThreatAppScanPermission();
                    break;
                case "checkThreatAppScanPermission":
                    reply.putInt("result", service.checkThreatAppScanPermission());
                    break;
                case "startThreatAppScan":
                    service.startThreatAppScan(packageName, extras.getInt("flag"));
                    break;
                default:
                    return null;
            }
        } catch (RemoteException e) {
            return null;
        }
        return reply;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
