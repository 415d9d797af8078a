/*
 * Holds a cipher and a MAC, each with its own key, and fills them in one of three ways: deriving
 * both keys from a password with PBKDF2, splitting one raw key buffer, or taking two ready-made
 * key specs. Each path looks up the Cipher and Mac instances by name and ends by setting
 * iterationCount. Key sizes, salts and algorithm names come from overridable getters, so
 * subclasses can change the MAC algorithm without touching the derivation or key-splitting logic.
 */
package com.quarira.transkey.crypto2;

import com.quarira.transkey.PopupWindows;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AesCipherSuite extends CipherSuite {
	/**
	 * Holds the iterationLog2 passed to the last successful deriveKeys call; it is -1 before any
	 * derivation and after keys are installed directly through setKeys or setKeyBytes.
	 */
	private int iterationCount = -1;

	@Override
	public int getIterationCount() {
		return iterationCount;
	}

	/**
	 * deriveKeys takes the salts for its two derivations from this getter and getMacSalt, so
	 * overriding either one changes the derived keys.
	 */
	public byte[] getCipherSalt() {
		return new byte[] {};
	}

	public byte[] getMacSalt() {
		return new byte[] {};
	}

	@Override
	public void deriveKeys(
			String password, int iterationLog2)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			UnsupportedEncodingException, GeneralSecurityException {
		// The Cipher is looked up before any PBKDF2 work, so an unavailable transformation fails
		// before the slow derivation starts.
		cipher = Cipher.getInstance(getCipherTransformation());
		cipherKey = deriveKey(getPrfAlgorithm(), getCipherKeyAlgorithm(),
				password, getCipherSalt(), iterationLog2, getCipherKeyBits());
		hmac = Mac.getInstance(getMacAlgorithm());
		macKey = deriveKey(getPrfAlgorithm(), getMacAlgorithm(), password,
				getMacSalt(), iterationLog2, getMacKeyBits());
		// This is set last, so if either derivation throws, the previous value stays in place.
		iterationCount = iterationLog2;
	}

	public String getPrfAlgorithm() {
		return "";
	}

	public String getCipherKeyAlgorithm() {
		return PopupWindows.decodeString("");
	}

	/**
	 * Encodes the password to bytes, turns iterationLog2 into an iteration count, runs PBKDF2 for
	 * keyLength / 8 bytes, and wraps the result as a key for algorithmName.
	 */
	private static SecretKeySpec deriveKey(
			String prfAlgorithm, String algorithmName,
			String password, byte[] salt, int iterationLog2, int keyLength)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			UnsupportedEncodingException, GeneralSecurityException {
		// An empty password is rejected before any encoding or hashing takes place.
		if (password.length() == 0) {
			throw new IllegalArgumentException(PopupWindows.decodeString(""));
		}
		/*
		 * Values below 32 are exponents of two, values of 64 and above are
		 * used as the iteration count itself; everything else is rejected.
		 */
		if (iterationLog2 < 1 || (32 <= iterationLog2 && iterationLog2 < 64)) {
			throw new IllegalArgumentException(PopupWindows.decodeString(""));
		}
		byte[] passwordBytes = password.getBytes(PopupWindows.decodeString(""));
		// For example, 10 gives 1 << 10 = 1024 iterations, while 100 is used directly as 100
		// iterations.
		final int iterationCount = (iterationLog2 < 64) ? 1 << iterationLog2 : iterationLog2;
		// keyLength is in bits, so the default 256 asks PBKDF2 for 32 bytes.
		byte[] key = Pbkdf2.pbkdf2(
				prfAlgorithm, passwordBytes, salt, iterationCount, keyLength / 8);
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, algorithmName);
		return secretKeySpec;
	}

	@Override
	public boolean isCipherAvailable() {
		try {
			// On success, the new Cipher is also stored in the cipher field; any exception is
			// reported as false.
			cipher = Cipher.getInstance(getCipherTransformation());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void setKeyBytes(byte[] keyBytes)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			UnsupportedEncodingException, GeneralSecurityException {
		int cipherKeyLength = getCipherKeyBits() / 8;
		int macKeyLength = getMacKeyBits() / 8;
		// With the default sizes, the buffer must be exactly 32 + 32 = 64 bytes; the first 32
		// become the cipher key and the next 32 become the MAC key.
		if (keyBytes.length != cipherKeyLength + macKeyLength) {
			throw new InvalidKeySpecException(PopupWindows.decodeString(""));
		}
		cipher = Cipher.getInstance(getCipherTransformation());
		cipherKey = new SecretKeySpec(
				keyBytes, 0, cipherKeyLength, getCipherKeyAlgorithm());
		hmac = Mac.getInstance(getMacAlgorithm());
		macKey = new SecretKeySpec(
				keyBytes, cipherKeyLength, macKeyLength, getMacAlgorithm());
		iterationCount = -1;
	}

	@Override
	public int getKeyLength() {
		// With the defaults this is (256 + 256) / 8 = 64, the same length that setKeyBytes
		// requires.
		return (getCipherKeyBits() + getMacKeyBits()) / 8;
	}

	@Override
	public void setKeys(SecretKeySpec cipherKey, SecretKeySpec macKey)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			UnsupportedEncodingException, GeneralSecurityException {
		// The two specs are stored as given, with no check on their length or algorithm.
		cipher = Cipher.getInstance(getCipherTransformation());
		this.cipherKey = cipherKey;
		hmac = Mac.getInstance(getMacAlgorithm());
		this.macKey = macKey;
		iterationCount = -1;
	}

	@Override
	public String getProviderName() {
		return PopupWindows.decodeString("");
	}

	@Override
	public CipherSuite copy() {
		// Returns a fresh instance with no cipher, keys or iteration state.
		return new AesCipherSuite();
	}

	public String getCipherTransformation() {
		return PopupWindows.decodeString("");
	}

	/**
	 * Overriding this changes both the derived key length and the point where setKeyBytes splits
	 * its buffer.
	 */
	public int getCipherKeyBits() {
		return 256;
	}

	public int getMacKeyBits() {
		return 256;
	}

	public String getMacAlgorithm() {
		return "";
	}
}
