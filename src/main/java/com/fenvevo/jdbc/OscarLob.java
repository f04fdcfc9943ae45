package com.fenvevo.jdbc;

import com.fenvevo.core.BaseConnection;
import com.fenvevo.util.OSQLException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * A large object held on the server and known by its locator: a temporary LOB of the driver, one created
 * for a table's column, or one the server handed out (a value of a result or an out parameter). The calls
 * on it go to the server as LOB messages, where offsets count from 0: bytes of a BLOB, characters of a
 * CLOB, whose text travels in UTF-8. A temporary LOB is made on the server when it is first written or its
 * locator is first needed; until then it is the empty LOB.
 */
public abstract class OscarLob {

	static final int BLOB = 1;
	static final int CLOB = 2;

	private static final int CREATE = 1;
	private static final int READ = 2;
	private static final int WRITE = 3;
	private static final int LENGTH = 4;
	private static final int TRUNCATE = 5;
	private static final int FREE = 6;

	/** Streams and writers send what was written to them in pieces of this size. */
	static final int CHUNK = 1 << 20;

	protected final BaseConnection connection;
	private final int kind;
	private String locator;
	private boolean tempLob;
	private boolean tableIdLob;
	private boolean freed;

	OscarLob(BaseConnection connection, int kind, String locator) {
		this.connection = connection;
		this.kind = kind;
		this.locator = locator;
	}

	/** Makes this LOB on the server for the column (numbered from 1) of the table. */
	void createOnServer(int tableOid, int column) throws SQLException {
		locator = create(tableOid, column);
		tableIdLob = true;
	}

	/** The server locator of this LOB; an empty temporary LOB is made on the server now. */
	public String getLocatorStr() throws SQLException {
		checkFreed();
		if (locator == null) {
			locator = create(0, 0);
		}
		return locator;
	}

	/** Tells whether this is a temporary LOB that was never written. */
	public boolean isEmptyLob() {
		return locator == null && !freed;
	}

	/** Releases the server copy of a LOB that belongs to a table column. */
	public void freePersist() throws SQLException {
		free();
	}

	/** Releases the server copy of a temporary LOB. */
	public void freeTemporary() throws SQLException {
		free();
	}

	/** Tells whether this LOB was created for a table column. */
	public boolean isTableIdLob() {
		return tableIdLob;
	}

	/** Tells whether this LOB is temporary. */
	public boolean isTempLob() {
		return tempLob;
	}

	/** Marks this LOB as temporary or not. */
	public void setTempLob(boolean tempLob) {
		this.tempLob = tempLob;
	}

	/** Bytes of a BLOB, characters of a CLOB. */
	public long length() throws SQLException {
		checkFreed();
		return locator == null ? 0 : call(LENGTH, 0, 0, null).getLong();
	}

	public void truncate(long len) throws SQLException {
		checkRange(1, len);
		checkFreed();
		if (len > 0 || locator != null) {
			call(TRUNCATE, len, 0, null);
		}
	}

	/** Releases the server copy; the LOB can't be used afterwards. Freeing it again does nothing. */
	public void free() throws SQLException {
		if (!freed && locator != null) {
			call(FREE, 0, 0, null);
		}
		freed = true;
		locator = null;
	}

	/** count values from offset (count -1: up to the end): a BLOB's bytes, a CLOB's characters in UTF-8. */
	byte[] read(long offset, int count) throws SQLException {
		checkFreed();
		if (locator == null) {
			return new byte[0];
		}
		ByteBuffer in = call(READ, offset, count, null);
		byte[] data = new byte[in.getInt()];
		in.get(data);
		return data;
	}

	/** Writes at the offset a BLOB's bytes, or a CLOB's characters in UTF-8. */
	void write(long offset, byte[] data) throws SQLException {
		call(WRITE, offset, 0, data);
	}

	/** Writes the bytes given to a stream of this LOB at offset; returns how far the offset moves. */
	abstract long writeStreamed(long offset, byte[] data) throws SQLException;

	/** A position (from 1) and a length of a JDBC LOB call, checked. */
	static void checkRange(long pos, long length) throws SQLException {
		if (pos < 1 || length < 0) {
			throw new OSQLException("OSCAR-00741", "88888", 741, pos, length);
		}
	}

	/** Copies length bytes of the stream (fewer if it ends before) to out. */
	static void copy(InputStream in, OutputStream out, long length) throws IOException {
		byte[] buf = new byte[(int) Math.min(CHUNK, Math.max(length, 1))];
		int n;
		for (long left = length; left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= n) {
			out.write(buf, 0, n);
		}
	}

	static SQLException streamError(IOException e) {
		return e.getCause() instanceof SQLException ? (SQLException) e.getCause()
				: new OSQLException("OSCAR-00742", "88888", 742, e);
	}

	private void checkFreed() throws SQLException {
		if (freed) {
			throw new OSQLException("OSCAR-00740", "88888", 740);
		}
	}

	private String create(int tableOid, int column) throws SQLException {
		byte[] answer = call(CREATE, tableOid, column, null).array();
		int end = 0;
		while (answer[end] != 0) {
			end++;
		}
		return new String(answer, 0, end, StandardCharsets.UTF_8);
	}

	/**
	 * Sends a call: int2 call, int2 kind, then for CREATE int4 table oid (a) and int2 column (b), else
	 * cstring locator and for READ int8 offset (a), int4 count (b); WRITE int8 offset (a), int4 n, n bytes;
	 * TRUNCATE int8 length (a). Returns the answer to read.
	 */
	private ByteBuffer call(int call, long a, int b, byte[] data) throws SQLException {
		if (call != CREATE) {
			getLocatorStr();
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		try {
			out.writeShort(call);
			out.writeShort(kind);
			if (call == CREATE) {
				out.writeInt((int) a);
				out.writeShort(b);
			} else {
				out.write(locator.getBytes(StandardCharsets.UTF_8));
				out.write(0);
				if (call == READ || call == WRITE || call == TRUNCATE) {
					out.writeLong(a);
				}
				if (call == READ) {
					out.writeInt(b);
				} else if (call == WRITE) {
					out.writeInt(data.length);
					out.write(data);
				}
			}
		} catch (IOException e) {
			throw new OSQLException("OSCAR-00102", "08006", 102, e);
		}
		byte[] answer = connection.getQueryExecutor().lobCall(body.toByteArray());
		return ByteBuffer.wrap(answer == null ? new byte[0] : answer);
	}

	/** Bytes written to it go into the LOB from the offset on, sent in chunks and on flush and close. */
	class LobOutputStream extends OutputStream {
		private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		private long offset;

		LobOutputStream(long offset) {
			this.offset = offset;
		}

		@Override
		public void write(int b) throws IOException {
			buf.write(b);
			if (buf.size() >= CHUNK) {
				flush();
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			buf.write(b, off, len);
			if (buf.size() >= CHUNK) {
				flush();
			}
		}

		@Override
		public void flush() throws IOException {
			if (buf.size() > 0) {
				try {
					offset += writeStreamed(offset, buf.toByteArray());
				} catch (SQLException e) {
					throw new IOException(e.getMessage(), e);
				}
				buf.reset();
			}
		}

		@Override
		public void close() throws IOException {
			flush();
		}
	}
}
