/*
 * Wraps a SecureRandom for ints, bytes and booleans. All instances share one static generator, and
 * getInstance hands out the single instance kept by SecureRandomHolder.
 */
package com.quarira.transkey.util;

import com.quarira.transkey.StringDecoder;
import com.quarira.transkey.pattern.zhanghai.PatternCodec;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SecureRandomSource {

    private static SecureRandom random;
    private final String tag = getClass().getSimpleName();
    /**
     * Package-private, so instances come from the holder. A failed algorithm lookup is only
     * logged, and the methods below then have no generator.
     */
    SecureRandomSource(){

        try {
            DebugLog.debug(tag, StringDecoder.decode(""));
            random = SecureRandom.getInstance(PatternCodec.xorDecode(""));

        } catch (NoSuchAlgorithmException e) {
            DebugLog.debug(tag, StringDecoder.decode("") + e.getMessage());
        }
   }

    /**
     * Returns 0 to bound − 1; bound must be positive.
     */
    public int randomInt(int bound){
        return random.nextInt(bound);
    }

    public static SecureRandomSource getInstance(){
        return SecureRandomHolder.source;
    }

    public void fillRandomBytes(byte[] bytes) {
       random.nextBytes(bytes);
    }

    public boolean randomBoolean(){
        return random.nextBoolean();
    }
}
