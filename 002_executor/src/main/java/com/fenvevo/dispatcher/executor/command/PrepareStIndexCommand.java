package com.fenvevo.dispatcher.executor.command;

/**
 * Creates a prepared statement that returns the generated keys of the given columns.
 */
public class PrepareStIndexCommand extends CreateCommand {

	private final int[] columnIndexes;

	public PrepareStIndexCommand(String sql, int[] columnIndexes) {
		super(sql);
		this.columnIndexes = columnIndexes;
	}
}
