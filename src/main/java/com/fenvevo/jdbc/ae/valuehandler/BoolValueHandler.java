package com.fenvevo.jdbc.ae.valuehandler;

import java.nio.charset.StandardCharsets;

/**
 * Encrypts boolean parameter values as 1 or 0, the text the driver sends for them.
 */
public class BoolValueHandler implements ValueHandler<Boolean> {

	@Override
	public byte[] plaintext(Boolean value) {
		return (value ? "1" : "0").getBytes(StandardCharsets.US_ASCII);
	}
}
