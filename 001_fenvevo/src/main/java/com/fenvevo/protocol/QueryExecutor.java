package com.fenvevo.protocol;

import com.fenvevo.Driver;
import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.BaseResultSet;
import com.fenvevo.core.BaseStatement;
import com.fenvevo.core.Field;
import com.fenvevo.jdbc.OscarStatementV2;
import com.fenvevo.protocol.packets.BasePacket;
import com.fenvevo.protocol.packets.BatchProcessPacket;
import com.fenvevo.protocol.packets.BatchProcessPacketV2;
import com.fenvevo.util.OSQLException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs SQL on the server: sends a query as text and turns the answer into a chain of results.
 */
public class QueryExecutor {

	private static final Timer TIMEOUTS = new Timer("fenvevo-query-timeout", true);

	private final BaseConnection connection;
	private final Protocol protocol;

	public QueryExecutor(BaseConnection connection, Protocol protocol) {
		this.connection = connection;
		this.protocol = protocol;
	}

	/**
	 * Runs the SQL made of the fragments with the bind values (already SQL literals) between them,
	 * and returns the first result of the chain, or null when the server sent none.
	 */
	public BaseResultSet execute(String[] fragments, Object[] binds, BaseStatement stmt) throws SQLException {
		if (stmt instanceof OscarStatementV2) {
			((OscarStatementV2) stmt).prepareOnServer(this);
		}
		if (fragments == null && stmt.isCursorUsed()) {
			// a cursor declared over a prepared statement: open it with the values, then fetch
			StringBuilder open = new StringBuilder("OPEN ").append(stmt.getCursorName());
			for (int i = 0; i < binds.length; i++) {
				open.append(i == 0 ? "(" : ", ").append(binds[i]).append(i == binds.length - 1 ? ")" : "");
			}
			connection.execSQL(open.toString());
			return execute("FETCH FORWARD " + stmt.getFetchSize() + " FROM " + stmt.getCursorName(), stmt);
		}
		StringBuilder sql = new StringBuilder(fragments[0] == null ? "" : fragments[0]);
		// the first value of "{? = call f(...)}" is the slot of the function's return value: not sent
		int skip = stmt.isResultNeeded() ? 1 : 0;
		for (int i = 1; i < fragments.length; i++) {
			if (i - 1 + skip < binds.length) {
				sql.append(binds[i - 1 + skip]);
			}
			sql.append(fragments[i]);
		}
		if (stmt.getStatementType() == 0) {
			return execute(stmt.generatedKeySqlTransform(sql.toString()), stmt);
		}
		return execute(sql.toString(), stmt);
	}

	/** Sends one query text and reads its results. */
	public BaseResultSet execute(String sql, BaseStatement stmt) throws SQLException {
		int timeout = stmt instanceof Statement ? ((Statement) stmt).getQueryTimeout() : 0;
		TimerTask canceller = null;
		if (timeout > 0) {
			canceller = new TimerTask() {
				@Override
				public void run() {
					try {
						connection.cancelQuery();
					} catch (SQLException e) {
						Driver.writeLog(e);
					}
				}
			};
			TIMEOUTS.schedule(canceller, timeout * 1000L);
		}
		try {
			synchronized (protocol) {
				BufferedOutputStream out = protocol.getOutput();
				byte[] text = connection.getEncoding().encode(sql);
				BasePacket.SendChar(out, 'Q');
				BasePacket.SendInteger(out, 4 + text.length + 1, 4);
				BasePacket.SendString(out, text);
				out.flush();
				return readResults(stmt, null, 0);
			}
		} catch (IOException e) {
			protocol.close();
			throw new OSQLException("OSCAR-00102", "08006", 102, e);
		} finally {
			if (canceller != null) {
				canceller.cancel();
			}
		}
	}

	/**
	 * Reads results up to 'Z'. For a batch, counts gets each row's count after the first skip
	 * statuses, and the statement learns how many rows went through.
	 */
	private BaseResultSet readResults(BaseStatement stmt, long[] counts, int skip) throws IOException, SQLException {
		InputStream in = protocol.getInput();
		int done = 0;
		BaseResultSet first = null;
		BaseResultSet last = null;
		SQLException error = null;
		Field[] fields = null;
		List<byte[][]> tuples = new ArrayList<byte[][]>();
		while (true) {
			int type = BasePacket.ReceiveChar(in);
			int len = BasePacket.ReceiveIntegerR(in, 4);
			switch (type) {
			case 'T':
				fields = readFields(in);
				break;
			case 'D':
				int n = BasePacket.ReceiveIntegerR(in, 2);
				byte[][] row = new byte[n][];
				for (int i = 0; i < n; i++) {
					int size = BasePacket.ReceiveIntegerR(in, 4);
					row[i] = size < 0 ? null : BasePacket.Receive(in, size);
				}
				tuples.add(row);
				break;
			case 'C':
				String status = protocol.readString();
				String[] parts = status.split(" ");
				long count = parts.length > 1 ? Long.parseLong(parts[1]) : 0;
				if (counts != null && skip-- <= 0) {
					counts[done++] = count;
					stmt.setUpdateBatchSize(done);
				}
				BaseResultSet rs = stmt.createResultSet(fields, tuples, status, count, 0);
				if (first == null) {
					first = rs;
				} else {
					last.append(rs);
				}
				last = rs;
				fields = null;
				tuples = new ArrayList<byte[][]>();
				break;
			case 'P':
				stmt.setParamInfor(readParameters(in));
				break;
			case 'N':
				OSQLException notice = protocol.readError();
				stmt.addWarning(notice.getMessage(), notice.getSQLState());
				break;
			case 'E':
				error = protocol.readError();
				break;
			case 'Z':
				protocol.setTransactionStatus((char) BasePacket.ReceiveChar(in));
				if (error != null) {
					throw error;
				}
				return first;
			default:
				BasePacket.Receive(in, len - 4);
			}
		}
	}

	private Field[] readFields(InputStream in) throws IOException {
		int n = BasePacket.ReceiveIntegerR(in, 2);
		Field[] fields = new Field[n];
		for (int i = 0; i < n; i++) {
			String name = protocol.readString();
			String schema = protocol.readString();
			String table = protocol.readString();
			int tableOid = BasePacket.ReceiveIntegerR(in, 4);
			int column = BasePacket.ReceiveIntegerR(in, 2);
			int typeOid = BasePacket.ReceiveIntegerR(in, 4);
			String typeName = protocol.readString();
			int precision = BasePacket.ReceiveIntegerR(in, 4);
			int scale = BasePacket.ReceiveIntegerR(in, 4);
			int nullable = BasePacket.ReceiveIntegerR(in, 4);
			fields[i] = new Field(name, schema, table, tableOid, column, typeOid, typeName, precision, scale, nullable);
		}
		return fields;
	}

	/** Each parameter as {type oid, type name, table oid, column number, mode, name}. */
	private Object[][] readParameters(InputStream in) throws IOException {
		int n = BasePacket.ReceiveIntegerR(in, 2);
		Object[][] params = new Object[n][];
		for (int i = 0; i < n; i++) {
			int typeOid = BasePacket.ReceiveIntegerR(in, 4);
			String typeName = protocol.readString();
			int tableOid = BasePacket.ReceiveIntegerR(in, 4);
			int column = BasePacket.ReceiveIntegerR(in, 2);
			int mode = BasePacket.ReceiveIntegerR(in, 4);
			String name = protocol.readString();
			params[i] = new Object[] { typeOid, typeName, tableOid, column, mode, name };
		}
		return params;
	}

	public void executeBatch(BatchProcessPacket packet, BaseStatement stmt, long[] counts) throws SQLException {
		runBatch(packet, stmt, counts);
	}

	public void executeBatch(BatchProcessPacketV2 packet, BaseStatement stmt, long[] counts) throws SQLException {
		runBatch(packet, stmt, counts);
	}

	/**
	 * Sends the rows in one message; each row's count comes back as a status. Rows that return
	 * keys give one result of all their rows, which becomes the statement's result.
	 */
	private void runBatch(BatchProcessPacket packet, BaseStatement stmt, long[] counts) throws SQLException {
		try {
			BaseResultSet chain;
			synchronized (protocol) {
				packet.send(protocol.getOutput());
				chain = readResults(stmt, counts, packet.getPrepareSql() == null ? 0 : 1);
			}
			List<byte[][]> keys = new ArrayList<byte[][]>();
			Field[] fields = null;
			for (BaseResultSet rs = chain; rs != null; rs = (BaseResultSet) rs.getNext()) {
				if (rs.reallyResultSet()) {
					fields = rs.getFields();
					keys.addAll(rs.getTuples());
				}
			}
			if (fields != null) {
				stmt.setResultSet(stmt.createResultSet(fields, keys, "21 " + keys.size(), keys.size(), 0));
			}
		} catch (IOException e) {
			protocol.close();
			throw new OSQLException("OSCAR-00102", "08006", 102, e);
		}
	}

	public byte[] backupKstore(String query, BaseStatement stmt) throws SQLException {
		return kstoreCall('b', connection.getEncoding().encode(query), null, null, stmt);
	}

	/** The next row of the last backup, or null after the last one. */
	public byte[] getNextPhysicalDataRow(BaseStatement stmt) throws SQLException {
		byte[] row = kstoreCall('n', null, null, null, stmt);
		return row.length == 0 ? null : row;
	}

	/** Writes backed-up rows (one or more, one after another) with the INSERT INTO query. */
	public void restoreKstore(String query, byte[] metaData, byte[] data, BaseStatement stmt) throws SQLException {
		kstoreCall('r', connection.getEncoding().encode(query), metaData == null ? new byte[0] : metaData,
				data == null ? new byte[0] : data, stmt);
	}

	/** Sends one kstore call ('k', sub-code, arguments) and returns the body of the server's 'k' answer. */
	private byte[] kstoreCall(char code, byte[] query, byte[] metaData, byte[] data, BaseStatement stmt)
			throws SQLException {
		try {
			synchronized (protocol) {
				BufferedOutputStream out = protocol.getOutput();
				BasePacket.SendChar(out, 'k');
				BasePacket.SendInteger(out, 4 + 1 + (query == null ? 0 : query.length + 1)
						+ (metaData == null ? 0 : 8 + metaData.length + data.length), 4);
				BasePacket.SendChar(out, code);
				if (query != null) {
					BasePacket.SendString(out, query);
				}
				if (metaData != null) {
					BasePacket.SendInteger(out, metaData.length, 4);
					BasePacket.Send(out, metaData);
					BasePacket.SendInteger(out, data.length, 4);
					BasePacket.Send(out, data);
				}
				out.flush();
				return readAnswer('k', stmt);
			}
		} catch (IOException e) {
			protocol.close();
			throw new OSQLException("OSCAR-00102", "08006", 102, e);
		}
	}

	/**
	 * Sends one LOB call ('L': int2 call, int2 kind, the call's arguments) and returns the body of the
	 * server's 'l' answer. Notices are dropped.
	 */
	public byte[] lobCall(byte[] call) throws SQLException {
		try {
			synchronized (protocol) {
				BufferedOutputStream out = protocol.getOutput();
				BasePacket.SendChar(out, 'L');
				BasePacket.SendInteger(out, 4 + call.length, 4);
				BasePacket.Send(out, call);
				out.flush();
				return readAnswer('l', null);
			}
		} catch (IOException e) {
			protocol.close();
			throw new OSQLException("OSCAR-00102", "08006", 102, e);
		}
	}

	/**
	 * Reads up to 'Z' the answer to a kstore or LOB call: the body of the message of that type.
	 * Notices become the statement's warnings, or are dropped without a statement.
	 */
	private byte[] readAnswer(char answerType, BaseStatement stmt) throws IOException, SQLException {
		InputStream in = protocol.getInput();
		byte[] answer = null;
		SQLException error = null;
		while (true) {
			int type = BasePacket.ReceiveChar(in);
			int len = BasePacket.ReceiveIntegerR(in, 4);
			if (type == answerType) {
				answer = BasePacket.Receive(in, len - 4);
			} else if (type == 'N' && stmt != null) {
				OSQLException notice = protocol.readError();
				stmt.addWarning(notice.getMessage(), notice.getSQLState());
			} else if (type == 'E') {
				error = protocol.readError();
			} else if (type == 'Z') {
				protocol.setTransactionStatus((char) BasePacket.ReceiveChar(in));
				if (error != null) {
					throw error;
				}
				return answer;
			} else {
				BasePacket.Receive(in, len - 4);
			}
		}
	}
}
