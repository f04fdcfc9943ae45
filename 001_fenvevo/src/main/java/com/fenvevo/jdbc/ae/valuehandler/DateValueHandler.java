package com.fenvevo.jdbc.ae.valuehandler;

import com.fenvevo.Driver;
import com.fenvevo.jdbc.ae.ParameterEncryptionDesc;

import java.sql.SQLException;

/**
 * Encrypts date parameter values.
 */
public class DateValueHandler implements ValueHandler<java.sql.Date> {

	@Override
	public Object encrypt(ParameterEncryptionDesc desc, Object value, int type) throws SQLException {
		throw Driver.notImplemented();
	}
}
