package com.fenvevo.jdbc;

import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.BaseResultSet;

import java.sql.SQLException;

/**
 * The result set of a cursor returned by a procedure, known by its cursor name: its rows are
 * fetched from the server's cursor, fetchSize at a time (all at once when it is 0), and closing it
 * closes the cursor.
 */
public class OscarCursorResultSet extends OscarResultSet {

	/** The cursor's name quoted, as FETCH and CLOSE take it. */
	private final String cursor;
	private final boolean fetchedAll;

	public OscarCursorResultSet(String cursorName, int fetchSize, BaseConnection connection) throws SQLException {
		this(fetch(quote(cursorName), fetchSize, connection), quote(cursorName), fetchSize, connection);
	}

	private OscarCursorResultSet(BaseResultSet first, String cursor, int fetchSize, BaseConnection connection) {
		super(null, connection, null, cursor, first.getFields(), first.getTuples(), first.getStatusString(),
				first.getResultCount(), 0L, fetchSize, 0);
		this.cursor = cursor;
		this.fetchedAll = fetchSize <= 0;
	}

	private static BaseResultSet fetch(String cursor, int fetchSize, BaseConnection connection) throws SQLException {
		return connection.execSQL("FETCH FORWARD " + (fetchSize > 0 ? String.valueOf(fetchSize) : "ALL") + " FROM "
				+ cursor);
	}

	private static String quote(String name) {
		return '"' + name.replace("\"", "\"\"") + '"';
	}

	/** Fetched fetchSize at a time the result set closes the cursor itself; else it is closed here. */
	@Override
	public void close() throws SQLException {
		if (!isClosed() && fetchedAll) {
			try {
				connection.execSQL("CLOSE " + cursor);
			} catch (SQLException e) {
				// the cursor ends with its transaction anyway
			}
		}
		super.close();
	}
}
