package com.fenvevo.jdbc;

import com.fenvevo.Driver;
import com.fenvevo.core.BaseConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * An XML value held as a string.
 */
public class OscarSQLXML implements SQLXML {

	private final BaseConnection connection;
	private final String data;

	public OscarSQLXML(BaseConnection connection, String data) {
		this.connection = connection;
		this.data = data;
	}

	@Override
	public String getString() throws SQLException {
		return data;
	}

	@Override
	public void free() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public InputStream getBinaryStream() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public OutputStream setBinaryStream() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public Reader getCharacterStream() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public Writer setCharacterStream() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setString(String value) throws SQLException {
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
