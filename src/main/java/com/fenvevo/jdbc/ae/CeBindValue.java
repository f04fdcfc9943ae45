package com.fenvevo.jdbc.ae;

import java.sql.SQLException;

/**
 * A value set on a prepared statement while column encryption is on, before the statement knows
 * whether its parameter goes to an encrypted column: the plain value, the password of the key store
 * that holds the column master key, and how the value binds when its column is not encrypted.
 */
public final class CeBindValue {

	/** Binds the value as it binds without column encryption. */
	public interface PlainBind {
		void bind() throws SQLException;
	}

	private final Object value;
	private final String keyStorePassword;
	private final PlainBind plainBind;

	public CeBindValue(Object value, String keyStorePassword, PlainBind plainBind) {
		this.value = value;
		this.keyStorePassword = keyStorePassword;
		this.plainBind = plainBind;
	}

	public Object getValue() {
		return value;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void bindPlain() throws SQLException {
		plainBind.bind();
	}
}
