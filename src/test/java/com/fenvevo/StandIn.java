/*
 * Builds the connection URL and credentials from the system properties fenvevo.port, fenvevo.user
 * and fenvevo.password, falling back to defaults, and opens connections with them for the tests.
 */
package com.fenvevo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens connections to the stand-in server that stubs/start-server.sh started.
 */
public final class StandIn {

	public static final String URL = "jdbc:oscar://127.0.0.1:" + System.getProperty("fenvevo.port", "2003") + "/fenvevo";
	public static final String USER = System.getProperty("fenvevo.user", "fenvevo");
	public static final String PASSWORD = System.getProperty("fenvevo.password", "fenvevo");

	private StandIn() {
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(URL, USER, PASSWORD);
	}

	/**
	 * Writes user and password into the caller's Properties, overwriting any values there, so the
	 * same object carries them afterwards.
	 */
	public static Connection connect(Properties props) throws SQLException {
		props.setProperty("user", USER);
		props.setProperty("password", PASSWORD);
		return DriverManager.getConnection(URL, props);
	}
}
