package com.fenvevo.jdbc;

import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.BaseStatement;
import com.fenvevo.core.Encoding;
import com.fenvevo.core.Field;

import java.sql.SQLException;
import java.util.List;

/**
 * The result of a prepared statement of the second protocol: the connection, the encoding and the
 * cursor come from the statement's creator instead of being asked of the statement.
 */
public class OscarResultSetV2 extends OscarResultSet {

	/**
	 * The rows are decoded with encoding; a statement reading through a server cursor passes its name
	 * as cursorName. The other settings (text transfer, precision, type, concurrency, updatability,
	 * direction) change nothing for a forward-only result of text values.
	 */
	public OscarResultSetV2(BaseStatement statement, BaseConnection connection, boolean netDataByStr,
			boolean numericKeepPrecision, int rsType, int rsConcurrency, boolean rsUpdatable, int fetchDirection,
			Encoding encoding, String cursorName, Field[] fields, List<byte[][]> tuples, String status,
			long updateCount, long insertOID, int fetchSize, int maxRows) {
		super(statement, connection, encoding, statement != null && statement.isCursorUsed() ? cursorName : null,
				fields, tuples, status, updateCount, insertOID, fetchSize, maxRows);
	}

	public OscarResultSetV2(BaseStatement statement, Field[] fields, List<byte[][]> tuples, String status,
			long updateCount, long insertOID, int fetchSize, int maxRows) throws SQLException {
		super(statement, fields, tuples, status, updateCount, insertOID, fetchSize, maxRows);
	}

	/** The column as a com.fenvevo.sql.Timestamp: the server's fields, nanoseconds and zone offset. */
	public com.fenvevo.sql.Timestamp getOscarTimestamp(int columnIndex) throws SQLException {
		return getTimestamp(columnIndex);
	}

	/** The column as a com.fenvevo.sql.Time: the server's fields, nanoseconds and zone offset. */
	public com.fenvevo.sql.Time getOscarTime(int columnIndex) throws SQLException {
		return getTime(columnIndex);
	}
}
