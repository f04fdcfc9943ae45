package com.fenvevo.dispatcher.parser;

/**
 * Raised when a statement cannot be parsed for dispatching.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(Throwable cause) {
		super(cause);
	}
}
