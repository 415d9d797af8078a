/*
 * Looks up the installed package com.telsarix.v3mobileplus and compares its versionCode with a
 * fixed threshold per check; when the package is absent getPackageInfo throws, which both checks
 * swallow and report as too old.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 버전 이하 검사 Utils
 */
public class Utils {

    private PackageInfo getMplPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo("com.telsarix.v3mobileplus", PackageManager.GET_META_DATA);
    }

    /**
     * V3 Mobile Plus가 설치되어 있지 않거나 버전 코드가 1964 이하이면 true
     */
    public boolean isV3MPLowerVersion(Context context) {
        // Starts true so any failure, including a missing package, counts as too old.
        boolean isLowerVersion = true;

        try {
            PackageInfo packageInfo = getMplPackageInfo(context);
            int versionCode = (packageInfo != null ? packageInfo.versionCode : 0);
            // Example: versionCode 2000 is above 1964, so this returns false, while the SecureView
            // check returns true since 2000 is not above 2031.
            if(versionCode > 1964) {
                isLowerVersion = false;
            }
        } catch (Exception e) {}

        return isLowerVersion;
    }

    /**
     * V3 Mobile Plus가 설치되어 있지 않거나 버전 코드가 2031 이하이면 true (SecureView용)
     */
    public boolean isV3MPLowerVersionForSecureView(Context context) {
        boolean isLowerVersion = true;

        try {
            PackageInfo packageInfo = getMplPackageInfo(context);
            int versionCode = (packageInfo != null ? packageInfo.versionCode : 0);
            if(versionCode > 2031) {
                isLowerVersion = false;
            }
        } catch (Exception e) {}

        return isLowerVersion;
    }
}
