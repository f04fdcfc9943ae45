/*
 * A server-held BLOB whose public JDBC methods take 1-based positions. Each method checks its
 * position with checkRange and subtracts 1 before calling OscarLob's 0-based read and write. Reads
 * load the requested bytes into memory and wrap them in a ByteArrayInputStream. createForTable
 * builds an instance with no locator and then creates the BLOB on the server.
 */
package com.fenvevo.jdbc;

import com.fenvevo.Driver;
import com.fenvevo.core.BaseConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * A binary large object held on the server.
 */
public class OscarBlob extends OscarLob implements Blob {

	OscarBlob(BaseConnection connection, String locator) {
		super(connection, BLOB, locator);
	}

	/** Creates a BLOB on the server for the given column (numbered from 1) of the given table. */
	public static OscarBlob createForTable(Connection conn, int tableOid, int columnIndex) throws SQLException {
		// The instance starts with a null locator, and createOnServer runs before the object is
		// returned.
		OscarBlob blob = new OscarBlob((BaseConnection) conn, null);
		blob.createOnServer(tableOid, columnIndex);
		return blob;
	}

	/** Writes length bytes of the stream (fewer if it ends before) into this BLOB from position pos. */
	public void write(long pos, InputStream in, long length) throws SQLException {
		// The range is checked before the stream opens. Try-with-resources closes the stream even
		// if copy fails, and streamError wraps an IOException as an SQLException.
		checkRange(pos, length);
		try (OutputStream out = setBinaryStream(pos)) {
			copy(in, out, length);
		} catch (IOException e) {
			throw streamError(e);
		}
	}

	@Override
	long writeStreamed(long offset, byte[] data) throws SQLException {
		// Writes the whole chunk at the 0-based offset and reports all of its bytes as written.
		write(offset, data);
		return data.length;
	}

	@Override
	public byte[] getBytes(long pos, int length) throws SQLException {
		checkRange(pos, length);
		// A 1-based pos maps to a 0-based offset, so getBytes(1, 10) reads 10 bytes from offset 0.
		return read(pos - 1, length);
	}

	@Override
	public InputStream getBinaryStream() throws SQLException {
		// Reads from offset 0 with a length of -1 and holds the result fully in memory.
		return new ByteArrayInputStream(read(0, -1));
	}

	@Override
	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		// The length is capped because getBytes takes an int. For example, 3,000,000,000 becomes
		// 2,147,483,647.
		return new ByteArrayInputStream(getBytes(pos, (int) Math.min(length, Integer.MAX_VALUE)));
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
		return setBytes(pos, bytes, 0, bytes.length);
	}

	@Override
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		checkRange(pos, len);
		// Copies only the slice, so write receives exactly len bytes. For example, pos 5, offset
		// 2, len 3 writes bytes[2..4] at offset 4.
		write(pos - 1, Arrays.copyOfRange(bytes, offset, offset + len));
		return len;
	}

	@Override
	public OutputStream setBinaryStream(long pos) throws SQLException {
		// Length 0 makes checkRange validate only the position. The stream then starts at 0-based
		// pos - 1.
		checkRange(pos, 0);
		return new LobOutputStream(pos - 1);
	}
}
