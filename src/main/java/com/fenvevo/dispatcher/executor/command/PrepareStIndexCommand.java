package com.fenvevo.dispatcher.executor.command;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates a prepared statement that returns the generated keys of the given columns.
 */
public class PrepareStIndexCommand extends CreateCommand {

	private final int[] columnIndexes;

	public PrepareStIndexCommand(String sql, int[] columnIndexes) {
		super(sql);
		this.columnIndexes = columnIndexes;
	}

	@Override
	public Statement create(Connection conn) throws SQLException {
		return conn.prepareStatement(sql, columnIndexes);
	}
}
