/*
 * Tests large object handling from binding to reading back. Each test opens its own connection and
 * writes the scratch tables it needs. text and bytes build predictable content of any length, so a
 * read-back can be compared with a freshly built value. largeObjects counts the server's large
 * objects, which lets a test show that the driver's temporary ones do not outlive a statement.
 * Further checks cover streams that break while they are read, results and out parameters, BFILE
 * and SQLXML round trips, offset writes, and refusals for freed or wrongly typed LOBs.
 */
package com.fenvevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.Test;

import com.fenvevo.jdbc.OscarBfile;
import com.fenvevo.jdbc.OscarStatement;

public class LobTest {

	/**
	 * Repeats a to z, so text(3000) is 3000 ASCII letters and any two lengths share the same
	 * prefix.
	 */
	private static String text(int n) {
		char[] c = new char[n];
		for (int i = 0; i < n; i++) {
			c[i] = (char) ('a' + i % 26);
		}
		return new String(c);
	}

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			// i * 7 wraps when cast to byte, so the values repeat over 256 positions but are not
			// all equal.
			b[i] = (byte) (i * 7);
		}
		return b;
	}

	/**
	 * Counts rows of pg_largeobject_metadata, one per large object. The result set is left open
	 * and is closed when the statement runs its next query.
	 */
	private static int largeObjects(Statement st) throws SQLException {
		ResultSet rs = st.executeQuery("select count(*) from pg_largeobject_metadata");
		rs.next();
		return rs.getInt(1);
	}

	/** Each way of binding a LOB parameter stores the whole value; the rows read back hold it. */
	@Test
	public void everyLobBindingStoresTheWholeValue() throws SQLException {
		try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
			st.executeUpdate("drop table if exists lob_w; create table lob_w(id int, b blob, c clob)");
			PreparedStatement ps = conn.prepareStatement("insert into lob_w(id, b, c) values (?, ?, ?)");
			// Adds characters of two, three and four UTF-8 bytes, the last a surrogate pair in
			// Java, so the CLOB must keep multibyte text intact.
			String t = text(3000) + "é€𝄞";
			byte[] b = bytes(300000);
			ps.setInt(1, 0);
			ps.setBytes(2, b);
			ps.setString(3, t);
			ps.executeUpdate();
			ps.setInt(1, 1);
			// Stream and reader setters without a length must read to the end.
			ps.setBinaryStream(2, new ByteArrayInputStream(b));
			ps.setClob(3, new StringReader(t));
			ps.executeUpdate();
			ps.setInt(1, 2);
			ps.setBlob(2, new ByteArrayInputStream(b), b.length);
			// An ASCII stream with a length: row 2's CLOB is text(3000) alone, without the
			// multibyte tail.
			ps.setAsciiStream(3, new ByteArrayInputStream(text(3000).getBytes(StandardCharsets.US_ASCII)), 3000);
			ps.executeUpdate();
			// Driver-made LOBs are written from position 1 and then bound as values.
			Blob ownBlob = conn.createBlob();
			ownBlob.setBytes(1, b);
			Clob ownClob = conn.createClob();
			ownClob.setString(1, t);
			ps.setInt(1, 3);
			ps.setBlob(2, ownBlob);
			ps.setObject(3, ownClob);
			ps.executeUpdate();
			ps.setInt(1, 4);
			ps.setBlob(2, new SerialBlob(b));
			ps.setClob(3, new SerialClob("it's short".toCharArray()));
			ps.executeUpdate();
			ps.setInt(1, 5);
			// Empty driver-made LOBs make row 5 read back as zero bytes and an empty string.
			ps.setObject(2, conn.createBlob());
			ps.setObject(3, conn.createClob());
			ps.executeUpdate();
			ResultSet rs = st.executeQuery("select b, c from lob_w order by id");
			// Expected CLOB text for ids 0 to 5; every BLOB except row 5's is b.
			String[] texts = { t, t, text(3000), t, "it's short", "" };
			for (int i = 0; i < texts.length; i++) {
				assertTrue(rs.next());
				assertArrayEquals("row " + i, i == 5 ? new byte[0] : b, rs.getBytes(1));
				assertEquals("row " + i, texts[i], rs.getString(2));
			}
		}
	}

	/** A stream that breaks while it is copied into a LOB fails the call instead of binding a part. */
	@Test
	public void brokenStreamsAreNotBound() throws SQLException {
		try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
			st.executeUpdate("drop table if exists lob_e; create table lob_e(b blob, c clob)");
			PreparedStatement ps = conn.prepareStatement("insert into lob_e(b, c) values (?, ?)");
			// The broken stream gives ten good bytes before it throws, so a setter that stopped at
			// the error would bind a partial value.
			InputStream broken = new SequenceInputStream(new ByteArrayInputStream(bytes(10)), new InputStream() {
				@Override
				public int read() throws IOException {
					throw new IOException("broken");
				}
			});
			// close does nothing, so only reads fail.
			Reader brokenReader = new Reader() {
				@Override
				public int read(char[] cbuf, int off, int len) throws IOException {
					throw new IOException("broken");
				}

				@Override
				public void close() {
				}
			};
			// The failure must come from the setter itself with an OSCAR-00 key, which means the
			// stream is read when it is bound.
			for (Callable set : new Callable[] { () -> ps.setBinaryStream(1, broken), () -> ps.setAsciiStream(2, broken),
					() -> ps.setAsciiStream(2, broken, 100), () -> ps.setCharacterStream(2, brokenReader),
					() -> ps.setCharacterStream(2, brokenReader, 100) }) {
				try {
					set.run();
					fail();
				} catch (SQLException e) {
					assertTrue(e.getMessage(), e.getMessage().startsWith("OSCAR-00"));
				}
			}
		}
	}

	private interface Callable {
		void run() throws SQLException;
	}

	/** LOBs the driver makes for a statement are freed when it has run, for a table or through a view. */
	@Test
	public void temporaryLobsAreFreedAfterExecution() throws SQLException {
		try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
			// cascade also drops the view when the test runs again.
			st.executeUpdate("drop table if exists lob_f cascade; create table lob_f(b blob, c clob);"
					+ " create view lob_fv as select b, c from lob_f");
			// The count is taken before any insert and must be unchanged after each one, whether
			// the insert goes through the table or the view.
			int before = largeObjects(st);
			for (String target : new String[] { "lob_f", "lob_fv" }) {
				PreparedStatement ps = conn.prepareStatement("insert into " + target + "(b, c) values (?, ?)");
				ps.setBytes(1, bytes(5000));
				ps.setCharacterStream(2, new StringReader(text(2000)), 2000);
				ps.executeUpdate();
				assertEquals(target, before, largeObjects(st));
			}
			// Both inserts landed in lob_f, the view passing its row through, and both keep their
			// full lengths.
			ResultSet rs = st.executeQuery("select count(*) from lob_f where length(b) = 5000 and length(c) = 2000");
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
	}

	/** Results and out values give LOBs through their locators. */
	@Test
	public void resultsAndOutValuesGiveTheStoredContent() throws SQLException {
		try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
			st.executeUpdate("drop table if exists lob_r; create table lob_r(b blob, c clob);"
					+ " insert into lob_r values ('\\x010203', 'stored text');"
					+ " create or replace function lob_r_out(n int, out b blob, out c clob) language sql"
					+ " as $$ select b, repeat(c, n)::clob from lob_r $$");
			ResultSet rs = st.executeQuery("select b, c from lob_r");
			assertTrue(rs.next());
			Blob b = rs.getBlob(1);
			assertEquals(3, b.length());
			// Positions are 1-based, and a length past the end is cut short: from position 2 only
			// bytes 2 and 3 remain.
			assertArrayEquals(new byte[] { 2, 3 }, b.getBytes(2, 5));
			// Position 8 of the stored text is the t that starts text.
			assertEquals("text", rs.getClob("c").getSubString(8, 4));
			assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getBytes(1));
			assertEquals("stored text", rs.getString(2));
			// lob_r_out repeats c n times, so n = 2 gives the text twice.
			CallableStatement cs = conn.prepareCall("{call lob_r_out(?, ?, ?)}");
			cs.setInt(1, 2);
			cs.registerOutParameter(2, Types.BLOB);
			cs.registerOutParameter(3, Types.CLOB);
			cs.execute();
			// Asking for 10 bytes of a 3-byte BLOB returns only the 3.
			assertArrayEquals(new byte[] { 1, 2, 3 }, cs.getBlob(2).getBytes(1, 10));
			assertEquals("stored textstored text", cs.getClob(3).getSubString(1, 100));
		}
	}

	/** A BFILE is bound with its locator and comes back as it. */
	@Test
	public void bfileTravelsAsItsLocator() throws SQLException {
		try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
			st.executeUpdate("drop table if exists lob_bf; create table lob_bf(f bfile);"
					+ " create or replace function lob_bf_out(out f bfile) language sql as $$ select f from lob_bf $$");
			PreparedStatement ps = conn.prepareStatement("insert into lob_bf values (?)");
			ps.setObject(1, new OscarBfile("DATA_DIR/photo.jpg"));
			ps.executeUpdate();
			CallableStatement cs = conn.prepareCall("{call lob_bf_out(?)}");
			cs.registerOutParameter(1, -11);
			cs.execute();
			// The locator string comes back as it was bound, through both getBfile and getObject.
			assertEquals("DATA_DIR/photo.jpg", ((OscarStatement) cs).getBfile(1).getLocatorStr());
			assertEquals("DATA_DIR/photo.jpg", ((OscarBfile) cs.getObject(1)).getLocatorStr());
		}
	}

	@Test
	public void sqlxmlCarriesTheXmlText() throws SQLException {
		try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
			st.executeUpdate("drop table if exists lob_x; create table lob_x(x xml)");
			SQLXML xml = conn.createSQLXML();
			// The text holds an apostrophe and nested tags, which must pass through unchanged.
			xml.setString("<a>it's <b>bold</b></a>");
			PreparedStatement ps = conn.prepareStatement("insert into lob_x values (?)");
			ps.setSQLXML(1, xml);
			ps.executeUpdate();
			ResultSet rs = st.executeQuery("select x from lob_x");
			assertTrue(rs.next());
			assertEquals("<a>it's <b>bold</b></a>", rs.getSQLXML(1).getString());
		}
	}

	/** Writes at an offset, truncation, and reads of a part go to the server LOB. */
	@Test
	public void lobCallsWorkAtOffsets() throws SQLException {
		try (Connection conn = StandIn.connect()) {
			Blob b = conn.createBlob();
			b.setBytes(1, new byte[] { 1, 2, 3, 4, 5 });
			// Writing at position 3 replaces one byte, giving 1 2 9 4 5. truncate(4) leaves 1 2 9
			// 4, and a read from position 2 gives 2 9 4.
			b.setBytes(3, new byte[] { 9 });
			b.truncate(4);
			assertArrayEquals(new byte[] { 2, 9, 4 }, b.getBytes(2, 10));
			Clob c = conn.createClob();
			c.setString(1, "hello world");
			// Position 7 is where world starts, so the six-character write replaces it and adds
			// one char. That gives 6 + 6 = 12, with € counting as one char.
			c.setString(7, "€uro!!");
			assertEquals(12, c.length());
			assertEquals("€uro!", c.getSubString(7, 5));
		}
	}

	@Test
	public void freedOrUnknownLobsAndWrongColumnsAreRefused() throws SQLException {
		try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
			Blob b = conn.createBlob();
			b.setBytes(1, new byte[] { 1 });
			// After free, any further call on the LOB is refused with OSCAR-00740.
			b.free();
			try {
				b.length();
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("OSCAR-00740"));
			}
			ResultSet rs = st.executeQuery("select 'x'::clob, 'y'::text");
			assertTrue(rs.next());
			Clob c = rs.getClob(1);
			// After the CLOB from the result is freed, a second getClob on the same column fails
			// on read with SQLSTATE 42704.
			c.free();
			try {
				rs.getClob(1).getSubString(1, 1);
				fail();
			} catch (SQLException e) {
				assertEquals("42704", e.getSQLState());
			}
			try {
				// Column 2 is text, not clob, so getClob is refused with OSCAR-00715.
				rs.getClob(2);
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("OSCAR-00715"));
			}
		}
	}
}
