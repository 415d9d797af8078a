/*
 * Variant of the PBKDF suite that selects HmacSHA1 as its MAC algorithm and returns its own type
 * from copy.
 */
package com.quarira.transkey.crypto2;

import com.quarira.transkey.pattern.zhanghai.PatternCodec;

public class Sha1PbkdfCipherSuite extends PbkdfCipherSuite {
	@Override
	public CipherSuite copy() {
		return new Sha1PbkdfCipherSuite();
	}

	@Override
	public String getProviderName() {
		return PatternCodec.decodeString("");
	}

	@Override
	public String getMacAlgorithm() {
		return "HmacSHA1";
	}
}
