package com.fenvevo.dispatcher.parser.statement;

/**
 * A statement that sets or resets a session variable.
 */
public class SetStatement extends Statement {
}
