package com.fenvevo.jdbc;

import com.fenvevo.core.BaseConnection;

import java.sql.SQLException;

/**
 * The prepared statement handed out on JDBC 4.2 and later.
 */
public class Oscar42PreparedStatement extends OscarPreparedStatement {

	public Oscar42PreparedStatement(BaseConnection connection, String sql) throws SQLException {
		super(connection, sql);
	}
}
