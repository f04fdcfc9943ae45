package com.fenvevo.jdbc;

import com.fenvevo.core.BaseConnection;

import java.sql.SQLException;

/**
 * The V2 prepared statement handed out on JDBC 4.2 and later.
 */
public class Oscar42PreparedStatementV2 extends OscarPreparedStatementV2 {

	public Oscar42PreparedStatementV2(BaseConnection connection, String sql) throws SQLException {
		super(connection, sql);
	}
}
