package com.nortevia.xecurecertshare.client;

/**
 * Stand-in for the certificate-sharing client library's initializer (its native libXCSAndroid.so
 * can't be had here): it keeps the app's package name, which the download client sends to the
 * relay.
 */
public class XCSInitialize {
    static volatile String sPackageName = null;
    private String mPackageName = null;

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void initializeLibrary() {
        sPackageName = mPackageName;
    }
}
