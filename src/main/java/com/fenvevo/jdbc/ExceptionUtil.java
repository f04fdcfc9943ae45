package com.fenvevo.jdbc;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Tells errors that mean the session is lost from the others.
 */
public class ExceptionUtil {

	/**
	 * 1 when the error carries a connection SQLState (class 08), 2 when it was caused by an I/O
	 * failure, else 0.
	 */
	public static int isConnectionClosed(Exception e) {
		if (e instanceof SQLException && ((SQLException) e).getSQLState() != null
				&& ((SQLException) e).getSQLState().startsWith("08")) {
			return 1;
		}
		return e.getCause() instanceof IOException ? 2 : 0;
	}
}
