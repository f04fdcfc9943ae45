package com.fenvevo.jdbc.ae.valuehandler;

import com.fenvevo.Driver;
import com.fenvevo.jdbc.ae.ParameterEncryptionDesc;

import java.sql.SQLException;

/**
 * Encrypts time parameter values.
 */
public class TimeValueHandler implements ValueHandler<java.sql.Time> {

	@Override
	public Object encrypt(ParameterEncryptionDesc desc, Object value, int type) throws SQLException {
		throw Driver.notImplemented();
	}
}
