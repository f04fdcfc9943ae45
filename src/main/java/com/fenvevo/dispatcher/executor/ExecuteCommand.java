package com.fenvevo.dispatcher.executor;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * One operation to run on the statement the dispatcher chose.
 */
public interface ExecuteCommand<T> {

	T execute(Statement t) throws SQLException;
}
