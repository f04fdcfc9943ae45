package com.fenvevo.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

/**
 * Which JDBC level the running Java offers, and reflective construction of the classes for it.
 */
public class OscarJDBCUtil {

	public static boolean isEqualOrGreaterJdbc4() {
		return hasClass("java.sql.NClob");
	}

	public static boolean isEqualOrGreaterJdbc42() {
		return hasClass("java.sql.SQLType");
	}

	private static boolean hasClass(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/** Calls the constructor, handing on an SQLException that it throws as it is. */
	public static Object handleNewInstance(Constructor<?> ctor, Object[] args) throws SQLException {
		try {
			return ctor.newInstance(args);
		} catch (InvocationTargetException e) {
			if (e.getTargetException() instanceof SQLException) {
				throw (SQLException) e.getTargetException();
			}
			throw new OSQLException("OSCAR-00108", "88888", 108, e.getTargetException());
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			throw new OSQLException("OSCAR-00108", "88888", 108, e);
		}
	}
}
