package com.fenvevo.dispatcher.executor.command;

/**
 * Creates a prepared statement that returns the generated keys of the named columns.
 */
public class PrepareStNamesCommand extends CreateCommand {

	private final String[] columnNames;

	public PrepareStNamesCommand(String sql, String[] columnNames) {
		super(sql);
		this.columnNames = columnNames;
	}
}
