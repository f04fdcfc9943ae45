package com.fenvevo.dispatcher.executor.command;

/**
 * Creates a prepared statement, optionally with a result set type and concurrency.
 */
public class PrepareStCommand extends CreateCommand {

	private final int resultSetType;
	private final int resultSetConcurrency;

	public PrepareStCommand(String sql) {
		this(sql, 0, 0);
	}

	public PrepareStCommand(String sql, int resultSetType, int resultSetConcurrency) {
		super(sql);
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
	}
}
