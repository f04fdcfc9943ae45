/*
 * Wraps one string as a JDBC Struct attribute; only the no-argument getAttributes exposes it, and
 * the other methods return null.
 */
package com.fenvevo.gis;

import java.sql.SQLException;
import java.sql.Struct;
import java.util.Map;

public class OscarGisStruct  implements Struct
{
	Object[] obj = new Object[1];
	
	public  OscarGisStruct(String value)
	{
		obj[0] = value;
	}
	
	@Override
	public String getSQLTypeName() throws SQLException {
		return null;
	}

	@Override
	public Object[] getAttributes() throws SQLException {
		// Returns the internal array, not a copy, so writes by callers change this struct.
		return obj;
	}

	@Override
	public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException {
		return null;
	}

}
