/*
 * Tests the read/write dispatcher that a connection URL with two hosts gives. connect builds that
 * URL from the primary port and a given second port, taking extra settings as name/value pairs.
 * ranOn reads which port answered from the connection of the statement behind a result. The tests
 * check where calls run under the default strategy and under DISPATCHSTRATEGY 2, that prepared
 * statements follow the route at execute time, and that a lost or unreachable standby leaves the
 * work to the primary.
 */
package com.fenvevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvevo.core.BaseConnection;
import com.fenvevo.dispatcher.entity.DispatchConnection;
import com.fenvevo.dispatcher.executor.DispatchPreparedStatementV2;
import com.fenvevo.dispatcher.executor.DispatchStatementV2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

/**
 * The read/write dispatcher against two stand-ins: the primary (fenvevo.port, 2003) and a standby
 * (fenvevo.standbyPort, 2004) over the same database. Which one ran a call shows in the PORT of the
 * connection of the statement behind its result set.
 */
public class DispatcherTest {

	/**
	 * The ports come from system properties, so a run can point at other servers; the defaults
	 * apply otherwise.
	 */
	static final String PRIMARY = System.getProperty("fenvevo.port", "2003");
	static final String STANDBY = System.getProperty("fenvevo.standbyPort", "2004");

	/**
	 * settings alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException on
	 * the last name.
	 */
	static Connection connect(String standbyPort, String... settings) throws SQLException {
		Properties props = new Properties();
		props.setProperty("user", StandIn.USER);
		props.setProperty("password", StandIn.PASSWORD);
		for (int i = 0; i < settings.length; i += 2) {
			props.setProperty(settings[i], settings[i + 1]);
		}
		return DriverManager.getConnection("jdbc:oscar://127.0.0.1:" + PRIMARY + ",127.0.0.1:" + standbyPort + "/fenvevo", props);
	}

	/** The port of the server that produced the result set, after reading its first row. */
	static String ranOn(ResultSet rs) throws SQLException {
		assertTrue(rs.next());
		// getStatement gives the statement that produced rs, and the PORT property of its
		// connection tells which server answered.
		return ((BaseConnection) rs.getStatement().getConnection()).getConnectionProperties().getProperty("PORT");
	}

	static String one(Statement st, String sql) throws SQLException {
		return ranOn(st.executeQuery(sql));
	}

	@Test
	public void severalHostsGiveDispatchConnectionWithItsSettings() throws SQLException {
		// With DISPATCHAGGFUNCTION true the aggregate count(*) goes to the standby. The second
		// connection, without it, sends the same query to the primary.
		try (Connection conn = connect(STANDBY, "DISPATCHAGGFUNCTION", "true")) {
			assertTrue(conn instanceof DispatchConnection);
			Statement st = conn.createStatement();
			assertTrue(st instanceof DispatchStatementV2);
			// The overload with holdability also gives a dispatch statement, and it keeps the
			// requested concurrency.
			PreparedStatement ps = conn.prepareStatement("select 1", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
					ResultSet.HOLD_CURSORS_OVER_COMMIT);
			assertTrue(ps instanceof DispatchPreparedStatementV2);
			ResultSet rs = ps.executeQuery();
			assertEquals(STANDBY, ranOn(rs));
			assertEquals(ResultSet.CONCUR_READ_ONLY, rs.getStatement().getResultSetConcurrency());
			assertEquals(STANDBY, one(st, "select count(*) from pg_class"));
			// default strategy: with auto-commit off the whole transaction runs on the primary
			conn.setAutoCommit(false);
			assertEquals(PRIMARY, one(st, "select 1"));
		}
		try (Connection conn = connect(STANDBY)) {
			assertEquals(PRIMARY, one(conn.createStatement(), "select count(*) from pg_class"));
		}
	}

	@Test
	public void readsGoToStandbyUntilTransactionUpdates() throws SQLException {
		// Strategy 2 sends reads to the standby even inside a transaction, until that transaction
		// writes.
		try (Connection conn = connect(STANDBY, "DISPATCHSTRATEGY", "2"); Statement st = conn.createStatement()) {
			st.executeUpdate("drop table if exists disp_t; create table disp_t(id int, v varchar(10))");
			// An insert with returning is a write, so it runs on the primary even though it gives
			// rows.
			assertEquals(PRIMARY, one(st, "insert into disp_t values (1, 'a') returning id"));
			assertEquals(STANDBY, one(st, "select v from disp_t"));
			conn.setAutoCommit(false);
			assertEquals(STANDBY, one(st, "select v from disp_t"));
			// After the first update, reads in the same transaction go to the primary and see the
			// uncommitted b.
			st.executeUpdate("update disp_t set v = 'b'");
			ResultSet rs = st.executeQuery("select v from disp_t");
			assertEquals(PRIMARY, ranOn(rs));
			assertEquals("b", rs.getString(1));
			// The rollback ends the transaction, so reads return to the standby and see a again.
			conn.rollback();
			rs = st.executeQuery("select v from disp_t");
			assertEquals(STANDBY, ranOn(rs));
			assertEquals("a", rs.getString(1));
			// The set command reaches the standby too: the datestyle read there shows the new
			// setting.
			st.execute("set datestyle = 'ISO, DMY'");
			rs = st.executeQuery("select current_setting('datestyle')");
			assertEquals(STANDBY, ranOn(rs));
			assertEquals("ISO, DMY", rs.getString(1));
		}
	}

	@Test
	public void preparedCallsRunWhereTheRouteLeads() throws SQLException {
		try (Connection conn = connect(STANDBY, "DISPATCHSTRATEGY", "2"); Statement st = conn.createStatement()) {
			st.executeUpdate("drop table if exists disp_p; create table disp_p(id serial, v varchar(10))");
			PreparedStatement ins = conn.prepareStatement("insert into disp_p(v) values (?)");
			for (String v : new String[] { "a", "b" }) {
				ins.setString(1, v);
				ins.addBatch();
			}
			// The batch rows and the single inserts all run as writes. On the fresh serial column,
			// a to e get ids 1 to 5.
			assertArrayEquals(new int[] { 1, 1 }, ins.executeBatch());
			ins.setString(1, "c");
			assertEquals(1, ins.executeUpdate());
			ins.setString(1, "d");
			assertFalse(ins.execute());
			assertEquals(1, ins.getUpdateCount());
			PreparedStatement keys = conn.prepareStatement("insert into disp_p(v) values (?)", Statement.RETURN_GENERATED_KEYS);
			keys.setString(1, "e");
			assertEquals(1, keys.executeUpdate());
			// The generated keys come from the primary, where the insert ran.
			assertEquals(PRIMARY, ranOn(keys.getGeneratedKeys()));

			PreparedStatement sel = conn.prepareStatement("select v from disp_p where id = ?");
			// Metadata is available before any execute.
			assertEquals(1, sel.getMetaData().getColumnCount());
			assertEquals(1, sel.getParameterMetaData().getParameterCount());
			sel.setInt(1, 3);
			ResultSet rs = sel.executeQuery();
			assertEquals(STANDBY, ranOn(rs));
			assertEquals("c", rs.getString(1));
			// bound while the route led to the standby, run after the transaction's first update
			conn.setAutoCommit(false);
			// The parameter is bound before the update, yet the next execute goes to the primary,
			// so the binding carries over to the new route.
			sel.setInt(1, 4);
			st.executeUpdate("update disp_p set v = 'x' where id = 4");
			rs = sel.executeQuery();
			assertEquals(PRIMARY, ranOn(rs));
			assertEquals("x", rs.getString(1));
			conn.rollback();
		}
	}

	@Test
	public void failedStandbyCallIsAnsweredByPrimary() throws SQLException {
		try (Connection conn = connect(STANDBY)) {
			// With the default strategy and auto-commit on, this read goes to the standby.
			PreparedStatement ps = conn.prepareStatement("select ?::int + 1");
			ps.setInt(1, 1);
			ResultSet rs = ps.executeQuery();
			assertEquals(STANDBY, ranOn(rs));
			ps.setInt(1, 41);
			// The standby connection behind the first result is aborted, so the next execute fails
			// there. It is answered by the primary with the new binding 41, which gives 42.
			rs.getStatement().getConnection().abort(Runnable::run);
			rs = ps.executeQuery();
			assertEquals(PRIMARY, ranOn(rs));
			assertEquals(42, rs.getInt(1));
			// Later calls on the same dispatch connection also go to the primary.
			assertEquals(PRIMARY, one(conn.createStatement(), "select 1"));
		}
	}

	@Test
	public void lostConnectionFailsPreparedStatementWithConnectionError() throws SQLException {
		// A single-host connection: once aborted, its prepared statement fails with SQLSTATE
		// 08003.
		try (Connection conn = StandIn.connect()) {
			PreparedStatement ps = conn.prepareStatement("select ?::int");
			ps.setInt(1, 1);
			ps.executeQuery();
			conn.abort(Runnable::run);
			ps.executeQuery();
			fail();
		} catch (SQLException e) {
			assertEquals("08003", e.getSQLState());
		}
	}

	@Test
	public void standbyErrorsOtherThanConnectionOnesAreThrown() throws SQLException {
		try (Connection conn = connect(STANDBY)) {
			// A missing table is not a connection error, so its SQLSTATE 42P01 reaches the caller
			// unchanged.
			conn.createStatement().executeQuery("select * from disp_missing");
			fail();
		} catch (SQLException e) {
			assertEquals("42P01", e.getSQLState());
		}
	}

	@Test
	public void unreachableStandbyIsLeftOut() throws SQLException {
		// Port 1 is used as the second host, where nothing is expected to listen. The connection
		// still opens, and even a read runs on the primary.
		try (Connection conn = connect("1")) {
			assertEquals(PRIMARY, one(conn.createStatement(), "select 1"));
		}
	}
}
