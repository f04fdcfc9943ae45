package com.fenvevo.protocol.packets;

import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.Encoding;

import java.util.Calendar;
import java.util.List;

/**
 * The rows of a batch of a V2 prepared statement, carrying the statement's PREPARE when it has not
 * been sent yet. The server learns the values' types from the PREPARE, so the marks and the
 * calendar that the statement hands in need not travel.
 */
public class BatchProcessPacketV2 extends BatchProcessPacket {

	private String sql;

	public BatchProcessPacketV2(List<?> batch, String statementName, Encoding encoding, int bufferSize, String sql,
			int marked, boolean bindTypeChanged, BaseConnection connection, Calendar calendar) {
		super(batch, statementName, encoding, bufferSize);
		init(batch, statementName, encoding, bufferSize, sql, marked, bindTypeChanged);
		setConnection(connection);
	}

	/** Makes this packet ready for another batch. */
	public void init(List<?> batch, String statementName, Encoding encoding, int bufferSize, String sql, int marked,
			boolean bindTypeChanged) {
		init(batch, statementName, encoding, bufferSize);
		this.sql = sql;
	}

	@Override
	public String getPrepareSql() {
		return sql;
	}
}
