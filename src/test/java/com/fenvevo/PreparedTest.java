/*
 * Drives PreparedStatement behaviour against a live server under different connection properties:
 * PREPAREV2 on and off, NOTREALPREPARE, asynchronous batches, and SUPPORTGENERATEDKEY off. Shared
 * helpers recreate a table, count rows and flatten a result set to one string, so most tests
 * compare a single text. The insert-and-read and batch scenarios each run once per prepare mode,
 * and a pooled connection is checked for statement caching and close events.
 */
package com.fenvevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

import org.junit.Test;

import com.fenvevo.jdbc.OscarPooledConnection;

public class PreparedTest {

	/**
	 * Takes settings as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
	 * the last key. StandIn.connect then adds user and password.
	 */
	private static Connection connect(String... settings) throws SQLException {
		Properties p = new Properties();
		for (int i = 0; i < settings.length; i += 2) {
			p.setProperty(settings[i], settings[i + 1]);
		}
		return StandIn.connect(p);
	}

	private static void table(Connection conn, String name) throws SQLException {
		// Drops and recreates the table, so each run starts with no rows and serial ids counting
		// from 1, which the id checks below rely on.
		conn.createStatement().executeUpdate("drop table if exists " + name + "; create table " + name
				+ "(id serial primary key, name varchar(20), d date, n numeric(10,2))");
	}

	/**
	 * Assumes count(*) yields exactly one row; the result of next() is not checked.
	 */
	private static int count(Connection conn, String table) throws SQLException {
		ResultSet rs = conn.createStatement().executeQuery("select count(*) from " + table);
		rs.next();
		return rs.getInt(1);
	}

	/** Inserts through the statement, then reads back over more rows than one fetch holds. */
	private static void insertAndRead(Connection conn, String table) throws SQLException {
		table(conn, table);
		PreparedStatement ins = conn.prepareStatement("insert into " + table + "(name, d, n) values (?, ?, ?)");
		// Ids run 1 to 20 because table() has just recreated the table, which the id > 2 read
		// below depends on.
		for (int i = 1; i <= 20; i++) {
			ins.setString(1, "it's " + i);
			// i % 9 keeps the day digit in 1..9, for example i = 9 gives day 1 and i = 17 gives
			// day 9.
			ins.setDate(2, Date.valueOf("2024-05-0" + (1 + i % 9)));
			ins.setObject(3, new BigDecimal("2.5"));
			assertEquals(1, ins.executeUpdate());
		}
		PreparedStatement q = conn.prepareStatement("select id, name, d, n from " + table + " where id > ? order by id");
		assertEquals(4, q.getMetaData().getColumnCount());
		assertEquals(1, q.getParameterMetaData().getParameterCount());
		// id > 2 leaves rows 3 to 20, so the n-th row read has name "it's " + (n + 2) and the loop
		// counts 18 rows.
		q.setInt(1, 2);
		ResultSet rs = q.executeQuery();
		int n = 0;
		while (rs.next()) {
			n++;
			assertEquals("it's " + (n + 2), rs.getString(2));
			// The column is numeric(10,2), so 2.5 comes back with scale 2 and must equal 2.50
			// under BigDecimal.equals, which also compares scale.
			assertEquals(new BigDecimal("2.50"), rs.getBigDecimal(4));
		}
		assertEquals(18, n);
		q.clearParameters();
		// A string bound for the integer comparison is accepted; with id > 19 one row, id 20,
		// remains.
		q.setString(1, "19");
		assertTrue(q.execute());
		assertTrue(q.getResultSet().next());
		try {
			// executeUpdate with SQL text on a PreparedStatement must throw, and the statement
			// stays usable, as the query after it shows.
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
		// PREPAREV2 false selects the other prepare path; the same scenario must pass on both.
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
				// 1 << 40 is 1099511627776, beyond int range for the id column, and the setter
				// itself must throw before any execute.
				ps.setLong(1, 1L << 40);
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("OSCAR-00703"));
			}
			try {
				// A non-date string for the date column is likewise refused when it is set.
				ps.setString(2, "not a date");
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("OSCAR-00710"));
			}
		}
	}

	@Test
	public void withoutServerPrepareValuesAreInlined() throws SQLException {
		// With NOTREALPREPARE on and ANONYMOUSSUPPORTPREPARE off, the plain scenario and anonymous
		// blocks with ? and &name placeholders must still bind, including values containing
		// quotes.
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
			// Deleting a = 8 keeps it out of the expected list, while the &a block below stores b
			// = 8 for a = 9.
			st.executeUpdate("begin delete from prep_anon where a = 8; end;");
			PreparedStatement named = conn.prepareStatement("begin insert into prep_anon values (&a , 8); end;");
			// The &a placeholder is filled by position like ?, so index 1 binds it.
			named.setInt(1, 9);
			named.execute();
			named = conn.prepareStatement("begin insert into prep_anon values (&a , &b ); end;");
			named.setInt(1, 10);
			named.setString(2, "it's");
			named.execute();
			named.setInt(1, 11);
			named.setString(2, "x");
			named.execute();
			anon.setInt(1, 12);
			// setNull and setDate with null must both store SQL NULL, which coalesce turns into
			// '-' in the expected text.
			anon.setNull(2, Types.VARCHAR);
			anon.execute();
			anon.setInt(1, 13);
			anon.setDate(2, null);
			anon.execute();
			assertEquals("7,o'k;9,8;10,it's;11,x;12,-;13,-;",
					keys(st.executeQuery("select a, coalesce(b, '-') from prep_anon order by a")));
		}
	}

	/** Gives its bytes at most three at a time, as a network stream may. */
	private static InputStream chunked(byte[] data) {
		return new FilterInputStream(new ByteArrayInputStream(data)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Capping each block at 3 bytes makes a 20000-byte value take thousands of reads,
				// so code that assumes one read fills the buffer would store too little.
				return super.read(b, off, Math.min(len, 3));
			}
		};
	}

	@Test
	public void streamsBindTheirWholeContent() throws Exception {
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			st.executeUpdate("drop table if exists prep_stream; create table prep_stream(id int, t text, b bytea)");
			// 20000 characters force many reads, and all 'q' keeps the ASCII, UTF-16 and character
			// lengths in simple ratios.
			char[] c = new char[20000];
			Arrays.fill(c, 'q');
			String text = new String(c);
			byte[] ascii = text.getBytes(StandardCharsets.US_ASCII);
			PreparedStatement ps = conn.prepareStatement("insert into prep_stream values (?, ?, ?)");
			ps.setInt(1, 0);
			// Each row mixes a chunked stream with a plain one, with and without a length, across
			// both columns.
			ps.setAsciiStream(2, chunked(ascii), ascii.length);
			ps.setBinaryStream(3, new ByteArrayInputStream(ascii));
			ps.executeUpdate();
			ps.setInt(1, 1);
			ps.setAsciiStream(2, new ByteArrayInputStream(ascii));
			ps.setBinaryStream(3, chunked(ascii), ascii.length);
			ps.executeUpdate();
			ps.setInt(1, 2);
			ps.setCharacterStream(2, new FilterReader(new StringReader(text)) {
				@Override
				public int read(char[] b, int off, int len) throws IOException {
					return super.read(b, off, Math.min(len, 3));
				}
			}, text.length());
			// An empty binary stream stores a zero-length value, so length(b) is 0 rather than
			// null.
			ps.setBinaryStream(3, new ByteArrayInputStream(new byte[0]));
			ps.executeUpdate();
			ps.setInt(1, 3);
			byte[] utf16 = (text + "tail").getBytes(StandardCharsets.UTF_16BE);
			// The UTF-16BE bytes hold the text plus "tail"; the length leaves out the last 8
			// bytes, exactly the 4 characters of "tail", so only the 20000 q's are stored.
			ps.setUnicodeStream(2, chunked(utf16), utf16.length - 8);
			// An empty stream with a declared length of 5 still stores zero bytes, as the expected
			// 3,20000,0 shows.
			ps.setBinaryStream(3, new ByteArrayInputStream(new byte[0]), 5);
			ps.executeUpdate();
			ps.setInt(1, 4);
			// Bytes streamed into the text column come back in bytea hex form, \x01020304.
			ps.setBinaryStream(2, chunked(new byte[] { 1, 2, 3, 4 }));
			ps.setBinaryStream(3, chunked(new byte[] { 5, 6, 7, 8 }), 4);
			ps.executeUpdate();
			ps.setInt(1, 5);
			// A reader shorter than its declared length 5 gives an empty string, while
			// setBytes(null) gives NULL, which length() passes on as null.
			ps.setCharacterStream(2, new StringReader(""), 5);
			ps.setBytes(3, null);
			ps.executeUpdate();
			assertEquals("0,20000,20000;1,20000,20000;2,20000,0;3,20000,0;4,\\x01020304,4;5,,null;",
					keys(st.executeQuery("select id, case when t = repeat('q', 20000) then '20000' else t end, length(b)"
							+ " from prep_stream order by id")));
		}
	}

	@Test
	public void calendarZonesMoveDatesTimesAndTimestampsAlike() throws SQLException {
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			st.executeUpdate("drop table if exists prep_cal; create table prep_cal(d date, t time, ts timestamp)");
			// GMT+10 is a fixed offset with no daylight rule, so the result does not depend on the
			// time of year.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+10"));
			long instant = Timestamp.valueOf("2024-01-10 20:30:00").getTime();
			PreparedStatement ps = conn.prepareStatement("insert into prep_cal values (?, ?, ?)");
			ps.setDate(1, new Date(instant), cal);
			ps.setTime(2, new Time(instant), cal);
			ps.setTimestamp(3, new Timestamp(instant), cal);
			ps.executeUpdate();
			// Formatting the same instant in the calendar's zone gives the expected date, time and
			// timestamp text in the keys() layout, so all three setters must apply the calendar
			// the same way.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss,yyyy-MM-dd HH:mm:ss;");
			f.setTimeZone(cal.getTimeZone());
			assertEquals(f.format(new java.util.Date(instant)), keys(st.executeQuery("select d, t, ts from prep_cal")));
		}
	}

	/**
	 * Runs a three-row batch, then a batch whose second row repeats id 1 and must fail on the
	 * primary key.
	 */
	private static void batch(Connection conn, String table) throws SQLException {
		table(conn, table);
		PreparedStatement ps = conn.prepareStatement("insert into " + table + "(id, name) values (?, ?)");
		for (int i = 1; i <= 3; i++) {
			ps.setInt(1, i);
			ps.setString(2, "r" + i);
			ps.addBatch();
		}
		// Each insert affects exactly one row.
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
			// Only row 4 succeeded before the duplicate key, so the update counts stop at the
			// failure with a single entry.
			assertArrayEquals(new int[] { 1 }, e.getUpdateCounts());
		}
		// Rows 1 to 4 remain: the failed row is not stored and row 4 is kept.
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
		// With BATCHCOUNT 3 the rows go to the server in groups of 3 as they are added, so after
		// ten addBatch calls nine rows are stored and executeBatch sends the tenth.
		try (Connection conn = connect("USEASYNBATCH", "true", "BATCHCOUNT", "3")) {
			table(conn, "prep_async");
			PreparedStatement ps = conn.prepareStatement("insert into prep_async(name) values (?)");
			for (int i = 0; i < 10; i++) {
				ps.setString(1, "a" + i);
				ps.addBatch();
			}
			assertEquals(9, count(conn, "prep_async"));
			// In this mode executeBatch returns null instead of update counts.
			assertNull(ps.executeBatch());
			assertEquals(10, count(conn, "prep_async"));
		}
	}

	/**
	 * Joins columns with ',' and ends each row with ';'; a SQL NULL is appended as the text "null"
	 * by StringBuilder.
	 */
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
			// RETURN_GENERATED_KEYS yields the whole inserted row, including the default code 7.
			assertEquals(1, st.executeUpdate("insert into prep_keys(name) values ('a')", Statement.RETURN_GENERATED_KEYS));
			assertEquals("1,a,7;", keys(st.getGeneratedKeys()));
			// Column indexes 1 and 3 select id and code.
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
			// Keys from every batched row come back together, one result row per insert.
			assertEquals("5;6;", keys(ps.getGeneratedKeys()));
			try {
				// 5 is neither RETURN_GENERATED_KEYS (1) nor NO_GENERATED_KEYS (2), so the call is
				// rejected.
				st.executeUpdate("insert into prep_keys(name) values ('x')", 5);
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage().startsWith("OSCAR-00210"));
			}
		}
	}

	@Test
	public void withoutKeySupportKeysAreReadBackByRowid() throws SQLException {
		// With SUPPORTGENERATEDKEY false the keys are read back after the insert, and
		// RETURN_GENERATED_KEYS yields only the id of the third row.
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
			// NO_GENERATED_KEYS still yields a result set, with one column and no rows, rather
			// than null.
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
		// A cache size of 1 holds only one closed statement, so closing a statement with other SQL
		// later pushes the first one out.
		p.setProperty("STATEMENTCACHESIZE", "1");
		OscarPooledConnection pc = new OscarPooledConnection(StandIn.URL, p);
		List<Object> closed = new ArrayList<Object>();
		// Records each statement passed to statementClosed, to check that closing a pooled
		// statement fires the event with that same object.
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
			// Preparing the same SQL text after close must return the identical cached object,
			// which then runs with new parameters.
			assertSame(first, again);
			again.setInt(1, 5);
			ResultSet rs = again.executeQuery();
			assertTrue(rs.next());
			assertEquals(6, rs.getInt(1));
			again.close();
			// Closing a statement with different SQL takes the single cache slot, and the one
			// cached before must end up closed.
			conn.prepareStatement("select 2").close();
			assertTrue(first.isClosed());
		} finally {
			// Closing the pooled connection in finally releases it even when an assertion fails.
			pc.close();
		}
	}
}
