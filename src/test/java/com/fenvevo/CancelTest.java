/*
 * Checks that a running query can be stopped from outside in two ways: by cancel from another
 * thread, and by a query timeout. Both tests expect SQLSTATE 57014 and an end well before the
 * ten-second sleep would finish. The first test also shows that the statement still runs queries
 * afterwards.
 */
package com.fenvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class CancelTest {

	/**
	 * The JUnit timeout ends the test if the cancel never takes effect, rather than leaving it
	 * hung.
	 */
	@Test(timeout = 20000)
	public void cancelFromAnotherThreadStopsQuery() throws Exception {
		try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
			Thread canceller = new Thread(() -> {
				try {
					Thread.sleep(1000);
					st.cancel();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			canceller.start();
			long start = System.currentTimeMillis();
			try {
				st.execute("select pg_sleep(10)");
				fail();
			} catch (SQLException e) {
				assertEquals("57014", e.getSQLState());
			}
			// Under 8000 ms shows that the 10 s sleep was cut short, with room left for the 1 s
			// delay and for slow hosts.
			assertTrue(System.currentTimeMillis() - start < 8000);
			canceller.join();
			// The same statement runs a new query after the cancel, so the connection is still
			// usable.
			assertTrue(st.execute("select 1"));
		}
	}

	@Test(timeout = 20000)
	public void queryTimeoutEndsLongQuery() throws SQLException {
		try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
			// The timeout is in seconds, so the 10 s sleep should end after about 1 s.
			st.setQueryTimeout(1);
			long start = System.currentTimeMillis();
			try {
				st.execute("select pg_sleep(10)");
				fail();
			} catch (SQLException e) {
				assertEquals("57014", e.getSQLState());
			}
			assertTrue(System.currentTimeMillis() - start < 8000);
		}
	}
}
