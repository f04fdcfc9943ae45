package com.fenvevo.dispatcher.executor.command;

/**
 * How a dispatched statement is created on each connection, with its SQL.
 */
public abstract class CreateCommand {

	protected final String sql;

	protected CreateCommand(String sql) {
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}
}
