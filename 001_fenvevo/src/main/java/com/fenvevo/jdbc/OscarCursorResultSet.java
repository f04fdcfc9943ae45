package com.fenvevo.jdbc;

import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.BaseStatement;
import com.fenvevo.core.Field;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The result set of a cursor returned by a procedure, known by its cursor name.
 */
public class OscarCursorResultSet extends OscarResultSet {

	private final String cursorName;
	private final int cursorFetchSize;
	private final BaseConnection cursorConnection;

	public OscarCursorResultSet(String cursorName, int fetchSize, BaseConnection connection) throws SQLException {
		super((BaseStatement) null, new Field[0], new ArrayList<byte[][]>(), null, 0L, 0L, 0, 0);
		this.cursorName = cursorName;
		this.cursorFetchSize = fetchSize;
		this.cursorConnection = connection;
	}
}
