package com.fenvevo.dispatcher.parser.statement;

/**
 * A statement that runs inside an open transaction.
 */
public class TransactionStatement extends Statement {
}
