/*
 * Builds a prepared statement from the held SQL on whichever connection the dispatcher picked. A
 * result set type of 0 selects the plain prepareStatement form. A real type selects the
 * three-argument form, which also passes the concurrency.
 */
package com.fenvevo.dispatcher.executor.command;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates a prepared statement, optionally with a result set type and concurrency (0: not given).
 */
public class PrepareStCommand extends CreateCommand {

	private final int resultSetType;
	private final int resultSetConcurrency;

	public PrepareStCommand(String sql) {
		// Passing 0 for both values makes create take the plain prepareStatement path.
		this(sql, 0, 0);
	}

	public PrepareStCommand(String sql, int resultSetType, int resultSetConcurrency) {
		super(sql);
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
	}

	@Override
	public Statement create(Connection conn) throws SQLException {
		// The concurrency is ignored whenever the type is 0. For example,
		// (TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY) passes both values on.
		return resultSetType == 0 ? conn.prepareStatement(sql)
				: conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}
}
