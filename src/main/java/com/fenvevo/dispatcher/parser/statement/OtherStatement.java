package com.fenvevo.dispatcher.parser.statement;

/**
 * A statement that has no special dispatching.
 */
public class OtherStatement extends Statement {
}
