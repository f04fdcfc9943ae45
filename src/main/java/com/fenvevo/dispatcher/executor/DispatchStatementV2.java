/*
 * Routes each JDBC call of one logical statement to real statements opened lazily on the
 * dispatching connection's master and slaves. Every execute call first stores the SQL in a new
 * parser, then parses it against the connection's current transaction state to choose the master,
 * one slave, or all of them. executeTemplet runs the call, falls back from a lost slave to the
 * master, and afterwards reports updates or transaction ends back to the connection. The field
 * current follows whichever real statement took the last call, so results, warnings and generated
 * keys are read from it, and binds are copied across when a later call lands on another
 * connection.
 */
package com.fenvevo.dispatcher.executor;

import com.fenvevo.Driver;
import com.fenvevo.dispatcher.entity.DispatchConnection;
import com.fenvevo.dispatcher.executor.command.CreateCommand;
import com.fenvevo.dispatcher.oscarParser.sql.OscarParser;
import com.fenvevo.dispatcher.parser.ParseException;
import com.fenvevo.dispatcher.parser.statement.EndStatement;
import com.fenvevo.dispatcher.parser.statement.SelectStatement;
import com.fenvevo.dispatcher.parser.statement.SetStatement;
import com.fenvevo.jdbc.ExceptionUtil;
import com.fenvevo.jdbc.OscarStatement;
import com.fenvevo.util.OSQLException;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A statement that the dispatcher runs on the master or on a slave connection. Each call is routed
 * by OscarParser's verdict on the statement's SQL in the connection's present state: a query
 * (SelectStatement) goes to a slave, set and reset (SetStatement) to the master and every slave,
 * the rest to the master. A slave call that fails with a connection error is answered by the
 * master (expectionHandler). The real statements are created on first use on each connection.
 */
public class DispatchStatementV2 implements Statement {

	/** Execute type: the master runs the call. */
	protected static final int MASTER = 0;
	/** Execute type: a slave runs the call; the master answers when the slave fails. */
	protected static final int SLAVE = 1;
	/** Execute type: the master and every slave run the call; the master's answer counts. */
	protected static final int ALL = 2;

	/**
	 * Source of the master, the slave rotation and the strategy, and the holder of the transaction
	 * flags this statement updates.
	 */
	protected final DispatchConnection connection;

	/** How the statement is created on the connection it runs on; null for a plain statement. */
	protected CreateCommand createCommand;

	/**
	 * Used only when createCommand is null, to open plain statements with the type and concurrency
	 * asked for.
	 */
	private final int resultSetType;
	private final int resultSetConcurrency;
	/** The real statements, by the connection they were created on. */
	private final Map<Connection, Statement> statements = new LinkedHashMap<Connection, Statement>();
	/**
	 * Replaced on each execute call; while it is null, getExecuteType() answers MASTER.
	 */
	private OscarParser parser;
	/**
	 * Verdict of the latest parse, or null after a parse error; executeTemplet checks it for a
	 * transaction end, and run logs its command text.
	 */
	private com.fenvevo.dispatcher.parser.statement.Statement parsed;
	/**
	 * Once picked, this slave is kept, so later slave calls reuse the same real statement; it is
	 * reset to null when that slave is dropped.
	 */
	private Connection slave;
	/** The real statement that took the last call: it holds the binds and the results. */
	private Statement current;
	/**
	 * Rows added since the last executeBatch or clearBatch.
	 */
	private int batchRows;
	private boolean closed;

	public DispatchStatementV2(DispatchConnection connection) {
		this(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public DispatchStatementV2(DispatchConnection connection, int resultSetType, int resultSetConcurrency) {
		this.connection = connection;
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
	}

	/** Runs the command on the statement chosen for the given execute type. */
	protected <T> T executeTemplet(ExecuteCommand<T> ec, int type) throws SQLException {
		// The statement map is empty after close, so without this check a call would quietly open
		// fresh real statements.
		if (closed) {
			throw new OSQLException("OSCAR-00409", "88888", 409);
		}
		Connection master = connection.getMaster();
		if (type == SLAVE) {
			// Only the first slave call picks a slave, taken in turn from the connection; if none
			// is left, the call goes straight to the master below.
			if (slave == null) {
				slave = connection.nextSlave();
			}
			if (slave != null) {
				Statement st = null;
				try {
					st = statementOn(slave);
					return run(ec, st, "slave");
				} catch (SQLException e) {
					// When opening the slave statement failed, st is null and only the error kind
					// decides; otherwise expectionHandler decides, with the master statement
					// already opened for it. Any error that is not a connection loss is rethrown
					// unchanged.
					if (st == null ? !getErrorCode(e) : !expectionHandler(e, st, statementOn(master))) {
						throw e;
					}
					if (Driver.getLogLevel() >= 1) {
						Driver.writeLog("DispatchStatementV2: slave failed, the master answers: " + e.getMessage());
					}
					// Making the master statement current stops run from copying the slave
					// statement's binds onto it again.
					if (st != null) {
						// expectionHandler has carried the binds over
						current = statementOn(master);
					}
					// The dead slave's statement is forgotten and the slave leaves the
					// connection's rotation, so the next slave call picks another.
					statements.remove(slave);
					connection.dropSlave(slave);
					slave = null;
				}
			}
		}
		// Reached for MASTER and ALL, and also for SLAVE when no slave was available or the slave
		// lost its connection; this result is the one returned.
		T result = run(ec, statementOn(master), "master");
		if (type == ALL) {
			// Slaves run the call directly, not through run, so current stays on the master's
			// statement and no binds are copied. The slave list is copy-on-write, so dropping a
			// slave while iterating over it is allowed.
			for (Connection s : connection.getSlaves()) {
				try {
					ec.execute(statementOn(s));
				} catch (SQLException e) {
					// A slave that lost its connection is left out; any other error is thrown
					// after the master has already run the call.
					if (!getErrorCode(e)) {
						throw e;
					}
					statements.remove(s);
					connection.dropSlave(s);
				}
			}
		} else if (parsed instanceof EndStatement) {
			// Clears the connection's update flag, so later queries may go back to a slave.
			connection.transactionEnded();
		} else if (type == MASTER && parser != null && !parser.isSelectSql()) {
			// A master call whose SQL the parser does not see as a select marks the transaction as
			// having changed data. A query that fell back from a slave is still typed SLAVE and
			// does not mark it.
			connection.updated();
		}
		return result;
	}

	private <T> T run(ExecuteCommand<T> ec, Statement st, String where) throws SQLException {
		// Binds are carried over only for prepared statements, and only when this call lands on a
		// different real statement than the last one. For example, parameters are set on the
		// slave's statement, and then the query is routed to the master because the transaction
		// has since updated.
		if (current != null && current != st && createCommand != null) {
			copyBinds(current, st);
		}
		current = st;
		// At log level 2 every routed call is logged, with the parsed command text, or an empty
		// string when the parse failed.
		if (Driver.getLogLevel() >= 2) {
			Driver.writeLog("DispatchStatementV2: on the " + where + ": " + (parsed == null ? "" : parsed.getCommandText()));
		}
		return ec.execute(st);
	}

	private Statement statementOn(Connection conn) throws SQLException {
		Statement st = statements.get(conn);
		if (st == null) {
			// Opened once per connection and cached; prepared statements are created through
			// createCommand, so each connection gets its own.
			st = createCommand != null ? createCommand.create(conn) : conn.createStatement(resultSetType, resultSetConcurrency);
			statements.put(conn, st);
		}
		return st;
	}

	/** Carries the binds set so far over to the statement on the other connection. */
	private static void copyBinds(Statement from, Statement to) {
		try {
			// Each non-null array is copied into the target's array of the same field. Both
			// statements must be OscarStatement instances, and the target's arrays must exist and
			// be at least as long, or the copy throws.
			for (String name : new String[] { "m_binds", "m_binds_old", "m_bindTypes" }) {
				java.lang.reflect.Field field = OscarStatement.class.getDeclaredField(name);
				field.setAccessible(true);
				Object binds = field.get(from);
				if (binds != null) {
					System.arraycopy(binds, 0, field.get(to), 0, java.lang.reflect.Array.getLength(binds));
				}
			}
		} catch (ReflectiveOperationException e) {
			// Reflection failures become unchecked, so they pass outside the callers' SQLException
			// handling.
			throw new IllegalStateException(e);
		}
	}

	/** The execute type worked out for the current SQL in the connection's present state. */
	protected int getExecuteType() {
		if (parser == null) {
			return MASTER;
		}
		try {
			// Parsed again on every call, because the verdict depends on the connection's state
			// and strategy, not on the SQL alone.
			parsed = parser.doParse(connection, connection.getStrategy());
		} catch (ParseException e) {
			// SQL the parser cannot read goes to the master.
			parsed = null;
			return MASTER;
		}
		// SelectStatement maps to SLAVE and SetStatement to ALL; any other result, null included,
		// maps to MASTER.
		return parsed instanceof SelectStatement ? SLAVE : parsed instanceof SetStatement ? ALL : MASTER;
	}

	/** Takes the SQL whose execute type getExecuteType() works out. */
	protected void getExecuteType(String sql) {
		// Every execute method calls this first; otherwise getExecuteType() would parse the
		// previous SQL.
		parser = new OscarParser(sql);
	}

	/** Tells whether the error means the connection is lost, so another connection should run the call. */
	protected boolean getErrorCode(SQLException e) {
		// Any nonzero answer from ExceptionUtil.isConnectionClosed counts as a lost connection.
		return ExceptionUtil.isConnectionClosed(e) != 0;
	}

	/** Records one more batch row. */
	protected void add() throws SQLException {
		batchRows++;
	}

	/** Handles an error of the slave statement; true when the master statement may take over. */
	protected boolean expectionHandler(SQLException e, Statement slave, Statement master) throws SQLException {
		// In this class only the error kind counts: a connection loss lets the master take over,
		// whatever the two statements hold.
		return getErrorCode(e);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		getExecuteType(sql);
		// The lambda is built first, and then getExecuteType() parses the SQL just stored, since
		// Java evaluates arguments left to right.
		return executeTemplet(t -> t.executeQuery(sql), getExecuteType());
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		getExecuteType(sql);
		return executeTemplet(t -> t.executeUpdate(sql), getExecuteType());
	}

	@Override
	public void close() throws SQLException {
		closed = true;
		// Clearing current makes getResultSet and the other delegating getters answer null, -1 or
		// false from now on.
		current = null;
		SQLException first = null;
		for (Statement st : statements.values()) {
			try {
				st.close();
			} catch (SQLException e) {
				// Every real statement is closed even when one fails; only the first error is
				// rethrown, after the map is emptied.
				first = first == null ? e : first;
			}
		}
		statements.clear();
		if (first != null) {
			throw first;
		}
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int getMaxRows() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void cancel() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		// Warnings, results and keys come from the real statement that took the last call: the
		// slave's for a routed query, the master's otherwise.
		return current == null ? null : current.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		if (current != null) {
			current.clearWarnings();
		}
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		getExecuteType(sql);
		return executeTemplet(t -> t.execute(sql), getExecuteType());
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		return current == null ? null : current.getResultSet();
	}

	@Override
	public int getUpdateCount() throws SQLException {
		return current == null ? -1 : current.getUpdateCount();
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		return current != null && current.getMoreResults();
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int getFetchDirection() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int getFetchSize() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int getResultSetType() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		// Batched SQL always goes to the master without being parsed for routing; the row counter
		// then grows by one.
		executeTemplet(t -> {
			t.addBatch(sql);
			return null;
		}, MASTER);
		add();
	}

	@Override
	public void clearBatch() throws SQLException {
		executeTemplet(t -> {
			t.clearBatch();
			return null;
		}, MASTER);
		// The count is reset only after the master has cleared its batch.
		batchRows = 0;
	}

	/** A batch is made of changes: the master runs it. */
	@Override
	public int[] executeBatch() throws SQLException {
		// With nothing added, an empty array comes back without a server call.
		if (batchRows == 0) {
			return new int[0];
		}
		// Reset before running, so a failed batch leaves no count behind.
		batchRows = 0;
		int[] counts = executeTemplet(Statement::executeBatch, MASTER);
		// Marks the transaction as updated whatever the SQL was; the connection ignores this in
		// auto-commit mode.
		connection.updated();
		return counts;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return connection;
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		return current == null ? null : current.getGeneratedKeys();
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		getExecuteType(sql);
		return executeTemplet(t -> t.executeUpdate(sql, autoGeneratedKeys), getExecuteType());
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		getExecuteType(sql);
		return executeTemplet(t -> t.executeUpdate(sql, columnIndexes), getExecuteType());
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		getExecuteType(sql);
		return executeTemplet(t -> t.executeUpdate(sql, columnNames), getExecuteType());
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		getExecuteType(sql);
		return executeTemplet(t -> t.execute(sql, autoGeneratedKeys), getExecuteType());
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		getExecuteType(sql);
		return executeTemplet(t -> t.execute(sql, columnIndexes), getExecuteType());
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		getExecuteType(sql);
		return executeTemplet(t -> t.execute(sql, columnNames), getExecuteType());
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public boolean isPoolable() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		throw Driver.notImplemented();
	}

	/** One bind of a prepared statement. */
	private interface Bind {
		void set(PreparedStatement ps) throws SQLException;
	}

	private void bind(Bind b) throws SQLException {
		// The setter runs on the statement the current SQL would be routed to now, so binds for a
		// query land on the slave. The cast requires prepared real statements, which means
		// createCommand must be set.
		executeTemplet(t -> {
			b.set((PreparedStatement) t);
			return null;
		}, getExecuteType());
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		bind(ps -> ps.setRowId(parameterIndex, x));
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		bind(ps -> ps.setNString(parameterIndex, value));
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		bind(ps -> ps.setNCharacterStream(parameterIndex, value, length));
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		bind(ps -> ps.setNClob(parameterIndex, value));
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		bind(ps -> ps.setClob(parameterIndex, reader, length));
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		bind(ps -> ps.setBlob(parameterIndex, inputStream, length));
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		bind(ps -> ps.setNClob(parameterIndex, reader, length));
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		bind(ps -> ps.setSQLXML(parameterIndex, xmlObject));
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		bind(ps -> ps.setAsciiStream(parameterIndex, x, length));
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		bind(ps -> ps.setBinaryStream(parameterIndex, x, length));
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		bind(ps -> ps.setCharacterStream(parameterIndex, reader, length));
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		bind(ps -> ps.setAsciiStream(parameterIndex, x));
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		bind(ps -> ps.setBinaryStream(parameterIndex, x));
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		bind(ps -> ps.setCharacterStream(parameterIndex, reader));
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		bind(ps -> ps.setNCharacterStream(parameterIndex, value));
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		bind(ps -> ps.setClob(parameterIndex, reader));
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		bind(ps -> ps.setBlob(parameterIndex, inputStream));
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		bind(ps -> ps.setNClob(parameterIndex, reader));
	}
}
