package com.fenvevo.jdbc;

import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.BaseResultSet;
import com.fenvevo.core.Field;
import com.fenvevo.protocol.QueryExecutor;
import com.fenvevo.protocol.packets.BatchProcessPacketV2;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * A statement whose PREPARE is sent to the server with its first use rather than at once.
 */
public class OscarStatementV2 extends OscarStatement {

	/** The PREPARE still to be sent, or null when nothing waits. */
	protected String m_prepareSqlStatement;
	protected int[] m_preBindTypes = new int[0];
	protected boolean bindTypeBackuped = false;
	protected BatchProcessPacketV2 batchPacketV2;
	protected boolean netDataByStr = true;
	protected boolean numericKeepPrecision = false;
	private boolean markPrepared = false;

	public OscarStatementV2(BaseConnection connection, String sql) throws SQLException {
		super(connection, sql);
	}

	protected boolean isMarkPrepared() {
		return markPrepared;
	}

	protected void markPrepared(boolean prepared) {
		this.markPrepared = prepared;
	}

	/**
	 * Sends the waiting PREPARE ahead of the statement's execution; the server's parameter
	 * description reaches setParamInfor.
	 */
	public void prepareOnServer(QueryExecutor executor) throws SQLException {
		if (m_prepareSqlStatement != null && !markPrepared && !ddlSql) {
			markPrepared = true;
			executor.execute(m_prepareSqlStatement, this);
		}
	}

	@Override
	protected void decalreCursor() throws SQLException {
		prepareOnServer(connection.getQueryExecutor());
		super.decalreCursor();
	}

	/** The parameter description comes with the PREPARE, which is sent now if it still waits. */
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		checkClosed();
		prepareOnServer(connection.getQueryExecutor());
		return super.getParameterMetaData();
	}

	/** Tells whether the bind types differ from those of the last batch. */
	protected boolean checkBindTypes() {
		return !java.util.Arrays.equals(m_preBindTypes, m_bindTypes);
	}

	protected void convertBindDatas(boolean force) throws SQLException {
	}

	protected BaseResultSet wrapUpResultSetIfCe(BaseResultSet rs, Field[] fields) throws SQLException {
		return rs;
	}
}
