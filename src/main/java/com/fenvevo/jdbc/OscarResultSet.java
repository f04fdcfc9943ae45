/*
 * Holds one server result: its column fields, its rows as byte arrays in the server's text form,
 * and, for a command, the status, update count and insert id. next() walks the current batch by
 * index. When a server cursor is attached and the batch runs out, fetchMore swaps in the next
 * FETCH FORWARD batch, while rowOffset keeps getRow counting across batches. Every getter goes
 * through getRaw, which checks the position and records wasNull, then decodes the bytes and
 * converts them through TypeConverter; CLOB, BLOB and BFILE columns hold locators resolved through
 * the connection. Results of one execution are chained through append.
 */
package com.fenvevo.jdbc;

import com.fenvevo.Driver;
import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.BaseResultSet;
import com.fenvevo.core.BaseStatement;
import com.fenvevo.core.Encoding;
import com.fenvevo.core.Field;
import com.fenvevo.util.OSCARbyte;
import com.fenvevo.util.OSQLException;
import com.fenvevo.util.OscarJDBCUtil;
import com.fenvevo.util.TypeConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * A result of the server: its rows in the server's text form, or a command status. It reads forward;
 * a result read through a server cursor fetches the following rows from the cursor as next() needs them.
 */
public class OscarResultSet implements BaseResultSet {

	protected BaseStatement statement;
	protected BaseConnection connection;
	protected Encoding encoding;
	/**
	 * Null or empty for a command result; reallyResultSet and getColumnCount read it that way, and
	 * checkIndex then rejects every column.
	 */
	protected Field[] fields;
	/**
	 * Rows of the current batch only, with one byte array per column and null for SQL NULL. After
	 * a cursor fetch it is the list that FETCH returned, not the one passed in.
	 */
	protected List<byte[][]> tuples;
	/**
	 * The row next() last moved to; it is null before the first row, after the last and once the
	 * result is closed.
	 */
	protected byte[][] this_row;
	protected String status;
	protected long updateCount;
	protected long insertOID;
	/**
	 * The number of rows each FETCH asks for; unless it is above 0, the constructor attaches no
	 * cursor.
	 */
	protected int fetchSize;
	/**
	 * 0 means no limit; otherwise next() stops once getRow reaches it, counting rows across
	 * batches.
	 */
	protected int maxRows;
	protected int dataKind;

	/** Index of this_row in tuples; -1 before it, or on the last row of the batch before tuples. */
	private int currentRow;
	/** Number of rows of the batches read before tuples. */
	private int rowOffset;
	/**
	 * Once this is set, next() returns false at once without checking maxRows or fetching again.
	 */
	private boolean afterLast;
	/** The server cursor the rows come from, null when there is none. */
	private String cursorName;
	/** The last batch fetched was full, so the cursor may hold more rows. */
	private boolean cursorMore;
	private boolean closed;
	private boolean wasNull;
	private boolean resultType;
	/**
	 * Only getType reports this; reading stays forward-only whatever setType stored.
	 */
	private int type = ResultSet.TYPE_FORWARD_ONLY;
	private SQLWarning warnings;
	/**
	 * The following result of the same execution, set by append; previous is the back link that
	 * append sets on it.
	 */
	private BaseResultSet next;
	private BaseResultSet previous;

	public OscarResultSet(BaseStatement statement, Field[] fields, List tuples, String status, long updateCount,
			long insertOID, int fetchSize, int maxRows) throws SQLException {
		// Same as the full constructor, with dataKind 0.
		this(statement, fields, tuples, status, updateCount, insertOID, fetchSize, maxRows, 0);
	}

	public OscarResultSet(BaseStatement statement, Field[] fields, List tuples, String status, long updateCount,
			long insertOID, int fetchSize, int maxRows, int dataKind) throws SQLException {
		// A cursor name is taken from the statement only when it reports a cursor in use; the
		// protected constructor may still drop it.
		this(statement, statement == null ? null : statement.getDBConnection(), null,
				statement != null && statement.isCursorUsed() ? statement.getCursorName() : null, fields, tuples,
				status, updateCount, insertOID, fetchSize, maxRows);
		// Stored after the delegation, because the protected constructor has no dataKind
		// parameter.
		this.dataKind = dataKind;
	}

	/**
	 * Builds the result without asking the statement anything, so it throws nothing. encoding null
	 * means the connection's; cursorName is the server cursor the rows are fetched from, or null.
	 */
	protected OscarResultSet(BaseStatement statement, BaseConnection connection, Encoding encoding,
			String cursorName, Field[] fields, List tuples, String status, long updateCount, long insertOID,
			int fetchSize, int maxRows) {
		this.statement = statement;
		this.connection = connection;
		// Falls back to the connection's encoding and, when there is no connection, to UTF-8, so
		// encoding is never null for the getters.
		this.encoding = encoding != null ? encoding
				: connection != null ? connection.getEncoding() : new Encoding("UTF-8");
		this.fetchSize = fetchSize;
		this.maxRows = maxRows;
		// init runs before the cursor fields are set, because cursorMore reads this.tuples, which
		// init makes non-null.
		init(fields, tuples, status, updateCount, insertOID);
		// A FETCH needs both a positive fetch size and a connection to send it on; without them,
		// the rows given here are the whole result.
		this.cursorName = fetchSize > 0 && connection != null ? cursorName : null;
		// A full first batch means the cursor may hold more. With fetchSize 100, a first batch of
		// 100 rows lets next() fetch again, while a batch of 40 rows ends the result after row 40.
		this.cursorMore = this.cursorName != null && this.tuples.size() >= fetchSize;
	}

	public static BaseResultSet getInstance(OscarStatement statement, Field[] fields, List<byte[][]> tuples,
			String status, long updateCount, long insertOID, int fetchSize, int maxRows) throws SQLException {
		return getInstanceDataKind(statement, fields, tuples, status, updateCount, insertOID, fetchSize, maxRows, 0);
	}

	public static BaseResultSet getInstanceDataKind(OscarStatement statement, Field[] fields, List<byte[][]> tuples,
			String status, long updateCount, long insertOID, int fetchSize, int maxRows, int dataKind)
			throws SQLException {
		// When OscarJDBCUtil.isEqualOrGreaterJdbc42 holds, the Oscar42ResultSet subclass is built
		// from the same arguments instead of this class.
		if (OscarJDBCUtil.isEqualOrGreaterJdbc42()) {
			return new Oscar42ResultSet(statement, fields, tuples, status, updateCount, insertOID, fetchSize, maxRows,
					dataKind);
		}
		return new OscarResultSet(statement, fields, tuples, status, updateCount, insertOID, fetchSize, maxRows,
				dataKind);
	}

	public static BaseResultSet getInstanceV2(BaseStatement statement, BaseConnection connection,
			boolean netDataByStr, boolean numericKeepPrecision, int rsType, int rsConcurrency, boolean rsUpdatable,
			int fetchDirection, Encoding encoding, String cursorName, Field[] fields, List<byte[][]> tuples,
			String status, long updateCount, long insertOID, int fetchSize, int maxRows) {
		// The V2 path always builds Oscar42ResultSetV2 from the settings passed in, whatever
		// isEqualOrGreaterJdbc42 says.
		return new Oscar42ResultSetV2(statement, connection, netDataByStr, numericKeepPrecision, rsType,
				rsConcurrency, rsUpdatable, fetchDirection, encoding, cursorName, fields, tuples, status, updateCount,
				insertOID, fetchSize, maxRows);
	}

	@SuppressWarnings("unchecked")
	private void init(Field[] fields, List tuples, String status, long updateCount, long insertOID) {
		this.fields = fields;
		// A null row list becomes an empty one, so tuples is never null and its size() needs no
		// check.
		this.tuples = tuples == null ? new ArrayList<byte[][]>() : (List<byte[][]>) tuples;
		this.status = status;
		this.updateCount = updateCount;
		this.insertOID = insertOID;
		// The position resets to before the first row with no earlier batches, so reInit starts
		// reading the new rows from the top.
		this.this_row = null;
		this.currentRow = -1;
		this.rowOffset = 0;
		this.afterLast = false;
	}

	// ---- the result and its chain ----

	public void reInit(Field[] fields, List tuples, String status, long updateCount, long insertOID) {
		init(fields, tuples, status, updateCount, insertOID);
		// The new rows are treated as the whole result and no further FETCH is sent, though
		// cursorName stays set and close still closes that cursor.
		cursorMore = false;
	}

	public ResultSet getNext() {
		return next;
	}

	public ResultSet getPrevious() {
		return previous;
	}

	public void append(BaseResultSet next) {
		this.next = next;
		// Only an OscarResultSet gets the back link to this result; any other BaseResultSet is
		// chained forward only.
		if (next instanceof OscarResultSet) {
			((OscarResultSet) next).previous = this;
		}
	}

	public boolean reallyResultSet() {
		// A command result has no fields, so this tells a result with rows from a status-only one.
		return fields != null && fields.length > 0;
	}

	public void setResultType(boolean resultType) {
		this.resultType = resultType;
	}

	public String getStatusString() {
		return status;
	}

	public long getResultCount() {
		return updateCount;
	}

	public long getInsertRowid() {
		return insertOID;
	}

	public Field[] getFields() {
		return fields;
	}

	/** The field of the row id column ("tid" or "rowid"), null when the result has none. */
	public Field getTidField() {
		// The loop test also covers null fields, so a command result gives null. The first column
		// named tid or rowid, in any letter case, wins.
		for (int i = 0; fields != null && i < fields.length; i++) {
			if ("tid".equalsIgnoreCase(fields[i].getName()) || "rowid".equalsIgnoreCase(fields[i].getName())) {
				return fields[i];
			}
		}
		return null;
	}

	public int getColumnCount() {
		return fields == null ? 0 : fields.length;
	}

	public int getTupleCount() {
		return tuples.size();
	}

	public List getTuples() {
		return tuples;
	}

	public byte[][] getCurrentRow() {
		return this_row;
	}

	public void setType(int type) {
		this.type = type;
	}

	// ---- checks ----

	protected void checkClosed() throws SQLException {
		if (closed) {
			throw new OSQLException("OSCAR-00301", "88888", 301);
		}
	}

	protected void checkIndex(int columnIndex) throws SQLException {
		// Column indexes are 1-based: with 3 fields, 1 to 3 pass and 0 or 4 throw.
		if (fields == null || columnIndex < 1 || columnIndex > fields.length) {
			throw new OSQLException("OSCAR-00304", "88888", 304, columnIndex);
		}
	}

	protected void checkNull() throws SQLException {
		// this_row is null before the first next() and after the last, so any getter called
		// outside a row throws here.
		if (this_row == null) {
			throw new OSQLException("OSCAR-00306", "88888", 306);
		}
	}

	// ---- moving ----

	public boolean next() throws SQLException {
		checkClosed();
		// There are three ends, checked in this order: already past the end, maxRows reached, or
		// the batch used up with no more rows from the cursor. maxRows is tested before fetchMore,
		// so no FETCH is sent for rows that would be cut off; with maxRows 10 and getRow 10,
		// next() returns false even when the batch holds more rows.
		if (afterLast || (maxRows > 0 && getRow() >= maxRows)
				|| (currentRow + 1 >= tuples.size() && !fetchMore())) {
			afterLast = true;
			this_row = null;
			currentRow = tuples.size();
			return false;
		}
		// After fetchMore, currentRow is -1, so the pre-increment lands on the new batch's first
		// row at index 0.
		this_row = tuples.get(++currentRow);
		return true;
	}

	/**
	 * On the last row of the batch: replaces the batch by the cursor's next one, the current row
	 * staying where it is. False when the cursor holds no more rows.
	 */
	@SuppressWarnings("unchecked")
	private boolean fetchMore() throws SQLException {
		while (cursorMore) {
			// The size asked for is kept, so the fullness test below compares against the same
			// number this FETCH used.
			int size = fetchSize;
			BaseResultSet more = connection.execSQL("FETCH FORWARD " + size + " FROM " + cursorName);
			// A null answer from execSQL counts as an empty batch.
			List<byte[][]> rows = more == null ? null : more.getTuples();
			// The rows of the outgoing batch are added to rowOffset before tuples is replaced.
			// After a first batch of 100 rows, the new batch's first row has getRow 100 + 0 + 1 =
			// 101.
			rowOffset += tuples.size();
			currentRow = -1;
			tuples = rows == null ? new ArrayList<byte[][]>() : rows;
			// A batch shorter than asked for means the cursor is used up: with fetchSize 100, a
			// batch of 30 rows stops further fetching after those 30. An empty batch also clears
			// cursorMore, so the loop ends and false is returned.
			cursorMore = tuples.size() >= size;
			if (!tuples.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public int getRow() throws SQLException {
		checkClosed();
		// getRow is 0 whenever there is no current row, both before the first row and after the
		// last.
		return this_row == null ? 0 : rowOffset + currentRow + 1;
	}

	public boolean isBeforeFirst() throws SQLException {
		checkClosed();
		// A result with no rows is never before its first row, as JDBC requires of isBeforeFirst.
		return !afterLast && this_row == null && !tuples.isEmpty();
	}

	public boolean isAfterLast() throws SQLException {
		checkClosed();
		// rowOffset counts the rows of batches already passed, so a result whose last FETCH came
		// back empty still reports after-last as long as earlier batches had rows.
		return afterLast && rowOffset + tuples.size() > 0;
	}

	public boolean isFirst() throws SQLException {
		return getRow() == 1;
	}

	public boolean isLast() throws SQLException {
		checkClosed();
		// On the last row of a full batch, this check may itself send a FETCH. fetchMore then sets
		// currentRow to -1 while rowOffset grows by the old batch size, so getRow stays the same
		// and the following next() moves to index 0 of the new batch.
		return this_row != null && ((maxRows > 0 && getRow() >= maxRows)
				|| (currentRow + 1 >= tuples.size() && !fetchMore()));
	}

	public void close() throws SQLException {
		// A second close does nothing, so CLOSE is sent at most once.
		if (closed) {
			return;
		}
		closed = true;
		this_row = null;
		// The result counts as closed whether or not the server accepts the CLOSE.
		if (cursorName != null) {
			try {
				connection.execSQL("CLOSE " + cursorName);
			} catch (SQLException e) {
				// the cursor ends with its transaction anyway
			}
		}
	}

	public boolean isClosed() {
		return closed;
	}

	// ---- values ----

	/** The current row's value of the column in the server's text form; records wasNull. */
	protected byte[] getRaw(int columnIndex) throws SQLException {
		// The checks run closed, then column range, then row position, so the first failing check
		// decides which error is thrown.
		checkClosed();
		checkIndex(columnIndex);
		checkNull();
		byte[] value = this_row[columnIndex - 1];
		// Every getter reads through here, so wasNull always answers for the last value read this
		// way.
		wasNull = value == null;
		return value;
	}

	private int sqlType(int columnIndex) {
		// This has no index check of its own. The getters evaluate getString before sqlType in
		// their argument lists, and Java evaluates arguments left to right, so checkIndex has
		// already run.
		return fields[columnIndex - 1].getSQLType();
	}

	public boolean wasNull() throws SQLException {
		checkClosed();
		return wasNull;
	}

	/** A CLOB's text, a BLOB's bytes in the text form of a binary value, read through the row's locator. */
	public String getString(int columnIndex) throws SQLException {
		byte[] value = getRaw(columnIndex);
		if (value == null) {
			return null;
		}
		// For CLOB and BLOB columns the row holds a locator, not the data. Its decoded text goes
		// to the connection to obtain the LOB, and that LOB's read(0, -1) supplies the content:
		// CLOB bytes are decoded as UTF-8, and BLOB bytes are turned into text by
		// OSCARbyte.toOSCARString.
		switch (sqlType(columnIndex)) {
		case Types.CLOB:
			return new String(connection.getClobInstance(encoding.decode(value)).read(0, -1), StandardCharsets.UTF_8);
		case Types.BLOB:
			return OSCARbyte.toOSCARString(connection.getBlobInstance(encoding.decode(value)).read(0, -1));
		default:
			return encoding.decode(value);
		}
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		// The numeric and boolean getters convert the decoded text, so a NULL reaches
		// TypeConverter as null, together with the column's SQL type.
		return TypeConverter.toBoolean(getString(columnIndex), sqlType(columnIndex));
	}

	public byte getByte(int columnIndex) throws SQLException {
		return TypeConverter.toByte(getString(columnIndex), sqlType(columnIndex));
	}

	public short getShort(int columnIndex) throws SQLException {
		return TypeConverter.toShort(getString(columnIndex), sqlType(columnIndex));
	}

	public int getInt(int columnIndex) throws SQLException {
		return TypeConverter.toInt(getString(columnIndex), sqlType(columnIndex));
	}

	public long getLong(int columnIndex) throws SQLException {
		return TypeConverter.toLong(getString(columnIndex), sqlType(columnIndex));
	}

	public float getFloat(int columnIndex) throws SQLException {
		return TypeConverter.toFloat(getString(columnIndex), sqlType(columnIndex));
	}

	public double getDouble(int columnIndex) throws SQLException {
		return TypeConverter.toDouble(getString(columnIndex), sqlType(columnIndex));
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return TypeConverter.toBigDecimal(getString(columnIndex), sqlType(columnIndex));
	}

	@Deprecated
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		// The scale is passed to TypeConverter along with the text and the type.
		return TypeConverter.toBigDecimal(getString(columnIndex), sqlType(columnIndex), scale);
	}

	/** A BLOB's bytes, a CLOB's text encoded, read through the row's locator. */
	public byte[] getBytes(int columnIndex) throws SQLException {
		byte[] value = getRaw(columnIndex);
		// BLOB bytes are read from the LOB itself, and CLOB text is re-encoded with the result's
		// encoding. Other types, NULL included, go to TypeConverter as raw bytes.
		if (value != null && sqlType(columnIndex) == Types.BLOB) {
			return connection.getBlobInstance(encoding.decode(value)).read(0, -1);
		}
		if (value != null && sqlType(columnIndex) == Types.CLOB) {
			return encoding.encode(getString(columnIndex));
		}
		return TypeConverter.toBytes(connection, value, sqlType(columnIndex));
	}

	public Date getDate(int columnIndex) throws SQLException {
		// A null Calendar is passed on, leaving the zone handling to TypeConverter.
		return getDate(columnIndex, null);
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return TypeConverter.toDate(getString(columnIndex), sqlType(columnIndex), cal, null);
	}

	/** Keeps the nanoseconds and the zone offset the server wrote. */
	public com.fenvevo.sql.Time getTime(int columnIndex) throws SQLException {
		return getTime(columnIndex, null);
	}

	public com.fenvevo.sql.Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return TypeConverter.toTime(getString(columnIndex), sqlType(columnIndex), cal);
	}

	/** Keeps the fields and the zone offset the server wrote. */
	public com.fenvevo.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
		return getTimestamp(columnIndex, null);
	}

	public com.fenvevo.sql.Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return TypeConverter.toTimestamp(getString(columnIndex), sqlType(columnIndex), cal);
	}

	public Object getObject(int columnIndex) throws SQLException {
		byte[] raw = getRaw(columnIndex);
		// LOB and BFILE columns are checked on the raw value before getString runs, so their
		// locators become Blob, Clob or BFILE objects instead of being read out as text.
		if (raw != null && sqlType(columnIndex) == Types.BLOB) {
			return getBlob(columnIndex);
		}
		if (raw != null && sqlType(columnIndex) == Types.CLOB) {
			return getClob(columnIndex);
		}
		if (raw != null && sqlType(columnIndex) == Field.BFILE) {
			return connection.getBfileInstance(encoding.decode(raw));
		}
		// A NULL in any column, the LOB types included, ends here as null.
		String s = getString(columnIndex);
		if (s == null) {
			return null;
		}
		int type = sqlType(columnIndex);
		// The cases group the SQL types as getColumnClassName in MetaData does, so TINYINT and
		// SMALLINT come back as Integer and REAL comes back as Float.
		switch (type) {
		case Types.BIT: case Types.BOOLEAN:
			return TypeConverter.toBoolean(s, type);
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
			return TypeConverter.toInt(s, type);
		case Types.BIGINT:
			return TypeConverter.toLong(s, type);
		case Types.NUMERIC: case Types.DECIMAL:
			return TypeConverter.toBigDecimal(s, type);
		case Types.REAL:
			return TypeConverter.toFloat(s, type);
		case Types.FLOAT: case Types.DOUBLE:
			return TypeConverter.toDouble(s, type);
		case Types.DATE:
			// TIME and TIMESTAMP columns, with or without a zone, are converted with no Calendar.
			return TypeConverter.toDate(s, type);
		case Types.TIME: case Field.TIME_WITH_TIMEZONE:
			return TypeConverter.toTime(s, type, null);
		case Types.TIMESTAMP: case Field.TIMESTAMP_WITH_TIMEZONE:
			return TypeConverter.toTimestamp(s, type, null);
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
			// Binary columns go through getBytes, which reads the raw value again and converts the
			// bytes rather than the decoded text.
			return getBytes(columnIndex);
		default:
			return s;
		}
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		Object value;
		// Classes must match exactly: a subclass, or another wrapper such as Short, falls to the
		// last branch.
		if (type == String.class) {
			value = getString(columnIndex);
		} else if (type == Integer.class) {
			// The primitive getters give 0 or false for NULL; the wasNull test at the end turns
			// that into null.
			value = getInt(columnIndex);
		} else if (type == Long.class) {
			value = getLong(columnIndex);
		} else if (type == BigDecimal.class) {
			value = getBigDecimal(columnIndex);
		} else if (type == Double.class) {
			value = getDouble(columnIndex);
		} else if (type == Float.class) {
			value = getFloat(columnIndex);
		} else if (type == Boolean.class) {
			value = getBoolean(columnIndex);
		} else if (type == Date.class) {
			value = getDate(columnIndex);
		} else if (type == Time.class) {
			value = getTime(columnIndex);
		} else if (type == Timestamp.class) {
			value = getTimestamp(columnIndex);
		} else if (type == byte[].class) {
			value = getBytes(columnIndex);
		} else {
			// a NULL reads as null whatever the class; a value only in the classes above
			value = getString(columnIndex);
			if (!wasNull) {
				throw new OSQLException("OSCAR-00319", "88888", 319, type == null ? null : type.getName());
			}
		}
		// With a NULL the cast is skipped, so null comes back for any class, even a null one.
		return wasNull ? null : type.cast(value);
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		// A null or empty type map reads as plain getObject; a map with entries is not supported.
		if (map == null || map.isEmpty()) {
			return getObject(columnIndex);
		}
		throw Driver.notImplemented();
	}

	public String getNString(int columnIndex) throws SQLException {
		return getString(columnIndex);
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		String s = getString(columnIndex);
		// The reader wraps the whole decoded text, which is already held in memory.
		return s == null ? null : new StringReader(s);
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return getCharacterStream(columnIndex);
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		String s = getString(columnIndex);
		// String.getBytes with US-ASCII replaces each non-ASCII character with '?'.
		return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		byte[] b = getBytes(columnIndex);
		return b == null ? null : new ByteArrayInputStream(b);
	}

	/** The BLOB whose locator the row holds. */
	public Blob getBlob(int columnIndex) throws SQLException {
		byte[] value = getRaw(columnIndex);
		// The type is checked after getRaw, so a closed result, a bad index or a missing row
		// reports its own error first. A column of another type throws even when its value is
		// NULL.
		if (sqlType(columnIndex) != Types.BLOB) {
			throw new OSQLException("OSCAR-00714", "88888", 714);
		}
		return value == null ? null : connection.getBlobInstance(encoding.decode(value));
	}

	/** The CLOB whose locator the row holds. */
	public Clob getClob(int columnIndex) throws SQLException {
		byte[] value = getRaw(columnIndex);
		if (sqlType(columnIndex) != Types.CLOB) {
			throw new OSQLException("OSCAR-00715", "88888", 715);
		}
		return value == null ? null : connection.getClobInstance(encoding.decode(value));
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		String s = getString(columnIndex);
		// The XML object is built over the decoded text and the connection.
		return s == null ? null : new OscarSQLXML(connection, s);
	}

	public int findColumn(String columnLabel) throws SQLException {
		checkClosed();
		// The match is case-insensitive and the first match wins: with columns ID and id, either
		// label finds column 1. Columns without a name are skipped.
		for (int i = 0; fields != null && i < fields.length; i++) {
			if (fields[i].getName() != null && fields[i].getName().equalsIgnoreCase(columnLabel)) {
				return i + 1;
			}
		}
		// This is the same error as an out-of-range index.
		throw new OSQLException("OSCAR-00304", "88888", 304, columnLabel);
	}

	/**
	 * The label variants resolve the column through findColumn and then behave as the index
	 * versions.
	 */
	public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
	public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
	public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
	public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
	public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
	public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
	public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
	public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
	@Deprecated
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return getBigDecimal(findColumn(columnLabel), scale); }
	public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }
	public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
	public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(findColumn(columnLabel), cal); }
	/**
	 * These return java.sql.Time and Timestamp from index versions that return the driver's own
	 * types, which compiles only because those types extend the java.sql ones.
	 */
	public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
	public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(findColumn(columnLabel), cal); }
	public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return getTimestamp(findColumn(columnLabel), cal); }
	public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return getObject(findColumn(columnLabel), type); }
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(columnLabel), map); }
	public String getNString(String columnLabel) throws SQLException { return getNString(findColumn(columnLabel)); }
	public Reader getCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }
	public Reader getNCharacterStream(String columnLabel) throws SQLException { return getNCharacterStream(findColumn(columnLabel)); }
	public InputStream getAsciiStream(String columnLabel) throws SQLException { return getAsciiStream(findColumn(columnLabel)); }
	public InputStream getBinaryStream(String columnLabel) throws SQLException { return getBinaryStream(findColumn(columnLabel)); }

	// ---- the result set's settings ----

	public ResultSetMetaData getMetaData() throws SQLException {
		checkClosed();
		// A new view is built on each call; it reads fields live, so it follows a later reInit.
		return new MetaData();
	}

	public Statement getStatement() throws SQLException {
		checkClosed();
		// Returns null when the owning BaseStatement is not a java.sql.Statement, or when there is
		// none.
		return statement instanceof Statement ? (Statement) statement : null;
	}

	public SQLWarning getWarnings() throws SQLException {
		checkClosed();
		return warnings;
	}

	public void clearWarnings() throws SQLException {
		checkClosed();
		warnings = null;
	}

	public String getCursorName() throws SQLException {
		checkClosed();
		return cursorName;
	}

	public int getFetchSize() throws SQLException {
		checkClosed();
		return fetchSize;
	}

	/** A size above 0 is the number of rows each following fetch from the cursor asks for. */
	public void setFetchSize(int rows) throws SQLException {
		checkClosed();
		// A negative size throws and 0 keeps the current size, so a result with a cursor never
		// gets a fetch size of 0 and each FETCH asks for at least one row.
		if (rows < 0) {
			throw new OSQLException("OSCAR-00307", "88888", 307);
		}
		if (rows > 0) {
			fetchSize = rows;
		}
	}

	public int getFetchDirection() throws SQLException {
		checkClosed();
		// Only forward reading exists, so only FETCH_FORWARD is accepted below.
		return ResultSet.FETCH_FORWARD;
	}

	public void setFetchDirection(int direction) throws SQLException {
		checkClosed();
		if (direction != ResultSet.FETCH_FORWARD) {
			throw new OSQLException("OSCAR-00418", "88888", 418);
		}
	}

	public int getType() throws SQLException {
		checkClosed();
		return type;
	}

	public int getConcurrency() throws SQLException {
		checkClosed();
		return ResultSet.CONCUR_READ_ONLY;
	}

	public int getHoldability() throws SQLException {
		checkClosed();
		return statement == null ? ResultSet.CLOSE_CURSORS_AT_COMMIT : statement.getResultSetHoldability();
	}

	public boolean rowUpdated() throws SQLException {
		checkClosed();
		// The result is read-only, so no row is ever reported as updated, inserted or deleted.
		return false;
	}

	public boolean rowInserted() throws SQLException {
		checkClosed();
		return false;
	}

	public boolean rowDeleted() throws SQLException {
		checkClosed();
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		// For an interface this object does not implement, the driver's not-implemented error is
		// thrown.
		throw Driver.notImplemented();
	}

	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}

	// ---- not supported: scrolling, updates and the LOB, array, ref and URL getters ----

	public void beforeFirst() throws SQLException { throw Driver.notImplemented(); }
	/**
	 * Like beforeFirst above, every scrolling move throws; only next() moves through the rows.
	 */
	public void afterLast() throws SQLException { throw Driver.notImplemented(); }
	public boolean first() throws SQLException { throw Driver.notImplemented(); }
	public boolean last() throws SQLException { throw Driver.notImplemented(); }
	public boolean absolute(int row) throws SQLException { throw Driver.notImplemented(); }
	public boolean relative(int rows) throws SQLException { throw Driver.notImplemented(); }
	public boolean previous() throws SQLException { throw Driver.notImplemented(); }
	@Deprecated
	public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw Driver.notImplemented(); }
	@Deprecated
	public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw Driver.notImplemented(); }
	public Ref getRef(int columnIndex) throws SQLException { throw Driver.notImplemented(); }
	public Ref getRef(String columnLabel) throws SQLException { throw Driver.notImplemented(); }
	/**
	 * The label versions of getBlob and getClob resolve the column and work, unlike the NClob
	 * getters beside them.
	 */
	public Blob getBlob(String columnLabel) throws SQLException { return getBlob(findColumn(columnLabel)); }
	public Clob getClob(String columnLabel) throws SQLException { return getClob(findColumn(columnLabel)); }
	public NClob getNClob(int columnIndex) throws SQLException { throw Driver.notImplemented(); }
	public NClob getNClob(String columnLabel) throws SQLException { throw Driver.notImplemented(); }
	/** The array's elements split from its text "{a,b,c}" as OscarStatement.getFixedStringArray splits them. */
	public Array getArray(int columnIndex) throws SQLException {
		String s = getString(columnIndex);
		// The first and last characters are cut off and the rest is split at each comma: "{1,2,3}"
		// gives "1", "2" and "3", and "{}" gives one empty string.
		return s == null ? null : new OscarArray(s.substring(1, s.length() - 1).split(","));
	}
	public Array getArray(String columnLabel) throws SQLException { return getArray(findColumn(columnLabel)); }
	public URL getURL(int columnIndex) throws SQLException { throw Driver.notImplemented(); }
	public URL getURL(String columnLabel) throws SQLException { throw Driver.notImplemented(); }
	public RowId getRowId(int columnIndex) throws SQLException { throw Driver.notImplemented(); }
	public RowId getRowId(String columnLabel) throws SQLException { throw Driver.notImplemented(); }
	public SQLXML getSQLXML(String columnLabel) throws SQLException { return getSQLXML(findColumn(columnLabel)); }
	/**
	 * All update methods throw, in line with the CONCUR_READ_ONLY that getConcurrency reports.
	 */
	public void insertRow() throws SQLException { throw Driver.notImplemented(); }
	public void updateRow() throws SQLException { throw Driver.notImplemented(); }
	public void deleteRow() throws SQLException { throw Driver.notImplemented(); }
	public void refreshRow() throws SQLException { throw Driver.notImplemented(); }
	public void cancelRowUpdates() throws SQLException { throw Driver.notImplemented(); }
	public void moveToInsertRow() throws SQLException { throw Driver.notImplemented(); }
	public void moveToCurrentRow() throws SQLException { throw Driver.notImplemented(); }
	public void updateNull(int columnIndex) throws SQLException { throw Driver.notImplemented(); }
	public void updateNull(String columnLabel) throws SQLException { throw Driver.notImplemented(); }
	public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw Driver.notImplemented(); }
	public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw Driver.notImplemented(); }
	public void updateByte(int columnIndex, byte x) throws SQLException { throw Driver.notImplemented(); }
	public void updateByte(String columnLabel, byte x) throws SQLException { throw Driver.notImplemented(); }
	public void updateShort(int columnIndex, short x) throws SQLException { throw Driver.notImplemented(); }
	public void updateShort(String columnLabel, short x) throws SQLException { throw Driver.notImplemented(); }
	public void updateInt(int columnIndex, int x) throws SQLException { throw Driver.notImplemented(); }
	public void updateInt(String columnLabel, int x) throws SQLException { throw Driver.notImplemented(); }
	public void updateLong(int columnIndex, long x) throws SQLException { throw Driver.notImplemented(); }
	public void updateLong(String columnLabel, long x) throws SQLException { throw Driver.notImplemented(); }
	public void updateFloat(int columnIndex, float x) throws SQLException { throw Driver.notImplemented(); }
	public void updateFloat(String columnLabel, float x) throws SQLException { throw Driver.notImplemented(); }
	public void updateDouble(int columnIndex, double x) throws SQLException { throw Driver.notImplemented(); }
	public void updateDouble(String columnLabel, double x) throws SQLException { throw Driver.notImplemented(); }
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw Driver.notImplemented(); }
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw Driver.notImplemented(); }
	public void updateString(int columnIndex, String x) throws SQLException { throw Driver.notImplemented(); }
	public void updateString(String columnLabel, String x) throws SQLException { throw Driver.notImplemented(); }
	public void updateNString(int columnIndex, String x) throws SQLException { throw Driver.notImplemented(); }
	public void updateNString(String columnLabel, String x) throws SQLException { throw Driver.notImplemented(); }
	public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw Driver.notImplemented(); }
	public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw Driver.notImplemented(); }
	public void updateDate(int columnIndex, Date x) throws SQLException { throw Driver.notImplemented(); }
	public void updateDate(String columnLabel, Date x) throws SQLException { throw Driver.notImplemented(); }
	public void updateTime(int columnIndex, Time x) throws SQLException { throw Driver.notImplemented(); }
	public void updateTime(String columnLabel, Time x) throws SQLException { throw Driver.notImplemented(); }
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw Driver.notImplemented(); }
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw Driver.notImplemented(); }
	public void updateObject(int columnIndex, Object x) throws SQLException { throw Driver.notImplemented(); }
	public void updateObject(String columnLabel, Object x) throws SQLException { throw Driver.notImplemented(); }
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw Driver.notImplemented(); }
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw Driver.notImplemented(); }
	public void updateRef(int columnIndex, Ref x) throws SQLException { throw Driver.notImplemented(); }
	public void updateRef(String columnLabel, Ref x) throws SQLException { throw Driver.notImplemented(); }
	public void updateArray(int columnIndex, Array x) throws SQLException { throw Driver.notImplemented(); }
	public void updateArray(String columnLabel, Array x) throws SQLException { throw Driver.notImplemented(); }
	public void updateRowId(int columnIndex, RowId x) throws SQLException { throw Driver.notImplemented(); }
	public void updateRowId(String columnLabel, RowId x) throws SQLException { throw Driver.notImplemented(); }
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw Driver.notImplemented(); }
	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw Driver.notImplemented(); }
	public void updateBlob(int columnIndex, Blob x) throws SQLException { throw Driver.notImplemented(); }
	public void updateBlob(String columnLabel, Blob x) throws SQLException { throw Driver.notImplemented(); }
	public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw Driver.notImplemented(); }
	public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw Driver.notImplemented(); }
	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw Driver.notImplemented(); }
	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw Driver.notImplemented(); }
	public void updateClob(int columnIndex, Clob x) throws SQLException { throw Driver.notImplemented(); }
	public void updateClob(String columnLabel, Clob x) throws SQLException { throw Driver.notImplemented(); }
	public void updateClob(int columnIndex, Reader x) throws SQLException { throw Driver.notImplemented(); }
	public void updateClob(String columnLabel, Reader x) throws SQLException { throw Driver.notImplemented(); }
	public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw Driver.notImplemented(); }
	public void updateClob(String columnLabel, Reader x, long length) throws SQLException { throw Driver.notImplemented(); }
	public void updateNClob(int columnIndex, NClob x) throws SQLException { throw Driver.notImplemented(); }
	public void updateNClob(String columnLabel, NClob x) throws SQLException { throw Driver.notImplemented(); }
	public void updateNClob(int columnIndex, Reader x) throws SQLException { throw Driver.notImplemented(); }
	public void updateNClob(String columnLabel, Reader x) throws SQLException { throw Driver.notImplemented(); }
	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw Driver.notImplemented(); }
	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { throw Driver.notImplemented(); }
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw Driver.notImplemented(); }
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw Driver.notImplemented(); }
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw Driver.notImplemented(); }
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw Driver.notImplemented(); }
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw Driver.notImplemented(); }
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw Driver.notImplemented(); }
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw Driver.notImplemented(); }
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw Driver.notImplemented(); }
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw Driver.notImplemented(); }
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw Driver.notImplemented(); }
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw Driver.notImplemented(); }
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw Driver.notImplemented(); }
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw Driver.notImplemented(); }
	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw Driver.notImplemented(); }
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw Driver.notImplemented(); }
	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { throw Driver.notImplemented(); }
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw Driver.notImplemented(); }
	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw Driver.notImplemented(); }
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw Driver.notImplemented(); }
	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw Driver.notImplemented(); }
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw Driver.notImplemented(); }
	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw Driver.notImplemented(); }

	/**
	 * The columns of the result, as its fields describe them.
	 */
	private class MetaData implements ResultSetMetaData {

		private Field field(int column) throws SQLException {
			// Every metadata call goes through here, so a bad column throws the result's own index
			// error, even for the methods that return a constant.
			checkIndex(column);
			return fields[column - 1];
		}

		public int getColumnCount() {
			return OscarResultSet.this.getColumnCount();
		}

		/**
		 * Label and name both come from the field's single name.
		 */
		public String getColumnLabel(int column) throws SQLException {
			return field(column).getName();
		}

		public String getColumnName(int column) throws SQLException {
			return field(column).getName();
		}

		public int getColumnType(int column) throws SQLException {
			return field(column).getSQLType();
		}

		public String getColumnTypeName(int column) throws SQLException {
			return field(column).getTypeName();
		}

		public String getSchemaName(int column) throws SQLException {
			return field(column).getSchemaName();
		}

		public String getTableName(int column) throws SQLException {
			return field(column).getTableName();
		}

		public String getCatalogName(int column) throws SQLException {
			// The catalog is always empty, returned after the index check.
			field(column);
			return "";
		}

		public int getPrecision(int column) throws SQLException {
			return field(column).getPrecision();
		}

		public int getScale(int column) throws SQLException {
			return field(column).getScale();
		}

		public int getColumnDisplaySize(int column) throws SQLException {
			// The display size reuses the precision.
			return field(column).getPrecision();
		}

		public int isNullable(int column) throws SQLException {
			return field(column).getNullable();
		}

		public String getColumnClassName(int column) throws SQLException {
			// This uses the same grouping of SQL types as getObject; every type not listed, the
			// LOB types included, reports String.
			switch (field(column).getSQLType()) {
			case Types.BIT: case Types.BOOLEAN: return Boolean.class.getName();
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return Integer.class.getName();
			case Types.BIGINT: return Long.class.getName();
			case Types.NUMERIC: case Types.DECIMAL: return BigDecimal.class.getName();
			case Types.REAL: return Float.class.getName();
			case Types.FLOAT: case Types.DOUBLE: return Double.class.getName();
			case Types.DATE: return Date.class.getName();
			case Types.TIME: case Field.TIME_WITH_TIMEZONE: return Time.class.getName();
			case Types.TIMESTAMP: case Field.TIMESTAMP_WITH_TIMEZONE: return Timestamp.class.getName();
			case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return byte[].class.getName();
			default: return String.class.getName();
			}
		}

		public boolean isSigned(int column) throws SQLException {
			switch (field(column).getSQLType()) {
			// Signed holds for the numeric types only; BIT and BOOLEAN count as unsigned.
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.NUMERIC:
			case Types.DECIMAL: case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
				return true;
			default:
				return false;
			}
		}

		public boolean isCaseSensitive(int column) throws SQLException {
			// Only columns whose class name is String count as case sensitive, which takes in
			// every type the switch does not list.
			return String.class.getName().equals(getColumnClassName(column));
		}

		/**
		 * These answer constants but still check the index first, like getCatalogName.
		 */
		public boolean isAutoIncrement(int column) throws SQLException { field(column); return false; }
		public boolean isSearchable(int column) throws SQLException { field(column); return true; }
		public boolean isCurrency(int column) throws SQLException { field(column); return false; }
		public boolean isReadOnly(int column) throws SQLException { field(column); return true; }
		public boolean isWritable(int column) throws SQLException { field(column); return false; }
		public boolean isDefinitelyWritable(int column) throws SQLException { field(column); return false; }
		/**
		 * Unlike the result set's versions, the metadata's unwrap and isWrapperFor throw for every
		 * interface.
		 */
		public <T> T unwrap(Class<T> iface) throws SQLException { throw Driver.notImplemented(); }
		public boolean isWrapperFor(Class<?> iface) throws SQLException { throw Driver.notImplemented(); }
	}
}
