package com.fenvevo.protocol.packets;

import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.Encoding;
import com.fenvevo.jdbc.OscarStatement;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The rows of a batch of a prepared statement, sent to the server in one 'B' message: statement
 * name, the PREPARE to run first ('' when none), row count, parameter count, then each value as
 * an SQL literal (length -1 for NULL).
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

	/** The PREPARE that the server runs before the rows, or null. */
	public String getPrepareSql() {
		return null;
	}

	public int getRowCount() {
		return batch.size();
	}

	public void send(BufferedOutputStream out) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream(bufferSize);
		BufferedOutputStream b = new BufferedOutputStream(body);
		BasePacket.SendString(b, encoding.encode(statementName));
		BasePacket.SendString(b, encoding.encode(getPrepareSql() == null ? "" : getPrepareSql()));
		BasePacket.SendInteger(b, batch.size(), 4);
		int params = batch.isEmpty() ? 0 : ((OscarStatement.BatchRowData) batch.get(0)).getData().length;
		BasePacket.SendInteger(b, params, 2);
		for (Object row : batch) {
			for (Object value : ((OscarStatement.BatchRowData) row).getData()) {
				if (value == null) {
					BasePacket.SendInteger(b, -1, 4);
				} else {
					byte[] text = encoding.encode(String.valueOf(value));
					BasePacket.SendInteger(b, text.length, 4);
					BasePacket.Send(b, text);
				}
			}
		}
		b.flush();
		BasePacket.SendChar(out, 'B');
		BasePacket.SendInteger(out, 4 + body.size(), 4);
		body.writeTo(out);
		out.flush();
	}
}
