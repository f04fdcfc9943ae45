/*
 * Signs in through DriverManager with the configured user: the right password must work, while a
 * wrong, empty or absent password must fail with SQLState 28P01, the standard invalid-password
 * state.
 */
package com.fenvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

public class SignInTest {

	@Test
	public void rightPasswordSignsInThroughScram() throws SQLException {
		try (Connection conn = StandIn.connect(); ResultSet rs = conn.createStatement().executeQuery("select 1")) {
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
		}
	}

	@Test
	public void wrongPasswordIsRefused() {
		try {
			DriverManager.getConnection(StandIn.URL, StandIn.USER, StandIn.PASSWORD + "x").close();
			fail("signed in with a wrong password");
		} catch (SQLException e) {
			assertEquals("28P01", e.getSQLState());
		}
	}

	@Test
	public void emptyOrNoPasswordIsRefused() {
		// Both cases run: the empty string sets the password property, while null leaves it unset.
		for (String password : new String[] { "", null }) {
			Properties props = new Properties();
			props.setProperty("user", StandIn.USER);
			if (password != null) {
				props.setProperty("password", password);
			}
			try {
				DriverManager.getConnection(StandIn.URL, props).close();
				fail("signed in without a password");
			} catch (SQLException e) {
				assertEquals("28P01", e.getSQLState());
			}
		}
	}
}
