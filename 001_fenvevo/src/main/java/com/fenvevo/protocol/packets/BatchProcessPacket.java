package com.fenvevo.protocol.packets;

import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.Encoding;

import java.util.List;

/**
 * The rows of a batch of a prepared statement, to be sent to the server in one go.
 */
public class BatchProcessPacket {

	private List<?> batch;
	private String statementName;
	private Encoding encoding;
	private int bufferSize;
	private BaseConnection connection;

	public BatchProcessPacket(List<?> batch, String statementName, Encoding encoding, int bufferSize) {
		init(batch, statementName, encoding, bufferSize);
	}

	/** Makes this packet ready for another batch. */
	public void init(List<?> batch, String statementName, Encoding encoding, int bufferSize) {
		this.batch = batch;
		this.statementName = statementName;
		this.encoding = encoding;
		this.bufferSize = bufferSize;
	}

	public void setConnection(BaseConnection connection) {
		this.connection = connection;
	}
}
