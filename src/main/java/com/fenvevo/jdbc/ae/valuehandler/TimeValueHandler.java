/*
 * Gives a bound time as hh:mm:ss ASCII text, the plaintext that ValueHandler.encrypt encrypts.
 */
package com.fenvevo.jdbc.ae.valuehandler;

import java.nio.charset.StandardCharsets;
import java.sql.Time;

/**
 * Encrypts time parameter values as hh:mm:ss.
 */
public class TimeValueHandler implements ValueHandler<Time> {

	@Override
	public byte[] plaintext(Time value) {
		// Fractions of a second are not kept.
		return value.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
