package com.fenvevo.protocol.packets;

import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.Encoding;

import java.util.Calendar;
import java.util.List;

/**
 * The rows of a batch of a prepared statement with the statement text, to be sent to the server in one go.
 */
public class BatchProcessPacketV2 {

	private List<?> batch;
	private String statementName;
	private Encoding encoding;
	private int bufferSize;
	private String sql;
	private int marked;
	private boolean bindTypeChanged;
	private final BaseConnection connection;
	private final Calendar calendar;

	public BatchProcessPacketV2(List<?> batch, String statementName, Encoding encoding, int bufferSize, String sql,
			int marked, boolean bindTypeChanged, BaseConnection connection, Calendar calendar) {
		init(batch, statementName, encoding, bufferSize, sql, marked, bindTypeChanged);
		this.connection = connection;
		this.calendar = calendar;
	}

	/** Makes this packet ready for another batch. */
	public void init(List<?> batch, String statementName, Encoding encoding, int bufferSize, String sql, int marked,
			boolean bindTypeChanged) {
		this.batch = batch;
		this.statementName = statementName;
		this.encoding = encoding;
		this.bufferSize = bufferSize;
		this.sql = sql;
		this.marked = marked;
		this.bindTypeChanged = bindTypeChanged;
	}
}
