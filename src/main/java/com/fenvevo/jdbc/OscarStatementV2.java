package com.fenvevo.jdbc;

import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.BaseResultSet;
import com.fenvevo.core.Field;
import com.fenvevo.jdbc.ae.CeBindValue;
import com.fenvevo.jdbc.ae.ParameterEncryptionDesc;
import com.fenvevo.protocol.QueryExecutor;
import com.fenvevo.protocol.packets.BatchProcessPacketV2;
import com.fenvevo.util.OSQLException;

import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * A statement whose PREPARE is sent to the server with its first use rather than at once.
 */
public class OscarStatementV2 extends OscarPreparedStatement {

	/** The PREPARE still to be sent, or null when nothing waits. */
	protected String m_prepareSqlStatement;
	protected int[] m_preBindTypes = new int[0];
	protected boolean bindTypeBackuped = false;
	protected BatchProcessPacketV2 batchPacketV2;
	protected boolean netDataByStr = true;
	protected boolean numericKeepPrecision = false;
	private boolean markPrepared = false;
	/** With column encryption on: the encrypted columns by table oid and column number, read once. */
	private Map<Long, ParameterEncryptionDesc> encryptedColumns;

	public OscarStatementV2(BaseConnection connection, String sql) throws SQLException {
		super(connection, sql, false);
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
		if (encryptedColumns == null && connection.enableCe()) {
			encryptedColumns = readEncryptedColumns();
		}
		if (m_prepareSqlStatement != null && !markPrepared && !ddlSql) {
			markPrepared = true;
			executor.execute(generatedKeySqlTransform(m_prepareSqlStatement), this);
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

	/**
	 * Converts the row's bound values to the form that an asynchronous batch sends. A bound value
	 * already travels as an SQL literal, which the server reads by the parameter's declared type
	 * (see BindConverter), so the values go as they are bound and nothing needs converting.
	 */
	protected void convertBindDatas(boolean force) throws SQLException {
	}

	// ---- column encryption (connection property COLUMNENCRYPTION) ----
	//
	// With it on, the eight setters below bind their value with the V2 bind type code that
	// OscarPreparedStatementV2's TYPE_NEED_ENCRYPT_MAP keys on (24 string, 33 boolean, 23 double,
	// 2003 bytes, 35 byte, 25 date, 26 time, 28 timestamp) as a CeBindValue. When the parameter goes
	// to an encrypted column, the value handler binds the ciphertext instead; else bind() below binds
	// the value as it binds with encryption off.

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		if (!bindCe(parameterIndex, x, 24, () -> super.setString(parameterIndex, x))) {
			super.setString(parameterIndex, x);
		}
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		if (!bindCe(parameterIndex, x, 33, () -> super.setBoolean(parameterIndex, x))) {
			super.setBoolean(parameterIndex, x);
		}
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		if (!bindCe(parameterIndex, x, 23, () -> super.setDouble(parameterIndex, x))) {
			super.setDouble(parameterIndex, x);
		}
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		if (!bindCe(parameterIndex, x, 2003, () -> super.setBytes(parameterIndex, x))) {
			super.setBytes(parameterIndex, x);
		}
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		if (!bindCe(parameterIndex, x, 35, () -> super.setByte(parameterIndex, x))) {
			super.setByte(parameterIndex, x);
		}
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		if (!bindCe(parameterIndex, x, 25, () -> super.setDate(parameterIndex, x))) {
			super.setDate(parameterIndex, x);
		}
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		if (!bindCe(parameterIndex, x, 26, () -> super.setTime(parameterIndex, x))) {
			super.setTime(parameterIndex, x);
		}
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		if (!bindCe(parameterIndex, x, 28, () -> super.setTimestamp(parameterIndex, x))) {
			super.setTimestamp(parameterIndex, x);
		}
	}

	/** Binds a non-null value as a CeBindValue when column encryption is on; tells whether it did. */
	private boolean bindCe(int parameterIndex, Object x, int type, CeBindValue.PlainBind plainBind) throws SQLException {
		if (x == null || connection == null || !connection.enableCe()) {
			return false;
		}
		checkClosed();
		bind(parameterIndex, new CeBindValue(x, keyStorePassword(), plainBind), type);
		return true;
	}

	/** A CeBindValue that reaches here goes to a column that is not encrypted. */
	@Override
	protected void bind(int paramIndex, Object value, int type) throws SQLException {
		if (value instanceof CeBindValue) {
			((CeBindValue) value).bindPlain();
		} else {
			super.bind(paramIndex, value, type);
		}
	}

	private String keyStorePassword() {
		return connection.getConnectionProperties().getProperty("CMKKEYSTOREPASSWORD");
	}

	/**
	 * With column encryption on, decrypts the values of the encrypted columns of a result into its
	 * rows, so that they read as the plain values. The columns are known by their table oid and
	 * column number (see readEncryptedColumns).
	 */
	protected BaseResultSet wrapUpResultSetIfCe(BaseResultSet rs, Field[] fields) throws SQLException {
		if (rs == null || fields == null || encryptedColumns == null || encryptedColumns.isEmpty() || !connection.enableCe()) {
			return rs;
		}
		String password = keyStorePassword();
		for (int i = 0; i < fields.length; i++) {
			ParameterEncryptionDesc desc = encryptedColumns.get(columnKey(fields[i].getTableOid(), fields[i].getColumnIndex()));
			if (desc == null || fields[i].getTableOid() == 0) {
				continue;
			}
			for (Object row : rs.getTuples()) {
				byte[][] values = (byte[][]) row;
				if (values[i] == null) {
					continue;
				}
				try {
					values[i] = desc.decrypt(new String(values[i], StandardCharsets.US_ASCII), password);
				} catch (SQLException e) {
					throw e;
				} catch (Exception e) {
					throw new OSQLException("OSCAR-00901", "88888", 901, e);
				}
			}
		}
		return rs;
	}

	/**
	 * Reads the encrypted columns of all tables with their key settings, by table oid and column
	 * number, from INFO_SCHEM.V_SYS_ENCRYPTED_COLUMNS. This runs before the statement's first run:
	 * while a result is being read, no other query can go to the server.
	 */
	private Map<Long, ParameterEncryptionDesc> readEncryptedColumns() throws SQLException {
		Map<Long, ParameterEncryptionDesc> columns = new HashMap<>();
		ResultSet rs = connection.execSQL("select RELOID, COLNUM, CEKENCMOD, CEKENCVALUE, CEKOID, CEKVERSION,"
				+ " CMKKEYSTORENAME, CMKKEYPATH, ENCMOD, ENCTYPE from INFO_SCHEM.V_SYS_ENCRYPTED_COLUMNS");
		try {
			while (rs.next()) {
				ParameterEncryptionDesc desc = new ParameterEncryptionDesc();
				desc.setCekAlgorithm(rs.getString("CEKENCMOD"));
				desc.setCekEncryptedValue(rs.getBytes("CEKENCVALUE"));
				desc.setCekOid(rs.getLong("CEKOID"));
				desc.setCekVersion(rs.getInt("CEKVERSION"));
				desc.setCmkKeyStoreName(rs.getString("CMKKEYSTORENAME"));
				desc.setCmkPath(rs.getString("CMKKEYPATH"));
				desc.setEncryptMode(rs.getString("ENCMOD"));
				desc.setEncryptType(rs.getInt("ENCTYPE"));
				columns.put(columnKey(rs.getInt("RELOID"), rs.getInt("COLNUM")), desc);
			}
		} finally {
			rs.close();
		}
		return columns;
	}

	private static long columnKey(int tableOid, int column) {
		return ((long) tableOid << 16) | (column & 0xffff);
	}
}
