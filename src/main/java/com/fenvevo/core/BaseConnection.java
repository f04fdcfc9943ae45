/*
 * Declares what statements and result sets ask of their connection: running SQL, either alone or
 * on behalf of a statement, the protocol and query executor, the server version, encodings and
 * calendar, the session and plan numbers, batch settings and a set of behaviour flags, and cursor
 * bookkeeping. It also covers blob, clob and bfile objects and the pooled connection with its
 * statement listeners.
 */
package com.fenvevo.core;

import com.fenvevo.jdbc.OscarBfile;
import com.fenvevo.jdbc.OscarBlob;
import com.fenvevo.jdbc.OscarClob;
import com.fenvevo.protocol.Protocol;
import com.fenvevo.protocol.ProtocolVersion;
import com.fenvevo.protocol.QueryExecutor;
import com.fenvevo.protocol.Version;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * The connection as the statements see it.
 */
public interface BaseConnection {

	Statement createStatement() throws SQLException;

	BaseResultSet execSQL(String sql) throws SQLException;

	BaseResultSet execSQL(String sql, BaseStatement stmt) throws SQLException;

	QueryExecutor getQueryExecutor();

	Protocol getProtocol();

	Version getVersion();

	ProtocolVersion getProtocolVersion();

	Encoding getEncoding();

	Encoding getClientEncoding();

	Properties getConnectionProperties();

	Calendar getCalendar();

	int getSessionID();

	int getPlanID();

	int getBatchCount();

	int getBatchBufferSize();

	boolean isUseAsynBatch();

	boolean isNotRealPrepare();

	boolean isCompatibleOracle();

	boolean isSlave();

	boolean checkDBLinkSql();

	boolean sendBinaryTypeAsHex();

	boolean enableCe();

	void cancelQuery() throws SQLException;

	void setCursorName(String cursor);

	void removeCursor(String cursor) throws SQLException;

	/**
	 * Large objects are obtained from the connection by a locator string rather than built by
	 * callers.
	 */
	OscarBlob getBlobInstance(String locator) throws SQLException;

	OscarClob getClobInstance(String locator) throws SQLException;

	OscarBfile getBfileInstance(String locator) throws SQLException;

	PooledConnection getPc();

	List<StatementEventListener> getStatementListeners();
}
