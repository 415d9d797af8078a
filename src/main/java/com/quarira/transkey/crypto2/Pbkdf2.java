/*
 * Implements PBKDF2 over a Mac. pbkdf2 keys the Mac with the password and allocates the output,
 * then pbkdf2Fill builds each output block by MACing the salt followed by a 4-byte big-endian
 * block index. It then feeds each result back into the MAC for the remaining iterations,
 * XOR-accumulating every result.
 */
package com.quarira.transkey.crypto2;

import com.quarira.transkey.strings.StringTable;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Pbkdf2 {
	public static void pbkdf2Fill(
			Mac mac, byte[] salt, int iterations, byte[] out, int keyLength)
			throws GeneralSecurityException {
		final int digestSize = mac.getMacLength();

		// The derived key may span at most 2^32 - 1 blocks.
		if (keyLength > (Math.pow(2, 32) - 1) * digestSize) {
			throw new GeneralSecurityException(
					StringTable.decodeString(""));
		}
		byte[] u = new byte[digestSize];
		byte[] xorbuf = new byte[digestSize];
		// idx holds the salt followed by the block index; the salt is copied in once, and only the
		// last four bytes are rewritten for each block.
		byte[] idx = new byte[salt.length+4];
		// For example, keyLength 64 with a 20-byte digest gives ceil(3.2) = 4 blocks, with a last
		// block of 64 - 60 = 4 bytes.
		final int blockCount = (int) Math.ceil((double) keyLength / digestSize);
		final int lastBlocksize = keyLength - (blockCount - 1) * digestSize;
		System.arraycopy(salt, 0, idx, 0, salt.length);
		for (int i = 1; i <= blockCount; i++) {
			idx[salt.length+0] = (byte) ((i >> 24) & 0xFF);
			idx[salt.length+1] = (byte) ((i >> 16) & 0xFF);
			idx[salt.length+2] = (byte) ((i >> 8) & 0xFF);
			idx[salt.length+3] = (byte) ((i >> 0) & 0xFF);
			mac.update(idx);
			// doFinal resets the Mac while keeping its key, so each chain step starts from a clean
			// state.
			mac.doFinal(u, 0);
			System.arraycopy(u, 0, xorbuf, 0, digestSize);
			// With iterations of 1 or less, the block is just the first MAC output.
			for (int j = 1; j < iterations; j++) {
				mac.update(u);
				mac.doFinal(u, 0);
				for (int k = 0; k < digestSize; k++) {
					xorbuf[k] ^= u[k];
				}
			}
			// Only the final block is truncated to lastBlocksize; all earlier blocks are written
			// whole.
			System.arraycopy(
					xorbuf, 0, out, (i - 1) * digestSize,
					(i == blockCount ? lastBlocksize : digestSize));
		}
	}

	public static byte[] pbkdf2(
			String algorithmName, byte[] password, byte[] salt, int iterations,
			int keyLength)
			throws GeneralSecurityException {
		Mac mac = Mac.getInstance(algorithmName);
		// The password bytes are used as the HMAC key.
		mac.init(new SecretKeySpec(password, algorithmName));
		byte[] out = new byte[keyLength];
		pbkdf2Fill(mac, salt, iterations, out, keyLength);
		return out;
	}
}
