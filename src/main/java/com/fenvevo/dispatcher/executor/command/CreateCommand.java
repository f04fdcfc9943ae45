package com.fenvevo.dispatcher.executor.command;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * How a dispatched statement is created, with its SQL, on the connection it runs on (the master or
 * a slave).
 */
public abstract class CreateCommand {

	protected final String sql;

	protected CreateCommand(String sql) {
		this.sql = sql;
	}

	/** Creates the real statement on the given connection. */
	public abstract Statement create(Connection conn) throws SQLException;
}
