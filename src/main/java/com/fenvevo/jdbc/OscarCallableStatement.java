package com.fenvevo.jdbc;

import com.fenvevo.Driver;
import com.fenvevo.core.BaseConnection;
import com.fenvevo.util.TypeConverter;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.regex.Pattern;

/**
 * The statement prepareCall hands out: a V1 prepared statement of a procedure call
 * ("{call p(?, ...)}", "{? = call f(?, ...)}") or an anonymous block. Its out values come back as
 * the one row of the call and are read with the getters of OscarStatement.
 */
public class OscarCallableStatement extends Oscar42PreparedStatement implements CallableStatement {

	/** "{? = call f(...)}": parameter 1 is the function's return value. */
	private static final Pattern RESULT_CALL = Pattern.compile("^\\s*\\{\\s*\\?\\s*=\\s*call\\b",
			Pattern.CASE_INSENSITIVE);

	public OscarCallableStatement(BaseConnection connection, String sql) throws SQLException {
		super(connection, sql);
		setStatementType(CALLABLESTATEMENT);
	}

	/**
	 * Flags the statement callable while it is parsed, before the parse sizes the bind arrays (with
	 * a slot for the return value of "{? = call f(...)}").
	 */
	@Override
	protected String subParseSqlStmt(String sql) throws SQLException {
		isCallable = true;
		isResultNeeded = RESULT_CALL.matcher(osql).find();
		return sql;
	}

	/**
	 * The server describes a called function's return value first (mode 5): called as
	 * "{call f(...)}" the function's value comes first in the row of the call.
	 */
	@Override
	public void setParamInfor(Object[][] infor) {
		isFunc = !isResultNeeded && infor != null && infor.length > 0
				&& Integer.valueOf(OscarParaMetaData.RETURN_MODE).equals(infor[0][4]);
		super.setParamInfor(infor);
	}

	private int indexOf(String parameterName) throws SQLException {
		checkClosed();
		if (pMetaData == null) {
			pMetaData = (OscarParaMetaData) getParameterMetaData();
		}
		return pMetaData.getIndex(parameterName);
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		checkClosed();
		checkIndex(parameterIndex, Types.DECIMAL, "BigDecimal");
		return TypeConverter.toBigDecimal(getFixedString(parameterIndex), m_functionTypes[parameterIndex - 1]);
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return getBigDecimal(indexOf(parameterName));
	}

	/** The scale is not needed: out values come as text. */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		registerOutParameter(parameterIndex, sqlType);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		registerOutParameter(indexOf(parameterName), sqlType);
	}

	@Override
	public String getNString(int parameterIndex) throws SQLException {
		return getString(parameterIndex);
	}

	@Override
	public String getNString(String parameterName) throws SQLException {
		return getString(indexOf(parameterName));
	}

	@Override
	public void setNString(String parameterName, String value) throws SQLException {
		setString(indexOf(parameterName), value);
	}

	@Override
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public NClob getNClob(int parameterIndex) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setNClob(String parameterName, NClob value) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
		throw Driver.notImplemented();
	}
}
