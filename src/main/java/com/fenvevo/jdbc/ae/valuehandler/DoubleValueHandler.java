package com.fenvevo.jdbc.ae.valuehandler;

import java.nio.charset.StandardCharsets;

/**
 * Encrypts double parameter values as their decimal text.
 */
public class DoubleValueHandler implements ValueHandler<Double> {

	@Override
	public byte[] plaintext(Double value) {
		return Double.toString(value).getBytes(StandardCharsets.US_ASCII);
	}
}
