package com.fenvevo.dispatcher.entity;

import com.fenvevo.Driver;
import com.fenvevo.dispatcher.executor.DispatchPreparedStatementV2;
import com.fenvevo.dispatcher.executor.DispatchStatementV2;
import com.fenvevo.jdbc.ExceptionUtil;
import com.fenvevo.jdbc.OscarJdbc2Connection;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A connection that dispatches statements between a master, the first host of the URL
 * (jdbc:oscar://h1:p1,h2:p2,.../db), and its slaves, the other hosts: queries go to a slave, the
 * rest to the master. Transactions are the master's: the slaves stay in auto-commit and answer
 * queries only. A slave that cannot be reached at connect time, or that fails a call with a
 * connection error, is left out and its work goes to the master.
 * <p>
 * Settings: DISPATCHSTRATEGY, the strategy value given to OscarParser.doParse ("2": with auto-commit
 * off, queries still go to a slave until the transaction's first update; else every statement of
 * the transaction runs on the master), and DISPATCHAGGFUNCTION (false): whether queries whose select
 * list calls an aggregate function may go to a slave.
 */
public class DispatchConnection implements Connection {

	private final OscarJdbc2Connection master;
	private final List<Connection> slaves = new CopyOnWriteArrayList<Connection>();
	private final AtomicInteger nextSlave = new AtomicInteger();
	private final String strategy;
	private final boolean dispatchAggFunction;
	private volatile boolean hasUpdate;

	/** Opens the master and the slaves named by the HOSTS property (host:port,host:port,...). */
	public DispatchConnection(Properties props) throws SQLException {
		strategy = props.getProperty("DISPATCHSTRATEGY", "1");
		dispatchAggFunction = Boolean.valueOf(props.getProperty("DISPATCHAGGFUNCTION", "false"));
		String[] hosts = props.getProperty("HOSTS").split(",");
		master = open(hosts[0].trim(), props, false);
		for (int i = 1; i < hosts.length; i++) {
			try {
				slaves.add(open(hosts[i].trim(), props, true));
			} catch (SQLException e) {
				if (ExceptionUtil.isConnectionClosed(e) == 0) {
					close();
					throw e;
				}
				if (Driver.getLogLevel() >= 1) {
					Driver.writeLog("DispatchConnection: slave " + hosts[i] + " left out: " + e.getMessage());
				}
			}
		}
	}

	private static OscarJdbc2Connection open(String hostPort, Properties props, boolean slave) throws SQLException {
		Properties p = new Properties();
		p.putAll(props);
		int colon = hostPort.lastIndexOf(':');
		p.setProperty("HOST", colon < 0 ? hostPort : hostPort.substring(0, colon));
		p.setProperty("PORT", colon < 0 ? String.valueOf(Driver.DEFAULT_PORT) : hostPort.substring(colon + 1));
		String host = p.getProperty("HOST");
		int port = Integer.parseInt(p.getProperty("PORT"));
		return slave ? new SlaveConnection(host, port, p.getProperty("DBNAME"), p)
				: new OscarJdbc2Connection(host, port, p.getProperty("DBNAME"), p);
	}

	/**
	 * A slave's session. When it is lost, its statements are only flagged closed
	 * (OscarStatement.checkConnectionClosed), keeping their binds for the master to take over.
	 */
	private static final class SlaveConnection extends OscarJdbc2Connection {

		SlaveConnection(String host, int port, String database, Properties props) throws SQLException {
			super(host, port, database, props);
		}

		@Override
		public boolean isSlave() {
			return true;
		}

		/** Leaves its statements to the dispatcher, which closes them or moves their binds to the master. */
		@Override
		public void close() throws SQLException {
			getStList().clear();
			super.close();
		}
	}

	public Connection getMaster() {
		return master;
	}

	/** The next slave still open, taken in turn, or null when none is left. */
	public Connection nextSlave() throws SQLException {
		Connection[] live = slaves.toArray(new Connection[0]);
		for (int n = 0; n < live.length; n++) {
			Connection slave = live[Math.floorMod(nextSlave.getAndIncrement(), live.length)];
			if (!slave.isClosed()) {
				return slave;
			}
			slaves.remove(slave);
		}
		return null;
	}

	/** Leaves out a slave that failed with a connection error. */
	public void dropSlave(Connection slave) {
		slaves.remove(slave);
		try {
			slave.close();
		} catch (SQLException e) {
			// the session is gone either way
		}
	}

	/** The slaves still in use. */
	public List<Connection> getSlaves() {
		return slaves;
	}

	/** The strategy value given to OscarParser.doParse. */
	public String getStrategy() {
		return strategy;
	}

	/** Tells whether queries with aggregate functions may go to a slave. */
	public boolean isDispatchAggFunction() {
		return dispatchAggFunction;
	}

	/** Tells whether the current transaction has changed data. */
	public boolean isHasUpdate() {
		return hasUpdate;
	}

	/** Notes that the master ran a change: inside a transaction, the rest of it stays on the master. */
	public void updated() throws SQLException {
		if (!master.getAutoCommit()) {
			hasUpdate = true;
		}
	}

	/** Notes that the transaction ended (commit or rollback). */
	public void transactionEnded() {
		hasUpdate = false;
	}

	@Override
	public Statement createStatement() throws SQLException {
		return new DispatchStatementV2(this);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return new DispatchStatementV2(this, resultSetType, resultSetConcurrency);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return new DispatchStatementV2(this, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return new DispatchPreparedStatementV2(this, sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return new DispatchPreparedStatementV2(this, sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return new DispatchPreparedStatementV2(this, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return new DispatchPreparedStatementV2(this, sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return new DispatchPreparedStatementV2(this, sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return new DispatchPreparedStatementV2(this, sql, columnNames);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		master.setAutoCommit(autoCommit);
		hasUpdate = false;
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return master.getAutoCommit();
	}

	@Override
	public void commit() throws SQLException {
		master.commit();
		hasUpdate = false;
	}

	@Override
	public void rollback() throws SQLException {
		master.rollback();
		hasUpdate = false;
	}

	@Override
	public void close() throws SQLException {
		for (Connection slave : slaves) {
			dropSlave(slave);
		}
		master.close();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return master.isClosed();
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public String getCatalog() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void clearWarnings() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int getHoldability() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public Clob createClob() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public Blob createBlob() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public NClob createNClob() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		throw new SQLClientInfoException();
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		throw new SQLClientInfoException();
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public String getSchema() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw Driver.notImplemented();
	}
}
