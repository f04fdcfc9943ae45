package com.fenvevo.dispatcher.entity;

import com.fenvevo.Driver;

import java.sql.SQLException;

/**
 * A connection that dispatches statements between a master and its slaves.
 */
public class DispatchConnection {

	public boolean getAutoCommit() throws SQLException {
		throw Driver.notImplemented();
	}

	/** Tells whether queries with aggregate functions may go to a slave. */
	public boolean isDispatchAggFunction() {
		return false;
	}

	/** Tells whether the current transaction has changed data. */
	public boolean isHasUpdate() {
		return false;
	}
}
