/*
 * Reads the policy rules asset once as text with loadJSONFromAsset, then hands that text to
 * compareCertOID for each check. compareCertOID stores the organisation it was given in static
 * state that getCaOrg returns later. All state is static, so the last check from any caller wins.
 */
package com.nortevia.xecure.util;

import android.content.Context;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The UCPID certificate policy configuration: for each CA organisation code, the policy OIDs that
 * identity consent accepts, read from the app's asset ucpid_oid_config.json
 * ({"caOrgList":[{"caOrg":"...","oidList":["..."]}]}).
 */
public class OIDManager {
    public static final String CONFIG_ASSET = "ucpid_oid_config.json";

    private static String mCaOrg = "";

    /**
     * @return the configuration text, or null when the asset can't be read
     */
    public static String loadJSONFromAsset(Context context) {
        try {
            InputStream in = context.getAssets().open(CONFIG_ASSET);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns zero or less, collecting the raw bytes before decoding them
            // once as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            XSLog.e("[OIDManager][" + CONFIG_ASSET + " read failed.]");
            return null;
        }
    }

    /**
     * Records the certificate's CA organisation (getCaOrg) and checks its policy OID.
     *
     * @return 0 when the configuration allows oid for caOrg, 1 otherwise
     */
    public static int compareCertOID(String config, String oid, String caOrg) {
        // Recorded before parsing, so getCaOrg reports the organisation even when the config
        // cannot be read. Null is stored as "".
        mCaOrg = caOrg == null ? "" : caOrg;
        try {
            // A missing caOrgList, wrong JSON types or unparsable text all throw inside this try.
            // The result is then 1, the same as an OID that is not allowed.
            JSONArray caOrgList = (JSONArray) ((JSONObject) new JSONParser().parse(config)).get("caOrgList");
            for (Object entry : caOrgList) {
                JSONObject ca = (JSONObject) entry;
                // Both comparisons are exact string matches. A caOrg may appear in several
                // entries, and any entry that lists the OID allows it.
                if (mCaOrg.equals(ca.get("caOrg")) && ((JSONArray) ca.get("oidList")).contains(oid)) {
                    return 0;
                }
            }
        } catch (Exception e) {
            XSLog.e("[OIDManager][oid config unreadable.]");
        }
        return 1;
    }

    /**
     * @return the CA organisation code of the certificate last checked
     */
    public static String getCaOrg() {
        return mCaOrg;
    }
}
