/*
 * Holds an XML value as a plain string for a JDBC SQLXML, read and replaced through setString and
 * getString. Each reading or writing method first checks the freed flag, and free clears the text.
 * The reader and byte stream are built fresh from the current text on every call.
 */
package com.fenvevo.jdbc;

import com.fenvevo.Driver;
import com.fenvevo.core.BaseConnection;
import com.fenvevo.util.OSQLException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * An XML value held as its text; bound as a string literal and read from a result's text.
 */
public class OscarSQLXML implements SQLXML {

	private final BaseConnection connection;
	private String data;
	/**
	 * Once set by free, every later getter or setter throws OSCAR-00740. Calling free again
	 * changes nothing.
	 */
	private boolean freed;

	public OscarSQLXML(BaseConnection connection, String data) {
		this.connection = connection;
		this.data = data;
	}

	private void checkFreed() throws SQLException {
		if (freed) {
			throw new OSQLException("OSCAR-00740", "88888", 740);
		}
	}

	@Override
	public String getString() throws SQLException {
		checkFreed();
		return data;
	}

	@Override
	public void setString(String value) throws SQLException {
		checkFreed();
		this.data = value;
	}

	@Override
	public Reader getCharacterStream() throws SQLException {
		checkFreed();
		// A null value gives a null reader, not an empty one.
		return data == null ? null : new StringReader(data);
	}

	@Override
	public InputStream getBinaryStream() throws SQLException {
		checkFreed();
		// Bytes come from the connection's encoding, so the text must be representable in it.
		return data == null ? null : new ByteArrayInputStream(connection.getEncoding().encode(data));
	}

	@Override
	public void free() throws SQLException {
		freed = true;
		data = null;
	}

	@Override
	public OutputStream setBinaryStream() throws SQLException {
		// Only setString can replace the value; the stream and Result setters all throw.
		throw Driver.notImplemented();
	}

	@Override
	public Writer setCharacterStream() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public <T extends Source> T getSource(Class<T> sourceClass) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public <T extends Result> T setResult(Class<T> resultClass) throws SQLException {
		throw Driver.notImplemented();
	}
}
