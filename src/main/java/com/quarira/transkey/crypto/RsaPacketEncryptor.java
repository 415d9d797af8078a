/*
 * Encrypts byte arrays with a public key given as Base64 X.509 text and returns text, or null on
 * any failure. encryptPayload frames one ciphertext as a length field, the Base64 text, random
 * filler up to 256 characters, a padding length field and the padding. encryptPair appends a
 * second, unframed Base64 ciphertext to that frame. Both reach rsaEncrypt, which looks up
 * algorithms without naming a provider.
 */
package com.quarira.transkey.crypto;

import android.util.Base64;

import com.quarira.transkey.crypto2.CipherSuite;
import com.quarira.transkey.util.SecureRandomSource;
import com.quarira.transkey.pattern.zhanghai.PatternCodec;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class RsaPacketEncryptor {
	private static String name = "TransKeyRSA";

	public static String encryptPair(String publicKey, String padding, byte[] digest, byte[] cipherText) {
		try {
			String result = encryptPayload(publicKey, padding, digest);
			// Each array is encrypted in its own cipher call with the same key, and this second
			// one gets no length field.
			result = appendEncoded(result, rsaEncrypt(publicKey, cipherText));
			result = result.replace(PatternCodec.xorDecode(""), "");
			return result;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return null;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
 
	// Random mix of lowercase letters and digits of the given length.
	private static String randomAlphaNumeric(int length) {
		SecureRandomSource random = SecureRandomSource.getInstance();
		StringBuffer text = new StringBuffer();

		// Each pass adds exactly one character, so a zero or negative length gives an empty
		// string.
		for(int i = 0; i < length; ++i) {
			if(random.randomBoolean()) {
				text.append((char)(random.randomInt(26) + 97));
			} else {
				text.append(random.randomInt(10));
			}
		}

		return text.toString();
	}
 
	public static String encryptPayload(String publicKey, String padding, byte[] cipherText) {
		String encoded = "";
		try {
			byte[] ciphertext = rsaEncrypt(publicKey, cipherText);
			// The decoded substring is removed before the length is measured, so the filler and
			// the length field reflect the shortened text.
			encoded = (String.format(PatternCodec.xorDecode(""), Base64.encodeToString(ciphertext, 0))).replace(CipherSuite.decodeString(""), "");
			// Fill the encrypted block up to 256 characters with random text.
			String random = randomAlphaNumeric(256 - encoded.length());
			// E.g. 344 encoded characters give a negative fill, hence no filler, and a three-digit
			// field that gets one prefix.
			String encodedLength = String.valueOf(encoded.length());
			String paddingLength = String.valueOf(padding.length());
			int encodedSize = encodedLength.length();
			int paddingSize = paddingLength.length();
 
			// Left-pad both length fields to four characters.
			int i;
			for(i = 0; i < 4 - encodedSize; ++i) {
				encodedLength = (new StringBuilder()).insert(0, PatternCodec.xorDecode("")).append(encodedLength).toString();
			}
 
			for(i = 0; i < 4 - paddingSize; ++i) {
				paddingLength = (new StringBuilder()).insert(0, CipherSuite.decodeString("")).append(paddingLength).toString();
			}
 
			encoded = (new StringBuilder()).insert(0, encodedLength).append(encoded).append(random).append(paddingLength).append(padding).toString();
			// This removal runs after the length fields are fixed, so they count characters as
			// they stood before it.
			encoded = encoded.replace(PatternCodec.xorDecode(""), "");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return null;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
 
		return encoded;
	}
 
	private static byte[] rsaEncrypt(String publicKey, byte[] cipherText) throws Exception {
		// With no provider named, the JCA uses the most preferred installed provider that supports
		// the decoded names.
		KeyFactory keyFactory = KeyFactory.getInstance(CipherSuite.decodeString(""));
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(Base64.decode(publicKey, 0));
		PublicKey key = keyFactory.generatePublic(x509KeySpec);
		Cipher cipher = Cipher.getInstance(PatternCodec.xorDecode(""));
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(cipherText);
	}
 
	private static String appendEncoded(String ss, byte[] bs) {
		// Flag 0 keeps the Base64.DEFAULT line breaks, and the text is appended to ss with no
		// length framing.
		String encodeStr = String.format(CipherSuite.decodeString(""), Base64.encodeToString(bs, 0));
		ss = (new StringBuilder()).insert(0, ss).append(encodeStr).toString();
		return ss;
	}
}
