package com.fenvevo.dispatcher.parser.statement;

/**
 * A statement that starts a transaction.
 */
public class BeginStatement extends Statement {
}
