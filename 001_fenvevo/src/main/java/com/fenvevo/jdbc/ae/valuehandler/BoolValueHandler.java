package com.fenvevo.jdbc.ae.valuehandler;

import com.fenvevo.Driver;
import com.fenvevo.jdbc.ae.ParameterEncryptionDesc;

import java.sql.SQLException;

/**
 * Encrypts boolean parameter values.
 */
public class BoolValueHandler implements ValueHandler<Boolean> {

	@Override
	public Object encrypt(ParameterEncryptionDesc desc, Object value, int type) throws SQLException {
		throw Driver.notImplemented();
	}
}
