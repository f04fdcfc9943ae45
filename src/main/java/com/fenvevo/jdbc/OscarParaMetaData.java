package com.fenvevo.jdbc;

import com.fenvevo.Driver;
import com.fenvevo.core.BaseStatement;
import com.fenvevo.core.Field;
import com.fenvevo.util.OSQLException;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * The parameters of a prepared statement as the server described them: for each one
 * {type oid, type name, table oid, column number, mode[, name]}. For a call of a function the
 * server describes the function's return value first, with mode RETURN_MODE: it stays parameter 1
 * only in "{? = call f(...)}", where parameter 1 is the return value.
 */
public class OscarParaMetaData implements ParameterMetaData {

	private static final int TYPE_NAME = 1;
	private static final int REL_OID = 2;
	private static final int REL_COLUMN = 3;
	private static final int MODE = 4;
	private static final int NAME = 5;

	/** The mode of a function's return value in the server's description. */
	static final int RETURN_MODE = 5;

	private final Object[][] params;
	private final BaseStatement statement;

	public OscarParaMetaData(Object[][] params, BaseStatement statement) {
		if (params != null && params.length > 0 && Integer.valueOf(RETURN_MODE).equals(params[0][MODE])
				&& (statement == null || !statement.isResultNeeded())) {
			params = Arrays.copyOfRange(params, 1, params.length);
		}
		this.params = params == null ? new Object[0][] : params;
		this.statement = statement;
	}

	private Object[] param(int index) throws SQLException {
		if (index < 1 || index > params.length) {
			throw new OSQLException("OSCAR-00305", "88888", 305);
		}
		return params[index - 1];
	}

	/** The position of the parameter of that name. */
	public int getIndex(String name) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			if (params[i].length > NAME && name.equalsIgnoreCase((String) params[i][NAME])) {
				return i + 1;
			}
		}
		throw new OSQLException("OSCAR-00422", "88888", 422, name);
	}

	public int getParameterRelOid(int index) throws SQLException {
		return (Integer) param(index)[REL_OID];
	}

	public int getParameterRelColIndex(int index) throws SQLException {
		return (Integer) param(index)[REL_COLUMN];
	}

	@Override
	public int getParameterCount() throws SQLException {
		return params.length;
	}

	@Override
	public int isNullable(int param) throws SQLException {
		param(param);
		return parameterNullableUnknown;
	}

	@Override
	public boolean isSigned(int param) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int getPrecision(int param) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int getScale(int param) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int getParameterType(int param) throws SQLException {
		return Field.sqlTypeOf((String) param(param)[TYPE_NAME]);
	}

	@Override
	public String getParameterTypeName(int param) throws SQLException {
		return (String) param(param)[TYPE_NAME];
	}

	@Override
	public String getParameterClassName(int param) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int getParameterMode(int param) throws SQLException {
		int mode = (Integer) param(param)[MODE];
		return mode == RETURN_MODE ? parameterModeOut : mode;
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
