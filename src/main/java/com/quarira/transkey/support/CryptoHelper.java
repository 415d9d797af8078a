/*
 * keyedHash does the whole job in each call, while prfAlgorithm only names HmacSHA1 for callers
 * that build a key derivation.
 */
package com.quarira.transkey.support;

import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The keypads' keyed hash (HMAC-SHA256, truncated) and the PRF the key derivation uses.
 */
public class CryptoHelper {
    private static final String KEYED_HASH = "HmacSHA256";
    private static final String PRF = "HmacSHA1";

    /**
     * @return the first length bytes of HMAC-SHA256(key, data as UTF-8)
     */
    public static byte[] keyedHash(String data, byte[] key, int length) {
        try {
            Mac mac = Mac.getInstance(KEYED_HASH);
            mac.init(new SecretKeySpec(key, KEYED_HASH));
            // UTF-8 is named so that the hash does not depend on the device's default charset.
            byte[] hash = mac.doFinal(data.getBytes(Charset.forName("UTF-8")));
            // The output is capped at the 32-byte digest: length 16 keeps the first 16 bytes, 40
            // still gives 32, and a negative length throws, wrapped like every other failure in
            // IllegalStateException.
            byte[] out = new byte[Math.min(length, hash.length)];
            System.arraycopy(hash, 0, out, 0, out.length);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The PBKDF2 PRF name. */
    public static String prfAlgorithm() {
        return PRF;
    }
}
