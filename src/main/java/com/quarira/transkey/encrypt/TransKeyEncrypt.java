/*
 * Turns a typed character array into hex ciphertext, one 16-byte block per character: byte 0 marks
 * the keypad type, byte 1 the key's position, and 14 random bytes fill the rest before
 * TransKeyCipher encrypts the block under the caller's secure key. Each encrypt call first runs
 * clear, then builds three results in instance fields: the block hex, a keyed-hash prefix plus
 * that hex, and a hash-prefixed version padded with random blocks to at least 32 blocks. It
 * returns the one the encoding type selects. Failures return null and leave a code for
 * getLastError. The static RSA and ECC methods only forward their arguments to other encryptors.
 */
package com.quarira.transkey.encrypt;

import com.quarira.transkey.PopupWindows;
import com.quarira.transkey.TransKeyCipher;
import com.quarira.transkey.crypto.RsaEncryptor;
import com.quarira.transkey.crypto.RsaPacketEncryptor;
import com.quarira.transkey.pattern.zhanghai.PatternCell;
import com.quarira.transkey.support.CryptoHelper;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class TransKeyEncrypt
{
	private String prefixedResult;
	private byte[] randomBytes;
	private int lastError;
	private String accumulatedHex;
	public static final int SYMBOL_KEYPAD_TYPE = 0x09;
	private final String blank = "";
	/**
	 * Encrypted character blocks in input order, grown by one block per character. blockCount
	 * counts the blocks and sizes the next copy.
	 */
	private byte[] cipherBytes = null;
	private int blockCount = 0;
	/**
	 * Plain block being built: byte 0 is the keypad type plus one, byte 1 the key index plus one,
	 * and bytes 2 to 15 are random. encrypt replaces it with a new zeroed array after the
	 * character loop and again after the padding loop.
	 */
	private byte[] blockBuffer;
	private String hexCipherText;
	public static final int QWERTY_LOWER_KEYPAD_TYPE = 0x05;
	/**
	 * Searched with a character's ENC_WORD code, and the match position plus one becomes block
	 * byte 1. The three key-code arrays are static and not final, so every instance sees the same
	 * contents.
	 */
	private static int[] lowerKeyCodes = new int[]{};
	public static final int ERR_MTKENCRYPT_CREATESECURERANDOM = -3;
	public static final int ERR_MTKENCRYPT_INVALIDENCODINGTYPE = -2;
	public static final int ENCODING_CIPHER_EX_WITHPADDING = 3;
	public static final int ENCODING_CIPHER_EX = 2;
	public static final int QWERTY_UPPER_KEYPAD_TYPE = 0x06;
	private static int[] upperKeyCodes = new int[]{};
	public static final int ERR_MTKENCRYPT_INVALIDPLAIN = -1;
	public static final int ENCODING_CIPHER = 1;
	public static final int ERR_MTKENCRYPT_ENCRYPT = -4;
	public static final int ERR_MTKENCRYPT_NORMAL = 0;
	private static int[] symbolKeyCodes = new int[]{};

	/**
	 * 
	 * 생성자
	 */
	public TransKeyEncrypt() {
		// Fourteen random bytes plus the two header bytes fill exactly the 16-byte block that
		// encrypt passes to the cipher.
		randomBytes = new byte[14];
		blockBuffer = new byte[16];
		clear();
	}

	/**
	 * 초기화
	 */
	public void clear()
	{
		lastError = ERR_MTKENCRYPT_NORMAL;

		//reset
		cipherBytes = null;
        blockCount = 0;
        hexCipherText = null;
        prefixedResult = null;
        accumulatedHex = null;
	}

	/**
	 * These static methods keep no state, pass their arguments on unchanged and never touch
	 * lastError.
	 */
	public static String encryptSecureKeyByRSA(String rsaPublicKey, String inputCipherData, byte[] keyBytes, byte[] IvBytes)
	{
		return RsaPacketEncryptor.encryptPair(rsaPublicKey, inputCipherData, keyBytes, IvBytes);
		
	}
	public static String encryptSecureKeyByRSA(String rsaPublicKeyString, String seedKey, byte[] rsaArgumentsBuffer)
	{
		return RsaPacketEncryptor.encryptPayload(rsaPublicKeyString, seedKey, rsaArgumentsBuffer);
	}

	public static String encryptSecureKeyByECC(String publicKeyString, String messageString, byte[] eccArgumentsBuffer)
	{
		return RsaEncryptor.encrypt(publicKeyString, messageString, eccArgumentsBuffer);
	}
	
	/**
     * 입력된 문자 배열을 16바이트 블록 단위로 암호화한다.
     * @param plain : 입력된 문자 배열
     * @param secureKey : 암호화 키
     * @param encodingType : 결과 인코딩 방식
     * @return 인코딩된 hex 문자열, 오류 시 null
     */
	public String encrypt(final char[] plain, final byte[] secureKey, final int encodingType) {
		int i;
		TransKeyCipher cipher;
		// Resetting first means a call that fails returns null while hexCipherText, prefixedResult
		// and accumulatedHex are still null, so no earlier call's output survives.
		clear();

		// A null or zero-length input is rejected before any cipher is created.
		if(plain == null || plain.length < 1) {
			lastError = ERR_MTKENCRYPT_INVALIDPLAIN;
			return null;
		}

		cipher = new TransKeyCipher();
		cipher.setSecureKey(secureKey);
        int length = plain.length; 
        for(i=0; i<length; i++) { //실제 데이터의 길이 만큼
            char currentChar = plain[i];
            
            int keyboardType = keypadTypeOf(currentChar);
            // keypadTypeOf returns only these three types, so exactly one case sets bytes 0 and 1
            // for every character.
            switch(keyboardType) {
            case QWERTY_LOWER_KEYPAD_TYPE: {
                blockBuffer[0] = (byte) (QWERTY_LOWER_KEYPAD_TYPE+1);
                blockBuffer[1] = (byte) (indexOf(lowerKeyCodes, TransKeyCipher.ENC_WORD(currentChar))+1);
                break;
            }
            case QWERTY_UPPER_KEYPAD_TYPE: {
                blockBuffer[0] = (byte) (QWERTY_UPPER_KEYPAD_TYPE+1);
                blockBuffer[1] = (byte) (indexOf(upperKeyCodes, TransKeyCipher.ENC_WORD(currentChar))+1);
                break;
            }
            case SYMBOL_KEYPAD_TYPE: {
                blockBuffer[0] = (byte) (SYMBOL_KEYPAD_TYPE+1);
                blockBuffer[1] = (byte) (indexOf(symbolKeyCodes, TransKeyCipher.ENC_WORD(currentChar))+1);
                break;
            }
            default: break;
            }

            
			try
			{
				// Fills bytes 2 to 15. If the named algorithm is unavailable, the catch below uses
				// a default SecureRandom. Any other failure aborts the whole call.
				SecureRandom rnd = SecureRandom.getInstance(PatternCell.xorDecode(""));
				rnd.nextBytes(randomBytes);
				System.arraycopy(randomBytes, 0, blockBuffer, 2, randomBytes.length);
			}
			catch(NoSuchAlgorithmException ex)
			{
				SecureRandom rand = new SecureRandom();
				byte[] r = new byte[14];
				rand.nextBytes(r);
				System.arraycopy(r, 0, blockBuffer, 2, 14);
				ex.printStackTrace();
			}
			catch(Exception ex)
			{
				lastError = ERR_MTKENCRYPT_CREATESECURERANDOM;
				ex.printStackTrace();
				return null;
			}
			randomBytes = new byte[14];

			// Runs after the switch, so for a space it overwrites whatever the switch wrote. Byte
			// 0 becomes 0x06, the same value the lowercase case writes (5 + 1).
			if (currentChar == ' ') {
				blockBuffer[0] = 0x06;
				blockBuffer[1] = 0x25;
			}

			try {
				byte[] encryptedBuffer = cipher.encryptData(blockBuffer, 16);
				 if (blockCount > 0)
	             {
					 /**
	                  * ([blockCount]*[CIPHER_BLOCK_SIZE]) 크기의 새로운 Byte 배열에
	                  * 현재까지 암호화 된 데이터였던 바이트배열과 암호화 후 바이트배열을
	                  * arraycopy로 이어 붙인다.
	                  */
	                byte[] cipherbyte = new byte[(blockCount + 1) * 16];
	                // Example: on the third character blockCount is 2, so a 48-byte array receives
	                // the 32 existing bytes and then the new block at offset 32.
	                System.arraycopy(cipherBytes, 0, cipherbyte, 0,
	                        cipherBytes.length);
	                System.arraycopy(encryptedBuffer, 0, cipherbyte,
	                        cipherBytes.length, encryptedBuffer.length);
	                cipherBytes = cipherbyte;
	             }
				else //1번째 데이터 부터는 cipherBytes에 입력
	             {
	                cipherBytes = encryptedBuffer;
	             }
				 blockCount++;
			}
			catch(Exception ex) {
				lastError = ERR_MTKENCRYPT_ENCRYPT;
				ex.printStackTrace();
				return null;
			}

		}
		// A zeroed buffer makes every padding block carry 0 in bytes 0 and 1. No character block
		// has byte 0 equal to 0, since those always get 6, 7 or 10.
		blockBuffer = new byte[16];
		/* 1. Result1: 입력 길이만큼 암호화한 블록들의 hex 문자열 */
        hexCipherText = TransKeyCipher.asHexString(cipherBytes);
        
        /* 2. Result2: keyedHash(result1) + result1 */
        accumulatedHex = hexCipherText;
        // The hex is lowercased before hashing, so the hash input does not depend on the letter
        // case asHexString produces.
        byte[] symbolHashBytes = CryptoHelper.keyedHash(accumulatedHex.toLowerCase(), secureKey, 16);
        String hexSymbolHash = TransKeyCipher.asHexString(symbolHashBytes);
        prefixedResult = new StringBuilder().insert(0, hexSymbolHash).append(hexCipherText).toString();
        
        /* 3. 32 자리가 안 될 때 남는 글자수만큼 랜덤 블록을 암호화하여 accumulatedHex에 이어 붙인다 */
        for(i=0; i<32-plain.length; i++) {

			try
			{
				SecureRandom rnd = SecureRandom.getInstance(PopupWindows.decodeString(""));
				rnd.nextBytes(randomBytes);
				System.arraycopy(randomBytes, 0, blockBuffer, 2, randomBytes.length);
			}
			catch(NoSuchAlgorithmException ex)
			{
				SecureRandom rand = new SecureRandom();
				byte[] r = new byte[14];
				rand.nextBytes(r);
				System.arraycopy(r, 0, blockBuffer, 2, 14);
                ex.printStackTrace();
			}
			catch(Exception ex)
			{
				lastError = ERR_MTKENCRYPT_CREATESECURERANDOM;
				ex.printStackTrace();
				return null;
			}
			randomBytes = new byte[14];
            byte[] dataBytes = cipher.encryptData(blockBuffer, 16);
            String hexPlaintextBytes = toHexString(dataBytes);
            accumulatedHex = new StringBuilder().insert(0, accumulatedHex).append(hexPlaintextBytes).toString();
		}
		blockBuffer = new byte[16];
        // The final hash covers the character blocks and all padding blocks, and is placed in
        // front of them.
        byte[] symbolBytes = CryptoHelper.keyedHash(accumulatedHex.toLowerCase(), secureKey, 16);
        String symbolHexString = TransKeyCipher.asHexString(symbolBytes);
        accumulatedHex = new StringBuilder().insert(0, symbolHexString).append(accumulatedHex).toString();

		/* n. Result for ENCODING_CIPHER*/
		if(encodingType == ENCODING_CIPHER) {
	        return hexCipherText;
		}
		/* n. Result for ENCODING_CIPHER_EX*/
		else if(encodingType == ENCODING_CIPHER_EX) {
			return prefixedResult;
		}
		/* n. Result for ENCODING_CIPHER_EX_WITHPADDING*/
		else if (encodingType == ENCODING_CIPHER_EX_WITHPADDING) {
			return accumulatedHex;
		}
		else {
			lastError = ERR_MTKENCRYPT_INVALIDENCODINGTYPE;
			return null;
		}
    }

	
	/**
	 * 문자가 속한 키패드 종류를 구한다.
	 * 리턴값 - QWERTY_LOWER_KEYPAD_TYPE 또는 QWERTY_UPPER_KEYPAD_TYPE, 그 외에는 SYMBOL_KEYPAD_TYPE
	 * @param c : char
	 * @return int
	 */
	private int keypadTypeOf(char c) {
		// The lowercase pattern is tried first, then the uppercase one. Anything matching neither
		// is treated as the symbol keypad.
		String s = String.valueOf(c);
		if(s.matches(PatternCell.xorDecode(""))) {
		    return QWERTY_LOWER_KEYPAD_TYPE;
		}
		if(s.matches(PopupWindows.decodeString(""))) {
		    return QWERTY_UPPER_KEYPAD_TYPE;
		}
		return SYMBOL_KEYPAD_TYPE;
	}
	
	
    private static String toHexString(byte[] a_Bytes) {
		// Null or empty input gives null rather than an empty string.
		if (a_Bytes == null || a_Bytes.length == 0) {
			return null;
		}

		StringBuffer buf = new StringBuffer(a_Bytes.length * 2);
		for (int i = 0; i < a_Bytes.length; i++)
		{
	    	String hex = new StringBuilder().insert(0, PatternCell.xorDecode("")).append(Integer.toHexString((int) a_Bytes[i] & 0xff)).toString();
			// Keeping only the last two characters of each piece yields exactly two hex digits per
			// byte.
			buf.append(hex.substring(hex.length() - 2));
		}

		return buf.toString();
	}

	/**
	 * Linear scan that returns the first matching position.
	 */
	private int indexOf(int[] s, int v) {
		int i = 0;
		final int length = s.length;
		while(i<length) {
            if(s[i]==v) {
                return i;
            }
            i++;
        }
        return -1;   // no key: its index byte reads 0, unlike the first key's 1
	}
	
	/**
	 * 버전 문자열을 리턴한다.
	 * @return String version
	 */
	public String getVersion() {
		return "";
	}

	public int getLastError()
	{
		return lastError;
	}
	
}
