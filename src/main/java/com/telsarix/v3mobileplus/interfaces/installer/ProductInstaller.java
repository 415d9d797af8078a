/*
 * Checks whether a package is installed and usable, and launches install screens: a local APK
 * through the package installer, an arbitrary market URL, or the product's details page inside one
 * named store app. Every launcher adds FLAG_ACTIVITY_NEW_TASK so it works from a non-Activity
 * Context. Failure is reported only by -1 for a missing file or by the exception startActivity
 * throws.
 */
package com.telsarix.v3mobileplus.interfaces.installer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/**
 * V3 Mobile Plus 설치 화면을 여는 Intent 를 만든다.
 */
public class ProductInstaller {
    private static final String PRODUCT_DETAILS = "market://details?id=com.telsarix.v3mobileplus";
    private static final String PRIRALIO_STORE_PACKAGE = "com.priralio.appstore";
    private static final String ONE_STORE_PACKAGE = "com.skt.skaf.A000Z00040";
    private static final String OLLEH_MARKET_PACKAGE = "com.kt.olleh.storefront";

    /**
     * @return 패키지가 설치되어 있으면 true
     */
    public static boolean isInstallationProduct(Context context, String packageName) {
        try {
            // getApplicationInfo throws NameNotFoundException for an absent package, and that is
            // the only way this check reaches false.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return 설치되어 있으나 비활성화되었거나 한 번도 실행되지 않아 정지된(stopped) 상태이면 false, 그 외 true
     */
    public static boolean isUsableProduct(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            // FLAG_STOPPED is set for an app that was never launched or was force-stopped; either
            // that or being disabled makes this false.
            return info.enabled && (info.flags & ApplicationInfo.FLAG_STOPPED) == 0;
        } catch (PackageManager.NameNotFoundException e) {
            // An absent package counts as usable here, so this only flags installed but unusable
            // packages; pair it with isInstallationProduct to detect absence.
            return true;
        }
    }

    /**
     * 로컬 apk 파일의 설치 화면을 연다.
     *
     * @return 0 성공, 파일이 없으면 -1
     */
    public static int startLocalAPKInstaller(Context context, String path) {
        File apk = new File(path);
        // isFile is false both for a missing path and for a directory, and each gives -1.
        if (!apk.isFile()) {
            return -1;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // The read-URI grant lets the installer activity open the file that the URI points to.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
        return 0;
    }

    /**
     * 주어진 URL 의 설치 페이지를 연다. 열 수 있는 앱이 없으면 ActivityNotFoundException 을 던진다.
     *
     * @return 0 성공
     */
    public static int startOpenMarketInstaller(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return 0;
    }

    public static int installPriraLio(Context context) {
        return startStoreInstaller(context, PRIRALIO_STORE_PACKAGE);
    }

    public static int installTStore(Context context) {
        return startStoreInstaller(context, ONE_STORE_PACKAGE);
    }

    public static int installOllehMarket(Context context) {
        return startStoreInstaller(context, OLLEH_MARKET_PACKAGE);
    }

    public static int installOneStore(Context context) {
        return startStoreInstaller(context, ONE_STORE_PACKAGE);
    }

    /**
     * 지정한 스토어 앱으로 V3 Mobile Plus 상세 페이지를 연다.
     */
    private static int startStoreInstaller(Context context, String storePackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PRODUCT_DETAILS));
        // setPackage limits resolution to that store app, so if it isn't installed startActivity
        // throws ActivityNotFoundException instead of offering another market.
        intent.setPackage(storePackage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return 0;
    }
}
