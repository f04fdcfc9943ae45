/*
 * Gives a bound timestamp's text as ASCII bytes, the plaintext that ValueHandler.encrypt encrypts.
 */
package com.fenvevo.jdbc.ae.valuehandler;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

/**
 * Encrypts timestamp parameter values as yyyy-mm-dd hh:mm:ss.fffffffff.
 */
public class TimestampValueHandler implements ValueHandler<Timestamp> {

	@Override
	public byte[] plaintext(Timestamp value) {
		// Trailing zeros of the fraction are trimmed, so 500000000 nanoseconds print as .5.
		return value.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
