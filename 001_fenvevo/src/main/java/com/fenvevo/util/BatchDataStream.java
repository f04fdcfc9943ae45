package com.fenvevo.util;

import com.fenvevo.Driver;
import com.fenvevo.core.BaseStatement;
import com.fenvevo.jdbc.OscarStatement;

import java.sql.SQLException;

/**
 * Streams the rows of an asynchronous batch to the server as they are added.
 */
public class BatchDataStream {

	private final BaseStatement statement;

	public BatchDataStream(BaseStatement statement) {
		this.statement = statement;
	}

	/** Sends one row of the batch. */
	public void addBatchData(OscarStatement.BatchRowData data) throws SQLException {
		throw Driver.notImplemented();
	}

	/** Ends the stream of the current batch. */
	public void finshed() throws SQLException {
		throw Driver.notImplemented();
	}

	/** Opens the stream again for a new batch. */
	public void reInit() throws SQLException {
		throw Driver.notImplemented();
	}
}
