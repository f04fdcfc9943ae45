/*
 * Exercises CallableStatement against routines that createRoutines makes once per class: a
 * procedure with one in, one inout and nine out parameters, a SQL function, two routines that open
 * a refcursor, and a procedure that fills a text array. Each test opens its own connection through
 * StandIn.connect, binds inputs, registers out slots, executes, and reads the values back by index
 * or by name. openCursors counts server cursors before and after a statement is closed, which
 * shows that cursor results are released with their statement. assertFails wraps a call that must
 * throw an SQLException whose message starts with a given key.
 */
package com.fenvevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fenvevo.jdbc.OscarCursorResultSet;
import com.fenvevo.jdbc.OscarStatement;

public class CallableTest {

	/** The server's type code of a cursor out parameter. */
	private static final int CURSOR = -10;

	/**
	 * Runs once before any test, and create or replace lets later runs reuse the same database. In
	 * call_p the inout b gets a added, so the test's 5 and 10 give 15. k is always set to null,
	 * which lets the test check wasNull.
	 */
	@BeforeClass
	public static void createRoutines() throws SQLException {
		try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
			st.execute("create or replace procedure call_p(a int, inout b bigint, out c text, out d numeric, out e float8,"
					+ " out f boolean, out g date, out h time, out i timestamp, out j bytea, out k text) language plpgsql as $$"
					+ " begin b := b + a; c := 'x' || a; d := 1.25; e := 2.5; f := true; g := date '2024-01-02';"
					+ " h := time '03:04:05'; i := timestamp '2024-01-02 03:04:05'; j := '\\x0102'; k := null; end $$");
			st.execute("create or replace function call_twice(x int) returns int language sql as $$ select x * 2 $$");
			// call_cur hands its cursor back through the inout r, so parameter 2 must be
			// registered by the caller. call_fcur instead returns the cursor as the function
			// value.
			st.execute("create or replace procedure call_cur(n int, inout r refcursor) language plpgsql as $$"
					+ " begin open r for select g, 'v' || g as v from generate_series(1, n) g; end $$");
			st.execute("create or replace function call_fcur(n int) returns refcursor language plpgsql as $$"
					+ " declare r refcursor; begin open r for select generate_series(1, n); return r; end $$");
			// call_arr overwrites r, so the value bound on the way in is ignored; with n = 11 the
			// array is a11, b22, c.
			st.execute("create or replace procedure call_arr(n int, inout r text[]) language plpgsql as $$"
					+ " begin r := array['a' || n, 'b' || n * 2, 'c']; end $$");
		}
	}

	/**
	 * Counts the cursors that the pg_cursors view lists for this session. Tests compare two
	 * counts, so cursors that were open before the test do not matter.
	 */
	private static int openCursors(Connection conn) throws SQLException {
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select count(*) from pg_cursors")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Fails the test when call returns normally. The fail inside the try throws AssertionError,
	 * which is not an SQLException, so this catch does not swallow it. On a wrong key the actual
	 * message becomes the assertion text.
	 */
	private static void assertFails(String key, Callable call) {
		try {
			call.run();
			fail(key);
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(key));
		}
	}

	/**
	 * Needed because Runnable cannot throw the checked SQLException that the calls under test
	 * raise.
	 */
	private interface Callable {
		void run() throws SQLException;
	}

	@Test
	public void procedureReturnsOutValues() throws SQLException {
		try (Connection conn = StandIn.connect();
				CallableStatement cs = conn.prepareCall("{call call_p(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}")) {
			cs.setInt(1, 5);
			cs.setLong(2, 10);
			// Parameter 1 is in only, so types[i] goes to index i + 2: BIGINT lands on the inout b
			// and the last VARCHAR on k.
			int[] types = { Types.BIGINT, Types.VARCHAR, Types.NUMERIC, Types.DOUBLE, Types.BOOLEAN, Types.DATE,
					Types.TIME, Types.TIMESTAMP, Types.VARBINARY, Types.VARCHAR };
			for (int i = 0; i < types.length; i++) {
				cs.registerOutParameter(i + 2, types[i]);
			}
			// A procedure call gives no result set, so execute returns false and the out values
			// are read from the statement itself.
			assertFalse(cs.execute());
			assertEquals(15L, cs.getLong(2));
			assertEquals("x5", cs.getString(3));
			assertEquals(new BigDecimal("1.25"), cs.getBigDecimal(4));
			assertEquals(2.5, cs.getDouble(5), 0);
			assertTrue(cs.getBoolean(6));
			assertEquals(java.sql.Date.valueOf("2024-01-02"), cs.getDate(7));
			assertEquals(java.sql.Time.valueOf("03:04:05"), cs.getTime(8));
			assertEquals(java.sql.Timestamp.valueOf("2024-01-02 03:04:05"), cs.getTimestamp(9));
			assertArrayEquals(new byte[] { 1, 2 }, cs.getBytes(10));
			// wasNull reports on the most recent get, here the bytea.
			assertFalse(cs.wasNull());
			assertNull(cs.getString(11));
			assertTrue(cs.wasNull());
			// A null out value also gives null from the stream getter, not an empty reader.
			assertNull(cs.getCharacterStream(11));
			// getObject maps bigint to Long, so it must equal 15L and not an Integer 15.
			assertEquals(15L, cs.getObject(2));
			assertEquals(java.sql.Date.valueOf("2024-01-02"), cs.getObject(7));
		}
	}

	@Test
	public void arrayOutParameterReadsAsArray() throws SQLException {
		try (Connection conn = StandIn.connect(); CallableStatement cs = conn.prepareCall("{call call_arr(?, ?)}")) {
			cs.setInt(1, 11);
			// Parameter 2 is inout, so it needs an in value even though the procedure replaces it;
			// null is enough.
			cs.setString(2, null);
			cs.registerOutParameter(2, Types.ARRAY);
			cs.execute();
			assertArrayEquals(new String[] { "a11", "b22", "c" }, (Object[]) cs.getArray(2).getArray());
			// The lookup uses r, the parameter name declared by the procedure.
			assertArrayEquals(new String[] { "a11", "b22", "c" }, (Object[]) cs.getArray("r").getArray());
		}
	}

	@Test
	public void functionValueIsParameterOne() throws SQLException {
		// In the {? = call ...} form the function value is parameter 1, which shifts the argument
		// x to index 2.
		try (Connection conn = StandIn.connect(); CallableStatement cs = conn.prepareCall("{? = call call_twice(?)}")) {
			cs.registerOutParameter(1, Types.INTEGER);
			cs.setInt(2, 21);
			cs.execute();
			assertEquals(42, cs.getInt(1));
			// The parameter metadata reports the type that the server describes for x.
			assertEquals(Types.INTEGER, cs.getParameterMetaData().getParameterType(2));
		}
	}

	@Test
	public void namedParametersResolveThroughTheServersDescription() throws SQLException {
		try (Connection conn = StandIn.connect();
				CallableStatement cs = conn.prepareCall("{call call_p(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}")) {
			// Names match regardless of case, so B binds the same inout that b registers. With a =
			// 1 and b = 2 the procedure returns b = 3 and c = x1.
			cs.setInt("a", 1);
			cs.setLong("B", 2);
			cs.registerOutParameter("b", Types.BIGINT);
			cs.registerOutParameter("c", Types.VARCHAR);
			// The remaining outs are registered by index, which shows that name and index
			// registration mix on one statement.
			for (int i = 4; i <= 11; i++) {
				cs.registerOutParameter(i, Types.VARCHAR);
			}
			cs.execute();
			assertEquals(3L, cs.getLong("b"));
			assertEquals("x1", cs.getString("c"));
			// A name that no parameter has is refused with OSCAR-00422.
			assertFails("OSCAR-00422", () -> cs.getString("nope"));
		}
	}

	@Test
	public void cursorOutParameterIsReadAndReleasedWithTheStatement() throws SQLException {
		try (Connection conn = StandIn.connect()) {
			// With auto-commit off, the transaction and the cursor opened inside it stay alive
			// after execute. The commit at the end closes the transaction.
			conn.setAutoCommit(false);
			int before = openCursors(conn);
			CallableStatement cs = conn.prepareCall("{call call_cur(?, ?)}");
			cs.setFetchSize(2);
			cs.setInt(1, 5);
			cs.registerOutParameter(2, CURSOR);
			cs.execute();
			// The out cursor comes back as a result set over the server cursor. Each row appends
			// its number and its v, so n = 5 gives 1v1 through 5v5 in one string.
			ResultSet rs = (ResultSet) cs.getObject(2);
			assertTrue(rs instanceof OscarCursorResultSet);
			StringBuilder rows = new StringBuilder();
			while (rs.next()) {
				rows.append(rs.getInt(1)).append(rs.getString("v"));
			}
			assertEquals("1v12v23v34v45v5", rows.toString());
			// The cursor is still open after it has been read to the end; only closing the
			// statement takes the count back to before.
			assertEquals(before + 1, openCursors(conn));
			cs.close();
			assertEquals(before, openCursors(conn));
			conn.commit();
		}
	}

	@Test
	public void functionCalledWithoutResultSlotHasItsValueReleased() throws SQLException {
		try (Connection conn = StandIn.connect()) {
			conn.setAutoCommit(false);
			int before = openCursors(conn);
			// The call has no {? = } slot, so the test never reads the returned refcursor. The
			// cursor it names is still open after execute and goes away with the statement.
			CallableStatement cs = conn.prepareCall("{call call_fcur(?)}");
			cs.setInt(1, 3);
			cs.execute();
			assertEquals(before + 1, openCursors(conn));
			cs.close();
			assertEquals(before, openCursors(conn));
			conn.commit();
		}
	}

	@Test
	public void anonymousBlockReturnsOutParameters() throws SQLException {
		// An anonymous block with bare markers instead of the escape syntax. Markers are numbered
		// left to right: x takes parameter 1 = 21, then 2 gets 42, 3 gets a21 and 4 gets null.
		try (Connection conn = StandIn.connect(); CallableStatement cs = conn.prepareCall(
				"declare x int := ?; begin ? := x * 2; select 'a' || x, null into ?, ?; end;")) {
			cs.setInt(1, 21);
			cs.registerOutParameter(2, Types.INTEGER);
			cs.registerOutParameter(3, Types.VARCHAR);
			cs.registerOutParameter(4, Types.VARCHAR);
			cs.execute();
			assertEquals(42, cs.getInt(2));
			assertEquals("a21", cs.getString(3));
			assertNull(cs.getObject(4));
		}
	}

	@Test
	public void outParametersAreCheckedBeforeTheyAreRead() throws SQLException {
		try (Connection conn = StandIn.connect();
				PreparedStatement ps = conn.prepareStatement("select ?");
				CallableStatement cs = conn.prepareCall("{? = call call_twice(?)}")) {
			// A plain PreparedStatement unwrapped to OscarStatement refuses out registration with
			// OSCAR-00412.
			assertFails("OSCAR-00412", () -> ps.unwrap(OscarStatement.class).registerOutParameter(1, Types.INTEGER));
			// The slot is registered as VARCHAR while the function returns int, so the typed
			// getInt below is refused with OSCAR-00415.
			cs.registerOutParameter(1, Types.VARCHAR);
			cs.setInt(2, 1);
			cs.execute();
			// wasNull is refused because no get has been made yet.
			assertFails("OSCAR-00425", cs::wasNull);
			assertFails("OSCAR-00415", () -> cs.getInt(1));
			// Parameter 2 is an in parameter, so reading it as an out value is refused.
			assertFails("OSCAR-00417", () -> cs.getString(2));
		}
	}

	@Test
	public void unboundInParametersAndBatchesWithOutParametersAreRefused() throws SQLException {
		// Turns PREPAREV2 off for this connection, so the checks below run with that setting.
		Properties v1 = new Properties();
		v1.setProperty("PREPAREV2", "false");
		try (Connection conn = StandIn.connect(v1);
				PreparedStatement ps = conn.prepareStatement("select ?::int");
				CallableStatement cs = conn.prepareCall("{? = call call_twice(?)}")) {
			// Executing while the one marker is unbound is refused with OSCAR-00405.
			assertFails("OSCAR-00405", ps::execute);
			cs.registerOutParameter(1, Types.INTEGER);
			// The out slot is registered but the in argument is unbound, which is refused with
			// OSCAR-00404.
			assertFails("OSCAR-00404", cs::execute);
			cs.setInt(2, 1);
			// A batch on a statement with a registered out parameter fails as a
			// BatchUpdateException with SQLSTATE HY065.
			cs.addBatch();
			try {
				cs.executeBatch();
				fail();
			} catch (BatchUpdateException e) {
				assertEquals("HY065", e.getSQLState());
			}
		}
	}
}
