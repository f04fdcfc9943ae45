package com.fenvevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

import org.junit.Test;

import com.fenvevo.jdbc.OscarPooledConnection;

public class PreparedTest {

	private static Connection connect(String... settings) throws SQLException {
		Properties p = new Properties();
		for (int i = 0; i < settings.length; i += 2) {
			p.setProperty(settings[i], settings[i + 1]);
		}
		return StandIn.connect(p);
	}

	private static void table(Connection conn, String name) throws SQLException {
		conn.createStatement().executeUpdate("drop table if exists " + name + "; create table " + name
				+ "(id serial primary key, name varchar(20), d date, n numeric(10,2))");
	}

	private static int count(Connection conn, String table) throws SQLException {
		ResultSet rs = conn.createStatement().executeQuery("select count(*) from " + table);
		rs.next();
		return rs.getInt(1);
	}

	/** Inserts through the statement, then reads back over more rows than one fetch holds. */
	private static void insertAndRead(Connection conn, String table) throws SQLException {
		table(conn, table);
		PreparedStatement ins = conn.prepareStatement("insert into " + table + "(name, d, n) values (?, ?, ?)");
		for (int i = 1; i <= 20; i++) {
			ins.setString(1, "it's " + i);
			ins.setDate(2, Date.valueOf("2024-05-0" + (1 + i % 9)));
			ins.setObject(3, new BigDecimal("2.5"));
			assertEquals(1, ins.executeUpdate());
		}
		PreparedStatement q = conn.prepareStatement("select id, name, d, n from " + table + " where id > ? order by id");
		assertEquals(4, q.getMetaData().getColumnCount());
		assertEquals(1, q.getParameterMetaData().getParameterCount());
		q.setInt(1, 2);
		ResultSet rs = q.executeQuery();
		int n = 0;
		while (rs.next()) {
			n++;
			assertEquals("it's " + (n + 2), rs.getString(2));
			assertEquals(new BigDecimal("2.50"), rs.getBigDecimal(4));
		}
		assertEquals(18, n);
		q.clearParameters();
		q.setString(1, "19");
		assertTrue(q.execute());
		assertTrue(q.getResultSet().next());
		try {
			q.executeUpdate("delete from " + table);
			fail();
		} catch (SQLException e) {
			assertTrue(e.getMessage().startsWith("OSCAR_00435"));
		}
		q.setInt(1, 19);
		assertTrue(q.executeQuery().next());
	}

	@Test
	public void bothKindsOfPreparedStatementRun() throws SQLException {
		try (Connection conn = connect()) {
			insertAndRead(conn, "prep_v2");
		}
		try (Connection conn = connect("PREPAREV2", "false")) {
			insertAndRead(conn, "prep_v1");
		}
	}

	@Test
	public void declaredTypesCheckTheValues() throws SQLException {
		try (Connection conn = connect()) {
			table(conn, "prep_types");
			PreparedStatement ps = conn.prepareStatement("insert into prep_types(id, d) values (?, ?)");
			try {
				ps.setLong(1, 1L << 40);
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("OSCAR-00703"));
			}
			try {
				ps.setString(2, "not a date");
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("OSCAR-00710"));
			}
		}
	}

	@Test
	public void withoutServerPrepareValuesAreInlined() throws SQLException {
		try (Connection conn = connect("NOTREALPREPARE", "true", "ANONYMOUSSUPPORTPREPARE", "false")) {
			insertAndRead(conn, "prep_inline");
			Statement st = conn.createStatement();
			st.executeUpdate("drop table if exists prep_anon; create table prep_anon(a int, b varchar(10))");
			PreparedStatement anon = conn.prepareStatement("begin insert into prep_anon values (?, ?); end;");
			anon.setInt(1, 7);
			anon.setString(2, "o'k");
			anon.execute();
			anon.setInt(1, 8);
			anon.setString(2, "again");
			anon.execute();
			st.executeUpdate("begin delete from prep_anon where a = 8; end;");
			PreparedStatement named = conn.prepareStatement("begin insert into prep_anon values (&a , 8); end;");
			named.setInt(1, 9);
			named.execute();
			ResultSet rs = st.executeQuery("select a, b from prep_anon order by a");
			assertTrue(rs.next());
			assertEquals("o'k", rs.getString(2));
			assertTrue(rs.next());
			assertEquals(9, rs.getInt(1));
			assertFalse(rs.next());
		}
	}

	private static void batch(Connection conn, String table) throws SQLException {
		table(conn, table);
		PreparedStatement ps = conn.prepareStatement("insert into " + table + "(id, name) values (?, ?)");
		for (int i = 1; i <= 3; i++) {
			ps.setInt(1, i);
			ps.setString(2, "r" + i);
			ps.addBatch();
		}
		assertArrayEquals(new int[] { 1, 1, 1 }, ps.executeBatch());
		ps.setInt(1, 4);
		ps.setString(2, "r4");
		ps.addBatch();
		ps.setInt(1, 1);
		ps.setString(2, "again");
		ps.addBatch();
		try {
			ps.executeBatch();
			fail();
		} catch (BatchUpdateException e) {
			assertArrayEquals(new int[] { 1 }, e.getUpdateCounts());
		}
		assertEquals(4, count(conn, table));
	}

	@Test
	public void preparedBatchReturnsCountsAndStopsAtFailure() throws SQLException {
		try (Connection conn = connect()) {
			batch(conn, "prep_batch_v2");
		}
		try (Connection conn = connect("PREPAREV2", "false")) {
			batch(conn, "prep_batch_v1");
		}
	}

	@Test
	public void asynchronousBatchStoresEveryRow() throws SQLException {
		try (Connection conn = connect("USEASYNBATCH", "true", "BATCHCOUNT", "3")) {
			table(conn, "prep_async");
			PreparedStatement ps = conn.prepareStatement("insert into prep_async(name) values (?)");
			for (int i = 0; i < 10; i++) {
				ps.setString(1, "a" + i);
				ps.addBatch();
			}
			assertEquals(9, count(conn, "prep_async"));
			assertNull(ps.executeBatch());
			assertEquals(10, count(conn, "prep_async"));
		}
	}

	private static String keys(ResultSet rs) throws SQLException {
		StringBuilder b = new StringBuilder();
		int n = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			for (int i = 1; i <= n; i++) {
				b.append(rs.getString(i)).append(i < n ? "," : ";");
			}
		}
		return b.toString();
	}

	@Test
	public void generatedKeysComeBack() throws SQLException {
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			st.executeUpdate("drop table if exists prep_keys; create table prep_keys(id serial primary key, name varchar(9), code int default 7)");
			assertEquals(1, st.executeUpdate("insert into prep_keys(name) values ('a')", Statement.RETURN_GENERATED_KEYS));
			assertEquals("1,a,7;", keys(st.getGeneratedKeys()));
			st.executeUpdate("insert into prep_keys(name) values ('b')", new int[] { 1, 3 });
			assertEquals("2,7;", keys(st.getGeneratedKeys()));
			st.execute("insert into prep_keys(name) values ('c')", new String[] { "id" });
			assertEquals("3;", keys(st.getGeneratedKeys()));
			PreparedStatement ps = conn.prepareStatement("insert into prep_keys(name) values (?)", new String[] { "id", "code" });
			ps.setString(1, "d");
			assertEquals(1, ps.executeUpdate());
			assertEquals("4,7;", keys(ps.getGeneratedKeys()));
			ps = conn.prepareStatement("insert into prep_keys(name) values (?)", new int[] { 1 });
			ps.setString(1, "e");
			ps.addBatch();
			ps.setString(1, "f");
			ps.addBatch();
			ps.executeBatch();
			assertEquals("5;6;", keys(ps.getGeneratedKeys()));
			try {
				st.executeUpdate("insert into prep_keys(name) values ('x')", 5);
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage().startsWith("OSCAR-00210"));
			}
		}
	}

	@Test
	public void withoutKeySupportKeysAreReadBackByRowid() throws SQLException {
		try (Connection conn = connect("SUPPORTGENERATEDKEY", "false"); Statement st = conn.createStatement()) {
			st.executeUpdate("drop table if exists prep_rowid; create table prep_rowid(id serial primary key, name varchar(9), code int default 7)");
			st.executeUpdate("insert into prep_rowid(name) values ('a'), ('b')");
			assertEquals(1, st.executeUpdate("insert into prep_rowid(name) values ('c')", Statement.RETURN_GENERATED_KEYS));
			assertEquals("3;", keys(st.getGeneratedKeys()));
			PreparedStatement ps = conn.prepareStatement("insert into prep_rowid(name) values (?)", new String[] { "name", "code" });
			ps.setString(1, "d");
			assertEquals(1, ps.executeUpdate());
			assertEquals("d,7;", keys(ps.getGeneratedKeys()));
			st.executeUpdate("insert into prep_rowid(name) values ('e')", Statement.NO_GENERATED_KEYS);
			ResultSet none = st.getGeneratedKeys();
			assertEquals(1, none.getMetaData().getColumnCount());
			assertFalse(none.next());
		}
	}

	@Test
	public void closedStatementIsCachedAndEventsAreHeard() throws SQLException {
		closedStatementIsCachedAndEventsAreHeard("true");
		closedStatementIsCachedAndEventsAreHeard("false");
	}

	private static void closedStatementIsCachedAndEventsAreHeard(String prepareV2) throws SQLException {
		Properties p = new Properties();
		p.setProperty("PREPAREV2", prepareV2);
		p.setProperty("user", StandIn.USER);
		p.setProperty("password", StandIn.PASSWORD);
		p.setProperty("STATEMENTCACHESIZE", "1");
		OscarPooledConnection pc = new OscarPooledConnection(StandIn.URL, p);
		List<Object> closed = new ArrayList<Object>();
		pc.addStatementEventListener(new StatementEventListener() {
			public void statementClosed(StatementEvent event) {
				closed.add(event.getStatement());
			}

			public void statementErrorOccurred(StatementEvent event) {
			}
		});
		try {
			Connection conn = pc.getConnection();
			PreparedStatement first = conn.prepareStatement("select ?::int + 1");
			first.setInt(1, 1);
			first.executeQuery();
			first.close();
			assertEquals(1, closed.size());
			assertSame(first, closed.get(0));
			PreparedStatement again = conn.prepareStatement("select ?::int + 1");
			assertSame(first, again);
			again.setInt(1, 5);
			ResultSet rs = again.executeQuery();
			assertTrue(rs.next());
			assertEquals(6, rs.getInt(1));
			again.close();
			conn.prepareStatement("select 2").close();
			assertTrue(first.isClosed());
		} finally {
			pc.close();
		}
	}
}
