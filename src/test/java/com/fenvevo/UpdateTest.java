/*
 * Checks how Statement reports results: update counts for DDL and DML, a chain of results from
 * several statements in one execute, a notice from an anonymous block arriving as a warning, and a
 * server error keeping its SQLState and message.
 */
package com.fenvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import org.junit.Test;

public class UpdateTest {

	@Test
	public void ddlAndDmlReportCounts() throws SQLException {
		try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
			st.executeUpdate("drop table if exists upd_t");
			// DDL reports a count of 0.
			assertEquals(0, st.executeUpdate("create table upd_t(id int, name varchar(20))"));
			assertEquals(3, st.executeUpdate("insert into upd_t values (1,'a'),(2,'b'),(3,'c')"));
			// execute returns false because the first result is an update count, here the two rows
			// with id 2 and 3.
			assertFalse(st.execute("update upd_t set name = 'z' where id > 1"));
			assertEquals(2, st.getUpdateCount());
			assertTrue(st.execute("select count(*) from upd_t where name = 'z'"));
			ResultSet rs = st.getResultSet();
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			try {
				// executeUpdate on a select must throw rather than return a count.
				st.executeUpdate("select * from upd_t");
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage().startsWith("OSCAR-00403"));
			}
		}
	}

	@Test
	public void severalStatementsGiveChainedResults() throws SQLException {
		try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
			st.executeUpdate("drop table if exists multi_t; create table multi_t(a int)");
			// Three results come back in order: count 1, count 2, then a result set; the first is
			// a count, so execute returns false.
			assertFalse(st.execute("insert into multi_t values (1); insert into multi_t values (2),(3); select a from multi_t order by a"));
			assertEquals(1, st.getUpdateCount());
			assertFalse(st.getMoreResults());
			assertEquals(2, st.getUpdateCount());
			assertTrue(st.getMoreResults());
			ResultSet rs = st.getResultSet();
			int sum = 0;
			while (rs.next()) {
				sum += rs.getInt(1);
			}
			assertEquals(6, sum);
			// After the last result getMoreResults is false and getUpdateCount is -1, the JDBC
			// signal that no results remain.
			assertFalse(st.getMoreResults());
			assertEquals(-1, st.getUpdateCount());
		}
	}

	@Test
	public void anonymousBlockRunsAndNoticeBecomesWarning() throws SQLException {
		try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
			st.executeUpdate("drop table if exists anon_t; create table anon_t(a int)");
			// raise notice fills '%' with 42, and that text must reach the statement as an
			// SQLWarning.
			st.execute("begin insert into anon_t values (42); raise notice 'done %', 42; end;");
			SQLWarning w = st.getWarnings();
			assertNotNull(w);
			assertTrue(w.getMessage(), w.getMessage().contains("done 42"));
			ResultSet rs = st.executeQuery("select a from anon_t");
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
		}
	}

	@Test
	public void serverErrorKeepsItsSqlState() throws SQLException {
		try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
			st.executeUpdate("insert into no_such_table values (1)");
			fail();
		} catch (SQLException e) {
			// 42P01 is the standard undefined-table state, passed through from the server.
			assertEquals("42P01", e.getSQLState());
			assertTrue(e.getMessage(), e.getMessage().contains("no_such_table"));
		}
	}
}
