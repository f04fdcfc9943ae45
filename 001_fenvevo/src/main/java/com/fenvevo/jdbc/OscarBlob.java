package com.fenvevo.jdbc;

import com.fenvevo.Driver;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * A binary large object held on the server.
 */
public class OscarBlob implements OscarLob, Blob {

	private boolean tempLob;

	/** Creates a BLOB for the given column of the given table. */
	public static OscarBlob createForTable(Connection conn, int tableOid, int columnIndex) throws SQLException {
		throw Driver.notImplemented();
	}

	/** The server locator of this BLOB. */
	public String getLocatorStr() {
		return null;
	}

	/** Tells whether this BLOB is the empty LOB. */
	public boolean isEmptyLob() {
		return false;
	}

	/** Writes length bytes of the stream into this BLOB from position pos. */
	public void write(long pos, InputStream in, long length) throws SQLException {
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
	public byte[] getBytes(long pos, int length) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public InputStream getBinaryStream() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public long position(byte[] pattern, long start) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public long position(Blob pattern, long start) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public OutputStream setBinaryStream(long pos) throws SQLException {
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
