/*
 * Variant of the AES suite that selects HmacSHA1 as its MAC algorithm and returns its own type
 * from copy.
 */
package com.quarira.transkey.crypto2;

import com.quarira.transkey.strings.StringTable;

public class Sha1AesCipherSuite extends AesCipherSuite {
	@Override
	public CipherSuite copy() {
		return new Sha1AesCipherSuite();
	}

	@Override
	public String getProviderName() {
		return StringTable.decodeString("");
	}

	@Override
	public String getMacAlgorithm() {
		return "HmacSHA1";
	}
}
