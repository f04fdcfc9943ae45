package com.fenvevo.jdbc.ae.valuehandler;

import com.fenvevo.jdbc.ae.ParameterEncryptionDesc;

/**
 * Encrypts a parameter value of Java type T for an encrypted column.
 */
public interface ValueHandler<T> {

	/** Encrypts value, bound with the given type, as desc describes. */
	Object encrypt(ParameterEncryptionDesc desc, Object value, int type) throws Exception;
}
