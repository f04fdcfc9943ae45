/*
 * Exercises two OscarStatement extensions reached by casting the plain Statement. getPartitionInfo
 * describes how a table is partitioned and whether kstore_tables lists it. The kstore pair works
 * in order: backupKstore runs a query and returns column metadata, then getNextPhysicalDataRow
 * hands out one encoded row per call until it returns null. restoreKstore then takes an insert
 * prefix, that metadata and one or more concatenated rows.
 */
package com.fenvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.fenvevo.jdbc.OscarStatement;
import com.fenvevo.partition.PartitionInfo;

public class PartitionKstoreTest {

	@Test
	public void partitionInfoOfPartitionedPlainAndKstoreTables() throws SQLException {
		try (Connection conn = StandIn.connect(); OscarStatement st = (OscarStatement) conn.createStatement()) {
			// Builds a two-level table (range, then list sub-partitions, with pk_sub_b left
			// without any), a one-level list table, an unpartitioned table, and a table marked as
			// kstore only by its row in kstore_tables.
			st.execute("drop table if exists pk_sub, pk_list, pk_plain, pk_kstore;"
					+ "create table pk_sub(id int, k text) partition by range(id);"
					+ "create table pk_sub_a partition of pk_sub for values from (0) to (10) partition by list(k);"
					+ "create table pk_sub_a1 partition of pk_sub_a for values in ('x');"
					+ "create table pk_sub_a2 partition of pk_sub_a for values in ('y');"
					+ "create table pk_sub_b partition of pk_sub for values from (10) to (20) partition by list(k);"
					+ "create table pk_list(id int) partition by list(id);"
					+ "create table pk_list_1 partition of pk_list for values in (1);"
					+ "create table pk_list_2 partition of pk_list for values in (2);"
					+ "create table pk_plain(id int); create table pk_kstore(id int);"
					+ "insert into kstore_tables values ('pk_kstore')");
			PartitionInfo sub = st.getPartitionInfo("pk_sub");
			// Table type is 0 for an ordinary table and 1 for one named in kstore_tables, as the
			// last assertion shows.
			assertEquals(0, sub.getTableType());
			assertEquals(2, sub.getPartitionLevel());
			assertEquals("RANGE", sub.getPartType());
			assertEquals(Arrays.asList("pk_sub_a", "pk_sub_b"), sub.getPartNames());
			assertEquals("LIST", sub.getSubPartType());
			assertEquals(Arrays.asList("pk_sub_a1", "pk_sub_a2"), sub.getSubPartNames().get("pk_sub_a"));
			// A partition with no sub-partitions maps to an empty list rather than being absent
			// from the map.
			assertTrue(sub.getSubPartNames().get("pk_sub_b").isEmpty());

			PartitionInfo list = st.getPartitionInfo("pk_list");
			assertEquals(1, list.getPartitionLevel());
			assertEquals("LIST", list.getPartType());
			assertEquals(Arrays.asList("pk_list_1", "pk_list_2"), list.getPartNames());
			// With only one level, the sub-partition fields are null rather than empty.
			assertNull(list.getSubPartType());
			assertNull(list.getSubPartNames());

			PartitionInfo plain = st.getPartitionInfo("pk_plain");
			// An unpartitioned table reports level 0 with a null part type and null names.
			assertEquals(0, plain.getPartitionLevel());
			assertNull(plain.getPartType());
			assertNull(plain.getPartNames());
			assertEquals(0, plain.getTableType());
			assertEquals(1, st.getPartitionInfo("pk_kstore").getTableType());
		}
	}

	@Test
	public void kstoreBackupRestoresTheSameRowsIntoAnotherTable() throws Exception {
		try (Connection conn = StandIn.connect(); OscarStatement st = (OscarStatement) conn.createStatement()) {
			st.execute("drop table if exists pk_src, pk_dst;"
					+ "create table pk_src(id int, name varchar(20), amount numeric(10,2), at timestamptz, data bytea);"
					+ "insert into pk_src values (1, 'it''s ü', 12.50, '2024-01-02 03:04:05+00', '\\x00ff'),"
					+ " (2, null, null, null, null), (3, '', -1, now(), '');"
					+ "create table pk_dst (like pk_src)");
			// The returned metadata must go with every restoreKstore call for these rows; the rows
			// themselves are drained from the statement afterwards.
			byte[] metaData = st.backupKstore("select * from pk_src order by id");
			List<byte[]> rows = new ArrayList<byte[]>();
			for (byte[] row = st.getNextPhysicalDataRow(); row != null; row = st.getNextPhysicalDataRow()) {
				rows.add(row);
			}
			assertEquals(3, rows.size());
			// Once the rows are exhausted, further calls keep returning null instead of failing.
			assertNull(st.getNextPhysicalDataRow());
			// one row alone, then the other two one after another in one call
			st.restoreKstore("insert into pk_dst", metaData, rows.get(0));
			ByteArrayOutputStream rest = new ByteArrayOutputStream();
			rest.write(rows.get(1));
			rest.write(rows.get(2));
			// Rows concatenated into one byte array are restored together, and a column list after
			// the table name is accepted.
			st.restoreKstore("insert into pk_dst (id, name, amount, at, data)", metaData, rest.toByteArray());
			// A count of 3 and a symmetric difference of 0 rows means every value, including
			// nulls, quotes, empty strings and bytea, survived the round trip.
			ResultSet rs = st.executeQuery("select (select count(*) from pk_dst),"
					+ " (select count(*) from (table pk_src except table pk_dst union all (table pk_dst except table pk_src)) d)");
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
			assertEquals(0, rs.getInt(2));
		}
	}

	@Test
	public void kstoreCallsOutOfOrderOrMismatchedFail() throws SQLException {
		try (Connection conn = StandIn.connect(); OscarStatement st = (OscarStatement) conn.createStatement()) {
			// Asking for a row before any backupKstore fails with SQLState 24000, the standard
			// invalid cursor state.
			try {
				st.getNextPhysicalDataRow();
				fail();
			} catch (SQLException e) {
				assertEquals("24000", e.getSQLState());
			}
			st.execute("drop table if exists pk_two; create table pk_two(a int, b int)");
			byte[] oneColumn = st.backupKstore("select 1");
			// The row read next comes from this two-column query, while oneColumn still describes
			// one column.
			st.backupKstore("select 1, 2");
			try {
				st.restoreKstore("insert into pk_two", oneColumn, st.getNextPhysicalDataRow());
				fail();
			} catch (SQLException e) {
				// 22023 is the standard invalid-parameter-value state, raised for the mismatch
				// between metadata and row.
				assertEquals("22023", e.getSQLState());
			}
			// The failed restore must leave the target table with no rows.
			ResultSet rs = st.executeQuery("select count(*) from pk_two");
			assertTrue(rs.next());
			assertEquals(0, rs.getInt(1));
		}
	}
}
