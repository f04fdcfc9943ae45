package com.fenvevo.jdbc.ae.valuehandler;

/**
 * Encrypts byte array parameter values as they are.
 */
public class BytesValueHandler implements ValueHandler<byte[]> {

	@Override
	public byte[] plaintext(byte[] value) {
		return value;
	}
}
