/*
 * Gives the yyyy-mm-dd text of a bound date as ASCII bytes, the plaintext that
 * ValueHandler.encrypt encrypts.
 */
package com.fenvevo.jdbc.ae.valuehandler;

import java.nio.charset.StandardCharsets;
import java.sql.Date;

/**
 * Encrypts date parameter values as yyyy-mm-dd.
 */
public class DateValueHandler implements ValueHandler<Date> {

	@Override
	public byte[] plaintext(Date value) {
		return value.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
