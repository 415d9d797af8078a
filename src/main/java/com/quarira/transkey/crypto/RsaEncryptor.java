/*
 * Encrypts bytes with a public key given as Base64 X.509 text and returns the ciphertext inside a
 * text frame, or null on any failure; loading the class first puts the SpongyCastle provider at
 * the top of the JCA provider list.
 */
package com.quarira.transkey.crypto;

import android.util.Base64;

import com.quarira.transkey.util.DebugLog;
import com.quarira.transkey.util.SecureRandomSource;
import com.quarira.transkey.pattern.zhanghai.PatternCell;
import com.quarira.transkey.strings.StringTable;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class RsaEncryptor {
	private static final String emptyString = "";
   
	static {
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	// Random mix of lowercase letters and digits of the given length.
	private static String randomAlphaNumeric(int length) {
		SecureRandomSource random = SecureRandomSource.getInstance();
		StringBuffer text = new StringBuffer();
 
		for(int i = 0; i < length; ++i) {
			if(random.randomBoolean()) {
				text.append((char)(random.randomInt(26) + 97));
			} else {
				// append(int) writes decimal text, so each value from 0 to 9 adds one character,
				// just as a letter does.
				text.append(random.randomInt(10));
			}
		}
 
		return text.toString();
	}
 
	public static String encrypt(String publicKey, String padding, byte[] cipherText) {
		try {
			// Naming the provider makes the lookup throw when that provider is not installed,
			// which ends in the catch below.
			KeyFactory keyFactory = KeyFactory.getInstance(StringTable.e(""), PatternCell.xorDecode(""));
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(Base64.decode(publicKey, 0));
			PublicKey key = keyFactory.generatePublic(x509KeySpec);
			Cipher cipher = Cipher.getInstance(StringTable.e(""), PatternCell.xorDecode(""));
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] ciphertext = cipher.doFinal(cipherText);
			// Flag 0 is Base64.DEFAULT, which adds line breaks; a decoded substring is then
			// removed before the length is taken.
			String encoded = String.format(StringTable.e(""), Base64.encodeToString(ciphertext, 0));
			encoded = encoded.replace(PatternCell.xorDecode(""), "");
			// Fill the encrypted block up to 256 characters with random text.
			String random = randomAlphaNumeric(256 - encoded.length());
			// The filler is sized first, so encoded text plus filler totals 256 characters
			// whenever the encoded text is at most 256 long; e.g. 172 encoded characters get 84
			// filler characters, and above 256 the filler is empty.
			String encodedLength = String.valueOf(encoded.length());
			String paddingLength = String.valueOf(padding.length());
			int encodedSize = encodedLength.length();
			int paddingSize = paddingLength.length();
			
			// Left-pad both length fields to four characters.
			int i;
			// Runs 4 minus the digit count times, e.g. once for "172"; a length of five or more
			// digits gets no prefix.
			for(i = 0; i < 4 - encodedSize; ++i) {
				encodedLength = (new StringBuilder()).insert(0, StringTable.e("")).append(encodedLength).toString();
			}
 
			for(i = 0; i < 4 - paddingSize; ++i) {
				paddingLength = (new StringBuilder()).insert(0, PatternCell.xorDecode("")).append(paddingLength).toString();
			}
 
			// Frame order: encoded length field, encoded ciphertext, filler, padding length field,
			// padding.
			return (new StringBuilder()).insert(0, encodedLength).append(encoded).append(random).append(paddingLength).append(padding).toString();
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.debug(emptyString, (new StringBuilder()).insert(0, StringTable.e("")).append(e.getMessage()).toString());
			return null;
		}
	}
}
