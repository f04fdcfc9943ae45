/*
 * Opens a server session through Protocol when constructed and then serves both as the JDBC
 * Connection and as the driver's internal BaseConnection, sending SQL through one QueryExecutor
 * built over that protocol. Settings come from the connection Properties and are re-read, with
 * defaults, each time they are asked for. Statements it creates are tracked in stList. Closed
 * prepared statements can be parked in an access-ordered implicit cache, where
 * prepareStatement(sql) finds them again. With auto-commit off the session is always kept inside a
 * BEGIN. Closing shuts down cached statements, then tracked ones, then the protocol.
 */
package com.fenvevo.jdbc;

import com.fenvevo.Driver;
import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.BaseResultSet;
import com.fenvevo.core.BaseStatement;
import com.fenvevo.core.Encoding;
import com.fenvevo.protocol.Protocol;
import com.fenvevo.protocol.ProtocolVersion;
import com.fenvevo.protocol.QueryExecutor;
import com.fenvevo.protocol.Version;
import com.fenvevo.util.OSQLException;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A session with the server. Its settings are UPPER-CASE connection properties read with defaults.
 */
public class OscarJdbc2Connection implements BaseConnection, Connection {

	/**
	 * Kept as the caller's object, not copied, so later changes to it are seen by every getter
	 * below that reads a property.
	 */
	private final Properties props;
	private final Protocol protocol;
	private final QueryExecutor executor;
	/**
	 * Fixed at UTF-8 to match the client_encoding UTF8 sent at startup; getEncoding and
	 * getClientEncoding both return this one object.
	 */
	private final Encoding encoding = new Encoding("UTF-8");
	private final Calendar calendar = Calendar.getInstance();
	/**
	 * Copy-on-write, so the loop in close iterates a snapshot even if the list changes while
	 * statements are being closed.
	 */
	private final List<Statement> stList = new CopyOnWriteArrayList<Statement>();
	private final List<StatementEventListener> statementListeners = new CopyOnWriteArrayList<StatementEventListener>();
	/**
	 * Names recorded by setCursorName and dropped by removeCursor; a name added twice is stored
	 * once.
	 */
	private final Set<String> cursors = new HashSet<String>();
	private boolean autoCommit = true;
	private boolean readOnly;
	/**
	 * Only recorded by setTransactionIsolation; nothing here sends the level to the server.
	 */
	private int transactionIsolation = TRANSACTION_READ_COMMITTED;
	private SQLWarning warnings;
	private PooledConnection pc;
	/**
	 * The true argument makes this map access-ordered: put moves an entry to the end, so iteration
	 * starts at the entry used longest ago, which is the one evicted first.
	 */
	private final Map<String, OscarPreparedStatement> implicitCache = new LinkedHashMap<String, OscarPreparedStatement>(16, 0.75f, true);

	public OscarJdbc2Connection(String host, int port, String database, Properties props) throws SQLException {
		this.props = props;
		// Insertion-ordered, so the startup parameters go to Protocol.open in the order they are
		// put here.
		Map<String, String> settings = new LinkedHashMap<String, String>();
		// An absent user property becomes an empty string, but an absent password stays null.
		settings.put("user", props.getProperty("user", ""));
		settings.put("database", database);
		settings.put("client_encoding", "UTF8");
		settings.put("application_name", props.getProperty("APPLICATION", ""));
		this.protocol = new Protocol(host, port);
		protocol.open(settings, props.getProperty("password"));
		// Built over the opened protocol; every execSQL below runs through this executor.
		this.executor = new QueryExecutor(this, protocol);
	}

	/**
	 * Boolean.valueOf is true only for "true" in any case, so a value such as "yes" or "1" reads
	 * as false.
	 */
	private boolean flag(String name, String def) {
		return Boolean.valueOf(props.getProperty(name, def));
	}

	// ---- BaseConnection ----

	@Override
	public Statement createStatement() throws SQLException {
		checkClosed();
		return new OscarStatement(this);
	}

	@Override
	public BaseResultSet execSQL(String sql) throws SQLException {
		// Each call makes a fresh OscarStatement that is not added to stList, so close() never
		// hard-closes it.
		return execSQL(sql, new OscarStatement(this));
	}

	@Override
	public BaseResultSet execSQL(String sql, BaseStatement stmt) throws SQLException {
		checkClosed();
		return executor.execute(sql, stmt);
	}

	@Override
	public QueryExecutor getQueryExecutor() {
		return executor;
	}

	@Override
	public Protocol getProtocol() {
		// Returns null once the protocol is closed, so callers must check before using it.
		return protocol.isClosed() ? null : protocol;
	}

	@Override
	public Version getVersion() {
		return protocol.getVersion();
	}

	@Override
	public ProtocolVersion getProtocolVersion() {
		return protocol.getProtocolVersion();
	}

	@Override
	public Encoding getEncoding() {
		return encoding;
	}

	@Override
	public Encoding getClientEncoding() {
		return encoding;
	}

	@Override
	public Properties getConnectionProperties() {
		return props;
	}

	@Override
	public Calendar getCalendar() {
		return calendar;
	}

	@Override
	public int getSessionID() {
		return protocol.getSessionId();
	}

	@Override
	public int getPlanID() {
		return protocol.getPlanId();
	}

	@Override
	public int getBatchCount() {
		// Parsed on every call; a non-numeric BATCHCOUNT throws NumberFormatException rather than
		// falling back to the default.
		return Integer.parseInt(props.getProperty("BATCHCOUNT", "1000"));
	}

	@Override
	public int getBatchBufferSize() {
		return Integer.parseInt(props.getProperty("BATCHBUFFERSIZE", "65536"));
	}

	@Override
	public boolean isUseAsynBatch() {
		return flag("USEASYNBATCH", "false");
	}

	@Override
	public boolean isNotRealPrepare() {
		return flag("NOTREALPREPARE", "false");
	}

	@Override
	public boolean isCompatibleOracle() {
		return flag("COMPATIBLEORACLE", "false");
	}

	@Override
	public boolean isSlave() {
		return false;
	}

	@Override
	public boolean checkDBLinkSql() {
		return flag("CHECKDBLINK", "false");
	}

	@Override
	public boolean sendBinaryTypeAsHex() {
		return flag("SENDBINARYASHEX", "false");
	}

	@Override
	public boolean enableCe() {
		return flag("COLUMNENCRYPTION", "false");
	}

	@Override
	public void cancelQuery() throws SQLException {
		protocol.cancel();
	}

	@Override
	public void setCursorName(String cursor) {
		// Only records the name in the set; nothing is sent to the server.
		cursors.add(cursor);
	}

	@Override
	public void removeCursor(String cursor) {
		cursors.remove(cursor);
	}

	/** The BLOB the server handed out with this locator. */
	@Override
	public OscarBlob getBlobInstance(String locator) throws SQLException {
		return new OscarBlob(this, locator);
	}

	/** The CLOB the server handed out with this locator. */
	@Override
	public OscarClob getClobInstance(String locator) throws SQLException {
		return new OscarClob(this, locator);
	}

	@Override
	public OscarBfile getBfileInstance(String locator) throws SQLException {
		// Unlike the BLOB and CLOB, the BFILE is given no connection, only the locator.
		return new OscarBfile(locator);
	}

	@Override
	public PooledConnection getPc() {
		return pc;
	}

	@Override
	public List<StatementEventListener> getStatementListeners() {
		return statementListeners;
	}

	// ---- statement cache ----

	public List<Statement> getStList() {
		return stList;
	}

	/**
	 * Keeps a closed prepared statement, with its PREPARE on the server, for the next
	 * prepareStatement of the same SQL; the one used longest ago is closed for real when more than
	 * STATEMENTCACHESIZE are kept.
	 */
	public void cacheImplicitStatement(OscarPreparedStatement stmt, String sql, int statementType, int resultSetType)
			throws SQLException {
		// The cacheState values set in this file are 2 while parked in the cache, 1 once handed
		// out again by fromCache, and 3 when closed for real.
		stmt.cacheState = 2;
		// Key is SQL, statement type and result-set type joined by NUL characters, e.g. "SELECT 1"
		// + "\0" + type + "\0" + 1003; put returns any statement already parked under the same
		// key.
		OscarPreparedStatement old = implicitCache.put(sql + "\0" + statementType + "\0" + resultSetType, stmt);
		// Re-caching the very same statement must not close it, so only a different displaced
		// statement is closed.
		if (old != null && old != stmt) {
			closeCached(old);
		}
		// Iteration starts at the least recently used entry; with the default STATEMENTCACHESIZE
		// of 0, one entry gives 1 > 0, so even the statement just added is removed and closed, and
		// nothing stays cached.
		Iterator<OscarPreparedStatement> eldest = implicitCache.values().iterator();
		while (implicitCache.size() > getStatementCacheSize()) {
			OscarPreparedStatement out = eldest.next();
			eldest.remove();
			closeCached(out);
		}
	}

	private void closeCached(OscarPreparedStatement stmt) throws SQLException {
		// V2 statements leave the cache through their own method; the others are marked 3 and
		// hard-closed here.
		if (stmt instanceof OscarPreparedStatementV2) {
			((OscarPreparedStatementV2) stmt).exitImplicitCacheToClose();
		} else {
			stmt.cacheState = 3;
			stmt.hardClose();
		}
	}

	/** A cached statement of that SQL made active again, or null. */
	private OscarPreparedStatement fromCache(String sql) throws SQLException {
		// Looks only under PREPAREDSTATEMENT and TYPE_FORWARD_ONLY, so statements parked under
		// other types are never found here; remove hands a statement out at most once.
		OscarPreparedStatement stmt = implicitCache.remove(sql + "\0" + OscarStatement.PREPAREDSTATEMENT + "\0"
				+ ResultSet.TYPE_FORWARD_ONLY);
		if (stmt instanceof OscarPreparedStatementV2) {
			((OscarPreparedStatementV2) stmt).exitImplicitCacheToActive();
		} else if (stmt != null) {
			stmt.cacheState = 1;
		}
		if (stmt != null) {
			// Clears the bound values left from the statement's earlier use.
			stmt.clearParameters();
		}
		return stmt;
	}

	private int getStatementCacheSize() {
		return Integer.parseInt(props.getProperty("STATEMENTCACHESIZE", "0"));
	}

	public boolean getImplicitCachingEnabled() {
		// Defaults to true, though with a cache size of 0 nothing stays cached anyway.
		return flag("IMPLICITCACHING", "true");
	}

	public boolean isStatementCacheInitialized() {
		return getStatementCacheSize() > 0;
	}

	public void setPc(PooledConnection pc) {
		this.pc = pc;
	}

	// ---- java.sql.Connection ----

	private void checkClosed() throws SQLException {
		if (protocol.isClosed()) {
			// SQLState 08003 is the standard class for a connection that does not exist.
			throw new OSQLException("OSCAR-00105", "08003", 105);
		}
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		OscarStatement st = (OscarStatement) createStatement();
		// Types are set on the statement after it is made; the holdability overload below ignores
		// its last argument.
		st.resultSetType = resultSetType;
		st.resultSetConcurrency = resultSetConcurrency;
		return st;
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		checkClosed();
		PreparedStatement ps = fromCache(sql);
		if (ps != null) {
			stList.add(ps);
			return ps;
		}
		// PREPAREV2 defaults to true; a V2 statement is prepared on the server at once unless it
		// reports that it cannot be, otherwise the older statement class is used.
		if (flag("PREPAREV2", "true")) {
			OscarPreparedStatementV2 v2 = OscarStatement.getPreparedInstanceV2(this, sql);
			if (!v2.isNotSupportPrePare()) {
				v2.prepare();
			}
			ps = v2;
		} else {
			ps = OscarStatement.getPreparedInstance(this, sql);
		}
		stList.add(ps);
		return ps;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		// Goes through the cache lookup first and then overrides the result-set type and
		// concurrency on whatever it got back.
		PreparedStatement ps = prepareStatement(sql);
		((OscarStatement) ps).resultSetType = resultSetType;
		((OscarStatement) ps).resultSetConcurrency = resultSetConcurrency;
		return ps;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	/** A V2 statement: its PREPARE goes out with its first use, when the key columns are known. */
	private PreparedStatement prepareWithKeys(String sql, int info, int[] indexes, String[] names) throws SQLException {
		checkClosed();
		// These statements bypass the implicit cache lookup and are always new.
		OscarPreparedStatementV2 ps = OscarStatement.getPreparedInstanceV2(this, sql);
		ps.setAutoGeneratedInfo(info);
		ps.setAutoGeneratedIndexes(indexes);
		ps.setAutoGeneratedNames(names);
		ps.prepare();
		stList.add(ps);
		return ps;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		// Only the two JDBC constants are accepted; any other value, e.g. 5, throws before
		// anything is prepared.
		if (autoGeneratedKeys != Statement.RETURN_GENERATED_KEYS && autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
			throw new OSQLException("OSCAR-00210", "88888", 210);
		}
		return prepareWithKeys(sql, autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS ? OscarStatement.AUTO_GENERATED : OscarStatement.NO_AUTO_GENERATED, null, null);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		// Exactly one of indexes or names is passed; the other stays null.
		return prepareWithKeys(sql, OscarStatement.AUTO_GENERATED_COLINDEX, columnIndexes, null);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return prepareWithKeys(sql, OscarStatement.AUTO_GENERATED_COLNAME, null, columnNames);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		checkClosed();
		// Callable statements never come from the cache; each call makes a new one.
		OscarCallableStatement cs = new OscarCallableStatement(this, sql);
		stList.add(cs);
		return cs;
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		CallableStatement cs = prepareCall(sql);
		((OscarStatement) cs).resultSetType = resultSetType;
		((OscarStatement) cs).resultSetConcurrency = resultSetConcurrency;
		return cs;
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		Object escaped = EscapeProcessor.escapeSQL(sql, false);
		// escapeSQL returns either the text itself or a result object carrying the escaped text.
		return escaped instanceof String ? (String) escaped : ((EscapeProcessorResult) escaped).escapedSql;
	}

	/** With auto-commit off the session always stands in an open transaction. */
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		checkClosed();
		// An unchanged setting sends no SQL at all.
		if (this.autoCommit == autoCommit) {
			return;
		}
		// Switching on commits the open transaction and switching off opens one; the flag changes
		// only after the SQL succeeds, so a failure leaves the old mode in place.
		execSQL(autoCommit ? "COMMIT" : "BEGIN");
		this.autoCommit = autoCommit;
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return autoCommit;
	}

	@Override
	public void commit() throws SQLException {
		checkClosed();
		if (!autoCommit) {
			// COMMIT and a new BEGIN go in one call, keeping the session inside a transaction; in
			// auto-commit mode commit sends nothing.
			execSQL("COMMIT;BEGIN");
		}
	}

	@Override
	public void rollback() throws SQLException {
		checkClosed();
		if (!autoCommit) {
			execSQL("ROLLBACK;BEGIN");
		}
	}

	@Override
	public void close() throws SQLException {
		// Cached statements are closed first, then tracked ones; the protocol goes last, so those
		// closes run while the session is still open.
		for (OscarPreparedStatement st : implicitCache.values()) {
			closeCached(st);
		}
		implicitCache.clear();
		for (Statement st : stList) {
			((OscarStatement) st).hardClose();
		}
		stList.clear();
		protocol.close();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return protocol.isClosed();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		this.readOnly = readOnly;
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return readOnly;
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
	}

	@Override
	public String getCatalog() throws SQLException {
		// Taken from the DBNAME property, not the database argument given to the constructor;
		// setCatalog above does nothing.
		return props.getProperty("DBNAME");
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		this.transactionIsolation = level;
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return transactionIsolation;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return warnings;
	}

	@Override
	public void clearWarnings() throws SQLException {
		warnings = null;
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
		// Always CLOSE_CURSORS_AT_COMMIT, while setHoldability throws.
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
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

	/** A temporary CLOB, made on the server when first written. */
	@Override
	public OscarClob createClob() throws SQLException {
		checkClosed();
		OscarClob clob = new OscarClob(this, null);
		// The locator stays null until the LOB is first written or its locator is first asked for.
		clob.setTempLob(true);
		return clob;
	}

	/** A temporary BLOB, made on the server when first written. */
	@Override
	public OscarBlob createBlob() throws SQLException {
		checkClosed();
		OscarBlob blob = new OscarBlob(this, null);
		blob.setTempLob(true);
		return blob;
	}

	@Override
	public NClob createNClob() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		checkClosed();
		return new OscarSQLXML(this, null);
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		// Ignores the timeout and makes no round trip; it only reports whether the protocol is
		// closed.
		return !protocol.isClosed();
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
		// Closes the protocol directly, without closing cached or tracked statements, and ignores
		// the executor.
		protocol.close();
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		// In JDBC, 0 means no network timeout.
		return 0;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new OSQLException("OSCAR-00107", "88888", 107);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
