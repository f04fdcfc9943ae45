/*
 * Checks that date and time result values read as java.time objects through getObject with a
 * class. The same check runs on one row from a plain statement and from a prepared one. A third
 * test changes the JVM default zone and shows that a zoneless timestamp read as OffsetDateTime
 * takes the offset in force at its own date. The default zone is shared by the whole process, so
 * that test restores it in finally.
 */
package com.fenvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.Test;

public class JavaTimeTest {

	/**
	 * Column 4 has offset +2, so its instant is 08:20:30 UTC. Column 6 is a typed null for the
	 * null checks.
	 */
	private static final String SQL = "select date '2024-03-01', timestamp '2024-03-01 10:20:30.123456', time '10:20:30',"
			+ " timestamptz '2024-03-01 10:20:30+02', timetz '10:20:30+02', null::timestamptz";

	private static void check(ResultSet rs) throws SQLException {
		assertTrue(rs.next());
		assertEquals(LocalDate.of(2024, 3, 1), rs.getObject(1, LocalDate.class));
		assertEquals(LocalDateTime.of(2024, 3, 1, 10, 20, 30, 123456000), rs.getObject(2, LocalDateTime.class));
		assertEquals(LocalTime.of(10, 20, 30), rs.getObject(3, LocalTime.class));
		OffsetDateTime odt = rs.getObject(4, OffsetDateTime.class);
		assertEquals(OffsetDateTime.of(2024, 3, 1, 8, 20, 30, 0, ZoneOffset.UTC).toInstant(), odt.toInstant());
		assertEquals(odt.toInstant(), rs.getObject(4, ZonedDateTime.class).toInstant());
		assertEquals(OffsetTime.of(10, 20, 30, 0, ZoneOffset.ofHours(2)), rs.getObject(5, OffsetTime.class));
		// Plain getObject on timetz gives an OffsetTime equal to the typed read.
		assertEquals(OffsetTime.of(10, 20, 30, 0, ZoneOffset.ofHours(2)), rs.getObject(5));
		// A SQL null gives null for every java.time class asked for, not an exception.
		for (Class<?> type : new Class<?>[] { LocalDate.class, LocalDateTime.class, LocalTime.class, OffsetDateTime.class,
				OffsetTime.class, ZonedDateTime.class }) {
			assertNull(rs.getObject(6, type));
		}
		// Plain getObject on timestamptz may give an OffsetDateTime or a Timestamp; either way it
		// must name the same instant.
		Object plain = rs.getObject(4);
		assertEquals(odt.toInstant(), plain instanceof OffsetDateTime ? ((OffsetDateTime) plain).toInstant()
				: ((java.sql.Timestamp) plain).toInstant());
	}

	@Test
	public void statementResultReadsJavaTime() throws SQLException {
		try (Connection conn = StandIn.connect()) {
			check(conn.createStatement().executeQuery(SQL));
		}
	}

	@Test
	public void preparedResultReadsJavaTime() throws SQLException {
		try (Connection conn = StandIn.connect()) {
			check(conn.prepareStatement(SQL).executeQuery());
		}
	}

	/** A timestamp without zone takes the offset that the default zone has at its own date. */
	@Test
	public void timestampWithoutZoneTakesTheOffsetOfItsDate() throws SQLException {
		TimeZone zone = TimeZone.getDefault();
		// New York is at -5 in January and at -4 in July. The two timestamps therefore show that
		// the offset comes from each value's own date.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try (Connection conn = StandIn.connect()) {
			String sql = "select timestamp '2024-01-15 12:00:00', timestamp '2024-07-15 12:00:00'";
			// Both result sets are opened first and then read in turn.
			for (ResultSet rs : new ResultSet[] { conn.createStatement().executeQuery(sql), conn.prepareStatement(sql).executeQuery() }) {
				assertTrue(rs.next());
				assertEquals(ZoneOffset.ofHours(-5), rs.getObject(1, OffsetDateTime.class).getOffset());
				assertEquals(ZoneOffset.ofHours(-4), rs.getObject(2, OffsetDateTime.class).getOffset());
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
