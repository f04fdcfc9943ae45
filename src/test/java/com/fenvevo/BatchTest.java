/*
 * Checks that a batch reports one update count per command and, when a command fails, stops there
 * and reports only the counts before it.
 */
package com.fenvevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class BatchTest {

	@Test
	public void batchReturnsCountsAndStopsAtFailure() throws SQLException {
		try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
			st.executeUpdate("drop table if exists batch_t; create table batch_t(a int primary key)");
			st.addBatch("insert into batch_t values (1)");
			st.addBatch("insert into batch_t values (2),(3)");
			st.addBatch("update batch_t set a = a + 10");
			// One row, two rows, then the update touches all three.
			assertArrayEquals(new int[] { 1, 2, 3 }, st.executeBatch());
			// Rows are now 11, 12 and 13, so inserting 11 breaks the primary key.
			st.addBatch("insert into batch_t values (1)");
			st.addBatch("insert into batch_t values (11)");
			st.addBatch("insert into batch_t values (2)");
			try {
				st.executeBatch();
				fail();
			} catch (BatchUpdateException e) {
				assertArrayEquals(new int[] { 1 }, e.getUpdateCounts());
			}
		}
	}
}
