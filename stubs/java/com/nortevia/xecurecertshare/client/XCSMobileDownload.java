package com.nortevia.xecurecertshare.client;

import android.util.Base64;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the certificate-sharing library's download client (another library's, not to be
 * had here), talking to the relay over HTTP: on creation it asks the relay for an authentication
 * code (POST /xcs/code); downloadCertificate fetches what the PC uploaded under it
 * (GET /xcs/download?code=), a JSON package {"signCert": Base64, "signPri": Base64}.
 */
public class XCSMobileDownload {
    private static final int TIMEOUT = 10000;

    private final String mRelayAddress;
    private volatile String mAuthenticateCode;

    public XCSMobileDownload(String relayAddress) {
        mRelayAddress = relayAddress;
        byte[] code = request("POST", "/xcs/code");
        mAuthenticateCode = code == null ? null : new String(code).trim();
    }

    /**
     * @return the relay's code, or null when the relay could not be reached
     */
    public String getAuthenticateCode() {
        return mAuthenticateCode;
    }

    /**
     * @return {signCert, signPri}, or null when nothing was uploaded or the package is unreadable
     */
    public byte[][] downloadCertificate() {
        if (mAuthenticateCode == null) {
            return null;
        }
        byte[] body = request("GET", "/xcs/download?code=" + mAuthenticateCode);
        if (body == null) {
            return null;
        }
        try {
            JSONObject certificate = new JSONObject(new String(body, "UTF-8"));
            return new byte[][]{Base64.decode(certificate.getString("signCert"), Base64.DEFAULT),
                    Base64.decode(certificate.getString("signPri"), Base64.DEFAULT)};
        } catch (Exception e) {
            return null;
        }
    }

    public void releaseObject() {
        mAuthenticateCode = null;
    }

    /** The body of a 200 answer, or null. */
    private byte[] request(String method, String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mRelayAddress + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (XCSInitialize.sPackageName != null) {
                connection.setRequestProperty("X-XCS-Package", XCSInitialize.sPackageName);
            }
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.getOutputStream().close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
