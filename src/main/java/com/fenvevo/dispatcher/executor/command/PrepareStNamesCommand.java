package com.fenvevo.dispatcher.executor.command;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates a prepared statement that returns the generated keys of the named columns.
 */
public class PrepareStNamesCommand extends CreateCommand {

	private final String[] columnNames;

	public PrepareStNamesCommand(String sql, String[] columnNames) {
		super(sql);
		this.columnNames = columnNames;
	}

	@Override
	public Statement create(Connection conn) throws SQLException {
		return conn.prepareStatement(sql, columnNames);
	}
}
