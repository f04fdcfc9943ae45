package com.fenvevo.jdbc;

import com.fenvevo.Driver;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * A character large object held on the server.
 */
public class OscarClob implements OscarLob, Clob {

	private boolean tempLob;

	/** Creates a CLOB for the given column of the given table. */
	public static OscarClob createForTable(Connection conn, int tableOid, int columnIndex) throws SQLException {
		throw Driver.notImplemented();
	}

	/** The server locator of this CLOB. */
	public String getLocatorStr() {
		return null;
	}

	/** Tells whether this CLOB is the empty LOB. */
	public boolean isEmptyLob() {
		return false;
	}

	/** Writes length bytes of ASCII text from the stream into this CLOB from position pos. */
	public void write(long pos, InputStream in, long length) throws SQLException {
		throw Driver.notImplemented();
	}

	/** Writes length characters of the reader into this CLOB from position pos. */
	public void write(long pos, Reader reader, long length) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void freePersist() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void freeTemporary() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public boolean isTableIdLob() {
		return false;
	}

	@Override
	public boolean isTempLob() {
		return tempLob;
	}

	@Override
	public void setTempLob(boolean tempLob) {
		this.tempLob = tempLob;
	}

	@Override
	public long length() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public String getSubString(long pos, int length) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public Reader getCharacterStream() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public Reader getCharacterStream(long pos, long length) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public InputStream getAsciiStream() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public long position(String searchstr, long start) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public long position(Clob searchstr, long start) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int setString(long pos, String str) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int setString(long pos, String str, int offset, int len) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public OutputStream setAsciiStream(long pos) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public Writer setCharacterStream(long pos) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void truncate(long len) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void free() throws SQLException {
		throw Driver.notImplemented();
	}
}
