package com.fenvevo.dispatcher.parser.statement;

/**
 * A parsed statement, whose kind tells where it is dispatched.
 */
public abstract class Statement {

	private String commandText;

	public String getCommandText() {
		return commandText;
	}

	public void setCommandText(String commandText) {
		this.commandText = commandText;
	}
}
