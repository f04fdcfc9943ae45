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
		for (int i = 1; i < fragments.length; i++) {
			if (i - 1 < binds.length) {
				sql.append(binds[i - 1]);
			}
			sql.append(fragments[i]);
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
				return readResults(stmt);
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

	private BaseResultSet readResults(BaseStatement stmt) throws IOException, SQLException {
		InputStream in = protocol.getInput();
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

	/** Each parameter as {type oid, type name, table oid, column number, mode}. */
	private Object[][] readParameters(InputStream in) throws IOException {
		int n = BasePacket.ReceiveIntegerR(in, 2);
		Object[][] params = new Object[n][];
		for (int i = 0; i < n; i++) {
			int typeOid = BasePacket.ReceiveIntegerR(in, 4);
			String typeName = protocol.readString();
			int tableOid = BasePacket.ReceiveIntegerR(in, 4);
			int column = BasePacket.ReceiveIntegerR(in, 2);
			int mode = BasePacket.ReceiveIntegerR(in, 4);
			params[i] = new Object[] { typeOid, typeName, tableOid, column, mode };
		}
		return params;
	}

	public void executeBatch(BatchProcessPacket packet, BaseStatement stmt, long[] counts) throws SQLException {
		throw Driver.notImplemented();
	}

	public void executeBatch(BatchProcessPacketV2 packet, BaseStatement stmt, long[] counts) throws SQLException {
		throw Driver.notImplemented();
	}

	public byte[] backupKstore(String query, BaseStatement stmt) throws SQLException {
		throw Driver.notImplemented();
	}

	public byte[] getNextPhysicalDataRow(BaseStatement stmt) throws SQLException {
		throw Driver.notImplemented();
	}

	public void restoreKstore(String query, byte[] metaData, byte[] data, BaseStatement stmt) throws SQLException {
		throw Driver.notImplemented();
	}
}
