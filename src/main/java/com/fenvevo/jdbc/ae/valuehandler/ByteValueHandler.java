package com.fenvevo.jdbc.ae.valuehandler;

import java.nio.charset.StandardCharsets;

/**
 * Encrypts byte parameter values as their decimal text.
 */
public class ByteValueHandler implements ValueHandler<Byte> {

	@Override
	public byte[] plaintext(Byte value) {
		return Byte.toString(value).getBytes(StandardCharsets.US_ASCII);
	}
}
