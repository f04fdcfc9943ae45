package com.fenvevo.jdbc.ae.valuehandler;

import com.fenvevo.jdbc.ae.CeBindValue;
import com.fenvevo.jdbc.ae.ParameterEncryptionDesc;
import com.fenvevo.util.OSQLException;

/**
 * Encrypts a parameter value of Java type T for an encrypted column.
 */
public interface ValueHandler<T> {

	/**
	 * Encrypts value, a {@link CeBindValue} holding a T bound with the given type, as desc describes,
	 * and gives the ciphertext as the quoted SQL string literal that is bound in place of the value.
	 */
	@SuppressWarnings("unchecked")
	default Object encrypt(ParameterEncryptionDesc desc, Object value, int type) throws Exception {
		if (!(value instanceof CeBindValue)) {
			// bound with such a type by a setter that does not know column encryption (e.g. setSQLXML)
			throw new OSQLException("OSCAR-00904", "88888", 904, type);
		}
		CeBindValue v = (CeBindValue) value;
		return "'" + desc.encrypt(plaintext((T) v.getValue()), v.getKeyStorePassword()) + "'";
	}

	/** The bytes that are encrypted for a value, and that a select gives back for it once decrypted. */
	byte[] plaintext(T value);
}
