package com.fenvevo.jdbc.ae.valuehandler;

import com.fenvevo.Driver;
import com.fenvevo.jdbc.ae.ParameterEncryptionDesc;

import java.sql.SQLException;

/**
 * Encrypts timestamp parameter values.
 */
public class TimestampValueHandler implements ValueHandler<java.sql.Timestamp> {

	@Override
	public Object encrypt(ParameterEncryptionDesc desc, Object value, int type) throws SQLException {
		throw Driver.notImplemented();
	}
}
