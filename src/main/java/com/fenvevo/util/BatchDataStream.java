package com.fenvevo.util;

import com.fenvevo.core.BaseStatement;
import com.fenvevo.jdbc.OscarStatement;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Streams the rows of an asynchronous batch to the server as they are added: every time the
 * connection's batch count of rows has gathered, they go out through executeBatchAsyn.
 */
public class BatchDataStream {

	private final BaseStatement statement;
	private final List<OscarStatement.BatchRowData> rows = new ArrayList<OscarStatement.BatchRowData>();

	public BatchDataStream(BaseStatement statement) {
		this.statement = statement;
	}

	/** Adds one row, sending the gathered rows when the batch count is reached. */
	public void addBatchData(OscarStatement.BatchRowData data) throws SQLException {
		rows.add(data);
		if (rows.size() >= statement.getDBConnection().getBatchCount()) {
			send();
		}
	}

	/** Sends the rows still gathered; the batch ends. */
	public void finshed() throws SQLException {
		send();
	}

	/** Starts a new batch, dropping rows of an earlier one that never ended. */
	public void reInit() {
		rows.clear();
	}

	private void send() throws SQLException {
		if (!rows.isEmpty()) {
			((OscarStatement) statement).executeBatchAsyn(rows);
		}
	}
}
