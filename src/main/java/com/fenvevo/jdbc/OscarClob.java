package com.fenvevo.jdbc;

import com.fenvevo.Driver;
import com.fenvevo.core.BaseConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * A character large object held on the server.
 */
public class OscarClob extends OscarLob implements Clob {

	OscarClob(BaseConnection connection, String locator) {
		super(connection, CLOB, locator);
	}

	/** Creates a CLOB on the server for the given column (numbered from 1) of the given table. */
	public static OscarClob createForTable(Connection conn, int tableOid, int columnIndex) throws SQLException {
		OscarClob clob = new OscarClob((BaseConnection) conn, null);
		clob.createOnServer(tableOid, columnIndex);
		return clob;
	}

	/** Writes length bytes of ASCII text from the stream (fewer if it ends before) into this CLOB from position pos. */
	public void write(long pos, InputStream in, long length) throws SQLException {
		checkRange(pos, length);
		try (OutputStream out = setAsciiStream(pos)) {
			copy(in, out, length);
		} catch (IOException e) {
			throw streamError(e);
		}
	}

	/** Writes length characters of the reader (fewer if it ends before) into this CLOB from position pos. */
	public void write(long pos, Reader reader, long length) throws SQLException {
		checkRange(pos, length);
		try (Writer out = setCharacterStream(pos)) {
			char[] buf = new char[(int) Math.min(CHUNK, Math.max(length, 1))];
			int n;
			for (long left = length; left > 0 && (n = reader.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= n) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			throw streamError(e);
		}
	}

	/** The bytes of an ASCII stream, one character each. */
	@Override
	long writeStreamed(long offset, byte[] data) throws SQLException {
		String s = new String(data, StandardCharsets.US_ASCII);
		write(offset, s.getBytes(StandardCharsets.UTF_8));
		return s.length();
	}

	@Override
	public String getSubString(long pos, int length) throws SQLException {
		checkRange(pos, length);
		return new String(read(pos - 1, length), StandardCharsets.UTF_8);
	}

	@Override
	public Reader getCharacterStream() throws SQLException {
		return new StringReader(new String(read(0, -1), StandardCharsets.UTF_8));
	}

	@Override
	public Reader getCharacterStream(long pos, long length) throws SQLException {
		return new StringReader(getSubString(pos, (int) Math.min(length, Integer.MAX_VALUE)));
	}

	@Override
	public InputStream getAsciiStream() throws SQLException {
		return new ByteArrayInputStream(new String(read(0, -1), StandardCharsets.UTF_8).getBytes(StandardCharsets.US_ASCII));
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
		return setString(pos, str, 0, str.length());
	}

	@Override
	public int setString(long pos, String str, int offset, int len) throws SQLException {
		checkRange(pos, len);
		write(pos - 1, str.substring(offset, offset + len).getBytes(StandardCharsets.UTF_8));
		return len;
	}

	@Override
	public OutputStream setAsciiStream(long pos) throws SQLException {
		checkRange(pos, 0);
		return new LobOutputStream(pos - 1);
	}

	@Override
	public Writer setCharacterStream(long pos) throws SQLException {
		checkRange(pos, 0);
		return new LobWriter(pos - 1);
	}

	/** Characters written to it go into the CLOB from the offset on, sent in chunks and on flush and close. */
	private class LobWriter extends Writer {
		private final StringBuilder buf = new StringBuilder();
		private long offset;

		LobWriter(long offset) {
			this.offset = offset;
		}

		@Override
		public void write(char[] c, int off, int len) throws IOException {
			buf.append(c, off, len);
			if (buf.length() >= CHUNK) {
				send(buf.length() - (Character.isHighSurrogate(buf.charAt(buf.length() - 1)) ? 1 : 0));
			}
		}

		@Override
		public void flush() throws IOException {
			send(buf.length());
		}

		@Override
		public void close() throws IOException {
			flush();
		}

		/** Sends the first n characters; a chunk keeps a pair of surrogates whole. */
		private void send(int n) throws IOException {
			if (n > 0) {
				try {
					OscarClob.this.write(offset, buf.substring(0, n).getBytes(StandardCharsets.UTF_8));
				} catch (SQLException e) {
					throw new IOException(e.getMessage(), e);
				}
				offset += n;
				buf.delete(0, n);
			}
		}
	}
}
