/*
 * Holds the same cipher-plus-MAC pair, but deriveKeys runs a single PBKDF2 call for 64 bytes and
 * splits the result: the first 32 bytes become the cipher key and the last 32 become the MAC key.
 * setKeys and setKeyBytes install keys directly and reset iterationCount to -1, while deriveKeys
 * stores its iterationLog2 there after success.
 */
package com.quarira.transkey.crypto2;

import android.annotation.SuppressLint;

import com.quarira.transkey.PopupWindows;
import com.quarira.transkey.Utils;
import com.quarira.transkey.pattern.zhanghai.PatternCell;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PbkdfCipherSuite extends CipherSuite {
	/**
	 * Set to the last successful iterationLog2, or -1 when keys came from setKeys or setKeyBytes
	 * or none are set yet.
	 */
	public int iterationCount = -1;

	@Override
	public int getIterationCount() {
		return iterationCount;
	}

	public String getPrfAlgorithm() {
		return PatternCell.decodeString("");
	}

	/**
	 * The single derivation in deriveKeys uses this salt for both keys.
	 */
	public byte[] getCipherSalt() {
		return new byte[] {};
	}

	public String getCipherTransformation() {
		return PopupWindows.decodeString("");
	}

	/**
	 * deriveKeys always produces 64 bytes split at 32 regardless of these values; they govern only
	 * setKeyBytes and getKeyLength.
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

	@Override
	public String getProviderName() {
		return PopupWindows.decodeString("");
	}

	public String getCipherKeyAlgorithm() {
		return PatternCell.decodeString("");
	}

	@Override
	public void setKeys(SecretKeySpec cipherKey, SecretKeySpec macKey)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			UnsupportedEncodingException, GeneralSecurityException {
		cipher = Cipher.getInstance(getCipherTransformation());
		this.cipherKey = cipherKey;
		hmac = Mac.getInstance(getMacAlgorithm());
		this.macKey = macKey;
		iterationCount = -1;
	}

	@Override
	public CipherSuite copy() {
		return new PbkdfCipherSuite();
	}

	@Override
	public int getKeyLength() {
		return (getCipherKeyBits() + getMacKeyBits()) / 8;
	}

	@Override
	public boolean isCipherAvailable() {
		try {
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
		// The buffer must be exactly 64 bytes with the defaults: bytes 0 to 31 are the cipher key
		// and bytes 32 to 63 are the MAC key.
		if (keyBytes.length != cipherKeyLength + macKeyLength) {
			throw new InvalidKeySpecException(PopupWindows.decodeString(""));
		}
		cipher = Cipher.getInstance(getCipherTransformation());
		cipherKey = new SecretKeySpec(keyBytes,
				0, cipherKeyLength, getCipherKeyAlgorithm());
		hmac = Mac.getInstance(getMacAlgorithm());
		macKey = new SecretKeySpec(keyBytes,
				cipherKeyLength, macKeyLength, getMacAlgorithm());
		iterationCount = -1;
	}

	@SuppressLint("NewApi")
	@Override
	public void deriveKeys(
			String password, int iterationLog2)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			UnsupportedEncodingException, GeneralSecurityException {
		// An empty password is rejected before any iteration checks or hashing.
		if (password.length() == 0) {
			throw new IllegalArgumentException(
					PatternCell.decodeString(""));
		}
		/*
		 * Values below 31 are exponents of two, values of 64 and above are
		 * used as the iteration count itself; everything else is rejected.
		 */
		if (iterationLog2 < 1 || (31 <= iterationLog2 && iterationLog2 < 64)) {
			throw new IllegalArgumentException(
					PopupWindows.decodeString(""));
		}
		// For example, 12 gives 4096 iterations; 30 gives 1 << 30, the largest shift that stays
		// positive in an int, which is why 31 to 63 are rejected above.
		final int iterationCount = (iterationLog2 < 64) ? 1 << iterationLog2 : iterationLog2;
		byte[] passwordBytes = password.getBytes(PatternCell.decodeString(""));
		// 64 bytes are requested so one PBKDF2 run supplies both 32-byte keys.
		byte[] key = Pbkdf2.pbkdf2(getPrfAlgorithm(), passwordBytes,
				getCipherSalt(), iterationCount, 64);
		cipher = Cipher.getInstance(getCipherTransformation());
		cipherKey = new SecretKeySpec(Utils.copyOfRange(key, 0, 32),
				getCipherKeyAlgorithm());
		hmac = Mac.getInstance(getMacAlgorithm());
		macKey = new SecretKeySpec(Utils.copyOfRange(key, 32, 64),
				getMacAlgorithm());
		// This is stored last, so a failure earlier in derivation leaves the previous value in
		// place.
		this.iterationCount = iterationLog2;
	}
}
