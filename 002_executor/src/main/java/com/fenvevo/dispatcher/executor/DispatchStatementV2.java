package com.fenvevo.dispatcher.executor;

import com.fenvevo.Driver;
import com.fenvevo.dispatcher.entity.DispatchConnection;
import com.fenvevo.dispatcher.executor.command.CreateCommand;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;

/**
 * A statement that the dispatcher runs on the master or on a slave connection.
 */
public class DispatchStatementV2 implements Statement {

	protected final DispatchConnection connection;

	/** How the statement is created on the connection it runs on. */
	protected CreateCommand createCommand;

	public DispatchStatementV2(DispatchConnection connection) {
		this.connection = connection;
	}

	/** Runs the command on the statement chosen for the given execute type. */
	protected <T> T executeTemplet(ExecuteCommand<T> ec, int type) throws SQLException {
		throw Driver.notImplemented();
	}

	/** The execute type worked out for the current SQL. */
	protected int getExecuteType() {
		return 0;
	}

	/** Works out the execute type of the given SQL. */
	protected void getExecuteType(String sql) {
	}

	/** Tells whether the error means the statement should be run again on another connection. */
	protected boolean getErrorCode(SQLException e) {
		return false;
	}

	/** Records one more batch row. */
	protected void add() throws SQLException {
		throw Driver.notImplemented();
	}

	/** Handles an error of the slave statement; true when the master statement may take over. */
	protected boolean expectionHandler(SQLException e, Statement slave, Statement master) throws SQLException {
		return false;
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
		throw Driver.notImplemented();
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void close() throws SQLException {
		throw Driver.notImplemented();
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
		throw Driver.notImplemented();
	}

	@Override
	public void clearWarnings() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int getUpdateCount() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		throw Driver.notImplemented();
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
		throw Driver.notImplemented();
	}

	@Override
	public void clearBatch() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int[] executeBatch() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public Connection getConnection() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public boolean isClosed() throws SQLException {
		throw Driver.notImplemented();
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

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw Driver.notImplemented();
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		throw Driver.notImplemented();
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		throw Driver.notImplemented();
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throw Driver.notImplemented();
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw Driver.notImplemented();
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		throw Driver.notImplemented();
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw Driver.notImplemented();
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw Driver.notImplemented();
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw Driver.notImplemented();
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw Driver.notImplemented();
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		throw Driver.notImplemented();
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		throw Driver.notImplemented();
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		throw Driver.notImplemented();
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		throw Driver.notImplemented();
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		throw Driver.notImplemented();
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		throw Driver.notImplemented();
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		throw Driver.notImplemented();
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throw Driver.notImplemented();
	}
}
