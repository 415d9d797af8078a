/*
 * Builds the hex key that identifies this app to the other side: a SHA-256 digest over the package
 * name bytes followed by each signing certificate's bytes. A lazily created singleton holds the
 * application context, and ContentProviderManager attaches the key to every request.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * V3 Mobile Plus 에 이 앱을 알리는 인증 키: 앱의 패키지명과 서명 인증서의 SHA-256 (hex)
 */
public class AuthManager {
    private static AuthManager instance = null;
    private final Context mContext;

    private AuthManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AuthManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthManager(context);
        }
        return instance;
    }

    /**
     * @return 인증 키, 만들 수 없으면 null
     */
    public String getAuthKey() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(mContext.getPackageName().getBytes("UTF-8"));
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            // Certificates are fed in array order, so the same certificates in another order give
            // another key.
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    digest.update(signature.toByteArray());
                }
            }
            StringBuilder key = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two lowercase hex digits, so a key is always 64 characters.
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
