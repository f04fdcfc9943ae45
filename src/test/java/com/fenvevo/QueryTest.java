/*
 * Checks Statement.executeQuery against the server: results read with the default fetch size and
 * with fetch size 0 must match, non-select and blank SQL are refused with the driver's own message
 * keys, and JDBC escapes are rewritten before execution.
 */
package com.fenvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class QueryTest {

	private static int countRows(ResultSet rs) throws SQLException {
		int n = 0;
		while (rs.next()) {
			n++;
			// Rows must arrive in order 1..n, so any gap or repeat across fetches fails here.
			assertEquals(n, rs.getInt(1));
		}
		return n;
	}

	@Test
	public void selectReadsThroughCursorAndAllAtOnce() throws SQLException {
		try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
			String sql = "select g from generate_series(1, 100) g order by g";
			assertEquals(100, countRows(st.executeQuery(sql)));
			// Fetch size 0 is the JDBC hint that leaves the row count per fetch to the driver; the
			// same 100 rows must result.
			st.setFetchSize(0);
			assertEquals(100, countRows(st.executeQuery(sql)));
		}
	}

	@Test
	public void nonSelectAndEmptySqlAreRefused() throws SQLException {
		try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
			assertRefused(st, "create table never_made(a int)", "OSCAR-00402");
			assertRefused(st, "   ", "OSCAR-00433");
		}
	}

	/**
	 * Passes only when executeQuery throws and the message starts with the given key.
	 */
	private static void assertRefused(Statement st, String sql, String key) {
		try {
			st.executeQuery(sql);
			fail(sql);
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(key));
		}
	}

	@Test
	public void escapesAreRewritten() throws SQLException {
		try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
			// {d}, {ts} and {fn ucase} are JDBC escape forms; one row must hold a date, a
			// timestamp and upper-cased text.
			ResultSet rs = st.executeQuery("select {d '2024-02-29'}, {ts '2024-02-29 10:11:12'}, {fn ucase('abc')}");
			assertTrue(rs.next());
			assertEquals(java.sql.Date.valueOf("2024-02-29"), rs.getDate(1));
			assertEquals(java.sql.Timestamp.valueOf("2024-02-29 10:11:12"), rs.getTimestamp(2));
			assertEquals("ABC", rs.getString(3));
			assertFalse(rs.next());
		}
	}
}
