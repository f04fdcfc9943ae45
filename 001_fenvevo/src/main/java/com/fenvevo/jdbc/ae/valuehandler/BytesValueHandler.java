package com.fenvevo.jdbc.ae.valuehandler;

import com.fenvevo.Driver;
import com.fenvevo.jdbc.ae.ParameterEncryptionDesc;

import java.sql.SQLException;

/**
 * Encrypts byte array parameter values.
 */
public class BytesValueHandler implements ValueHandler<byte[]> {

	@Override
	public Object encrypt(ParameterEncryptionDesc desc, Object value, int type) throws SQLException {
		throw Driver.notImplemented();
	}
}
