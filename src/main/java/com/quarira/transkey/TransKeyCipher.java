/*
 * Wraps a SpongyCastle SEEDEngine: a key must be generated or set first, then encryptData and
 * decryptData run whole 16-byte blocks through a fresh engine on each call, so no state carries
 * from one call to the next. Hex formatting and 16-bit key-code word helpers sit alongside as
 * static utilities.
 */
package com.quarira.transkey;

import org.spongycastle.crypto.engines.SEEDEngine;
import org.spongycastle.crypto.params.KeyParameter;

import java.security.SecureRandom;

/**
 * The keypads' block cipher: SEED with a 16-byte secure key, each 16-byte block encrypted or
 * decrypted on its own. Only "SEED" is served; another algorithm name fails on use.
 */
public class TransKeyCipher {
    public static final int BLOCK_SIZE = 16;
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final String algorithm;
    /**
     * Null until generateSecureKey or setSecureKey runs; process hands it straight to
     * KeyParameter, so one of them must come first.
     */
    private byte[] secureKey = null;

    public TransKeyCipher() {
        this("SEED");
    }

    public TransKeyCipher(String algorithm) {
        this.algorithm = algorithm;
    }

    /** A fresh random 16-byte secure key. */
    public void generateSecureKey() {
        secureKey = new byte[BLOCK_SIZE];
        new SecureRandom().nextBytes(secureKey);
    }

    public void setSecureKey(byte[] key) {
        // Stores a copy, so later changes to the caller's array don't alter the key; getSecureKey,
        // though, hands out the stored array itself.
        secureKey = key == null ? null : key.clone();
    }

    public byte[] getSecureKey() {
        return secureKey;
    }

    public byte[] encryptData(byte[] data, int length) {
        return process(true, data, length);
    }

    public byte[] decryptData(byte[] data, int length) {
        return process(false, data, length);
    }

    private byte[] process(boolean encrypt, byte[] data, int length) {
        if (!"SEED".equals(algorithm)) {
            throw new IllegalStateException("unsupported cipher: " + algorithm);
        }
        // For example, length 32 runs two blocks at offsets 0 and 16, while 20 is rejected; bytes
        // of data past length are ignored.
        if (length % BLOCK_SIZE != 0 || length > data.length) {
            throw new IllegalArgumentException("length must be whole blocks of the data: " + length);
        }
        SEEDEngine engine = new SEEDEngine();
        engine.init(encrypt, new KeyParameter(secureKey));
        byte[] out = new byte[length];
        for (int offset = 0; offset < length; offset += BLOCK_SIZE) {
            engine.processBlock(data, offset, out, offset);
        }
        return out;
    }

    /** Lower-case hex, two digits a byte. */
    public static String asHexString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes sign extension: byte -1 shifted right stays -1, and & 0x0f turns it
            // into 15, giving 'f'.
            out[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
            out[2 * i + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    /** A character as the key-code word the keypads carry. */
    public static int ENC_WORD(char c) {
        return c & 0xffff;
    }

    /** A key-code word back to its character. */
    public static int DEC_WORD(int word) {
        return word & 0xffff;
    }
}
