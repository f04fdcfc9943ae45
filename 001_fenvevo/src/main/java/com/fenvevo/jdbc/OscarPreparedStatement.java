package com.fenvevo.jdbc;

import com.fenvevo.core.BaseConnection;

import java.sql.SQLException;

/**
 * A statement prepared on the server when it is created.
 */
public class OscarPreparedStatement extends OscarStatement {

	public OscarPreparedStatement(BaseConnection connection, String sql) throws SQLException {
		super(connection, sql);
		setStatementType(PREPAREDSTATEMENT);
	}
}
