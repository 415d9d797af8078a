/*
 * Encrypts and decrypts byte arrays block by block with SpongyCastle's SEED engine, using a fresh
 * engine per call and the 16-byte key fixed at construction. Decryption returns whole blocks with
 * any padding still attached.
 */
package com.telsarix.v3mobileplus.webinterface;

import org.spongycastle.crypto.engines.SEEDEngine;
import org.spongycastle.crypto.params.KeyParameter;

import java.util.Arrays;

/**
 * SEED (128-bit block, ECB) with the key taken from the first 16 bytes of the key string; the
 * plain text is zero padded to whole blocks, which the callers trim off after decrypting.
 */
public class TelsaRixSecuritySeed {
    private static final int BLOCK_SIZE = 16;

    private final byte[] mKey;

    public TelsaRixSecuritySeed(String _strKey) {
        // The key string's bytes use the platform default charset; "abc" becomes 3 bytes plus 13
        // zeros, and anything past 16 bytes is dropped.
        mKey = Arrays.copyOf(_strKey.getBytes(), BLOCK_SIZE);
    }

    public byte[] encrypt(byte[] _plain) {
        // Rounds up to whole blocks, with at least one block: 0 or 16 bytes give 16, and 17 give
        // 32. Trailing zero bytes of the plain text can't be told apart from padding.
        int length = (_plain.length + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
        return process(true, Arrays.copyOf(_plain, Math.max(length, BLOCK_SIZE)));
    }

    public byte[] decrypt(byte[] _cipher) {
        return process(false, _cipher);
    }

    private byte[] process(boolean _encrypt, byte[] _data) {
        if (_data.length % BLOCK_SIZE != 0) {
            throw new IllegalArgumentException("data is not a whole number of SEED blocks");
        }
        SEEDEngine engine = new SEEDEngine();
        engine.init(_encrypt, new KeyParameter(mKey));
        byte[] out = new byte[_data.length];
        for (int i = 0; i < _data.length; i += BLOCK_SIZE) {
            engine.processBlock(_data, i, out, i);
        }
        return out;
    }
}
