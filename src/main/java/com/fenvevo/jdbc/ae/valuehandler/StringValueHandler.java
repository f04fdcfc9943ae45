/*
 * Gives a bound string's UTF-8 bytes as the plaintext that ValueHandler.encrypt encrypts.
 */
package com.fenvevo.jdbc.ae.valuehandler;

import java.nio.charset.StandardCharsets;

/**
 * Encrypts string parameter values.
 */
public class StringValueHandler implements ValueHandler<String> {

	@Override
	public byte[] plaintext(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}
}
