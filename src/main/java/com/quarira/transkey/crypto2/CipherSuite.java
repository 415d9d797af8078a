/*
 * Abstract contract for a suite that pairs a Cipher with a Mac, each with its own key, held in
 * public fields that subclasses fill through setKeyBytes, setKeys or deriveKeys. It also provides
 * a static helper that reverses a per-character XOR mask.
 */
package com.quarira.transkey.crypto2;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherSuite {
	/**
	 * These fields stay null until one of the key-setting methods runs; callers read them
	 * directly.
	 */
	public Cipher cipher;
	public SecretKeySpec cipherKey;
	public Mac hmac;
	public SecretKeySpec macKey;

	public abstract void setKeyBytes(byte[] keyMaterial)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			UnsupportedEncodingException, GeneralSecurityException;

	public abstract void setKeys(SecretKeySpec cipherKey, SecretKeySpec hmacKey)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			UnsupportedEncodingException, GeneralSecurityException;

	public abstract void deriveKeys(String password, int iterationLog2)
			throws NoSuchAlgorithmException,
			InvalidKeySpecException, UnsupportedEncodingException,
			GeneralSecurityException;

	public abstract int getIterationCount();

	public abstract int getKeyLength();

	public abstract CipherSuite copy();

	public abstract boolean isCipherAvailable();

	public abstract String getProviderName();

	// Removes the alternating XOR mask, working from the last character backwards.
	public static String decodeString(String encoded) {
	    // The last character is XORed with 'e', the one before it with '@', and so on,
	    // alternating; so for length 3, indexes 2 and 0 use 'e' and index 1 uses '@'. An empty
	    // input yields an empty string.
	    final int N = encoded.length();
	    char[] buf = new char[N];
	    int i = N - 1;
	    while (true) {
	      if (i < 0) {
	        break;
	      }
	      buf[i] = (char) (encoded.charAt(i) ^ 'e');
	      --i;
	      if (i < 0) {
	        break;
	      }
	      buf[i] = (char) (encoded.charAt(i) ^ '@');
	      --i;
	    }
	    return new String(buf);
	  }
}
