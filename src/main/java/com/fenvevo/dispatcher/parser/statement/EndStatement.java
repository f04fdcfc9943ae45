package com.fenvevo.dispatcher.parser.statement;

/**
 * A statement that ends a transaction.
 */
public class EndStatement extends Statement {
}
