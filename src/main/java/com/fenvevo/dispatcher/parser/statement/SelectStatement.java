package com.fenvevo.dispatcher.parser.statement;

/**
 * A statement that is a query.
 */
public class SelectStatement extends Statement {
}
