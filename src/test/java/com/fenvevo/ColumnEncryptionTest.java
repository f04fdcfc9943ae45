/*
 * Tests client-side column encryption. registerKeys makes an AES master key in a PKCS12 file,
 * wraps a fresh column key with it, and records that key and nine encrypted columns of table T in
 * the server's info_schem tables. Connections that connect opens with COLUMNENCRYPTION on encrypt
 * bound values and decrypt results. With it off, the same rows read as Base64 text. dropKeys
 * removes the key row by key store path and drops T; every test shares T and the path set once per
 * class.
 */
package com.fenvevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ColumnEncryptionTest {

	/**
	 * As a class rule, the folder holds the key store file for the whole class and is deleted
	 * after dropKeys has run.
	 */
	@ClassRule
	public static final TemporaryFolder TMP = new TemporaryFolder();

	/** A table of this run alone: other runs of the suite may go on at the same time. */
	private static final String T = "ce_" + Long.toHexString(System.nanoTime());

	/**
	 * Set in registerKeys, it is both the path recorded with the column key and the value that
	 * dropKeys deletes by.
	 */
	private static String keyStorePath;

	/** A PKCS12 key store holding an AES column master key; the column key wrapped by it is registered for table T. */
	@BeforeClass
	public static void registerKeys() throws Exception {
		KeyGenerator aes = KeyGenerator.getInstance("AES");
		// 256-bit keys; the same generator makes both the master key and the column key.
		aes.init(256);
		SecretKey cmk = aes.generateKey();
		KeyStore store = KeyStore.getInstance("PKCS12");
		// load(null, null) gives an empty store to fill.
		store.load(null, null);
		store.setEntry("cmk", new KeyStore.SecretKeyEntry(cmk), new KeyStore.PasswordProtection("secret".toCharArray()));
		File file = TMP.newFile("cmk.p12");
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, "secret".toCharArray());
		}
		keyStorePath = file.getPath();
		// AESWrap encrypts the column key under the master key. Only the wrapped bytes go to the
		// server row.
		Cipher wrap = Cipher.getInstance("AESWrap");
		wrap.init(Cipher.WRAP_MODE, cmk);
		byte[] cek = wrap.wrap(aes.generateKey());
		try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
			st.executeUpdate("create table " + T + "(id int, s text, b text, d text, x text, y text,"
					+ " dt text, tm text, ts text, r text, open text)");
			// The wrapped key travels as Base64 text and decode turns it back into bytes on the
			// server. returning cekoid gives the id that the column rows refer to.
			PreparedStatement ps = conn.prepareStatement("insert into info_schem.sys_cek(cekencmod, cekencvalue,"
					+ " cmkkeystorename, cmkkeypath) values ('AESWrap', decode(?, 'base64'), 'PKCS12', ?) returning cekoid");
			ps.setString(1, Base64.getEncoder().encodeToString(cek));
			ps.setString(2, keyStorePath);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			int cekOid = rs.getInt(1);
			// One row per encrypted column links it to the key id. open is left out, so it stays
			// plain.
			ps = conn.prepareStatement("insert into info_schem.sys_encrypted_column values (?, ?, ?, ?, 1)");
			for (String column : new String[] { "s", "b", "d", "x", "y", "dt", "tm", "ts", "r" }) {
				ps.setString(1, T);
				ps.setString(2, column);
				ps.setInt(3, cekOid);
				// r is RANDOMIZED, so equal values give different ciphertexts. The other columns
				// are DETERMINISTIC, which lets the equality search below match.
				ps.setString(4, column.equals("r") ? "RANDOMIZED" : "DETERMINISTIC");
				ps.executeUpdate();
			}
		}
	}

	@AfterClass
	public static void dropKeys() throws SQLException {
		try (Connection conn = StandIn.connect();
				PreparedStatement ps = conn.prepareStatement("delete from info_schem.sys_cek where cmkkeypath = ?")) {
			// Key rows are matched by the key store path, which points at this run's own temporary
			// file.
			ps.setString(1, keyStorePath);
			ps.executeUpdate();
			conn.createStatement().executeUpdate("drop table " + T);
		}
	}

	/**
	 * Opens a connection with column encryption on or off and the password used to open the key
	 * store file.
	 */
	private static Connection connect(boolean ce, String keyStorePassword) throws SQLException {
		Properties props = new Properties();
		props.setProperty("COLUMNENCRYPTION", String.valueOf(ce));
		props.setProperty("CMKKEYSTOREPASSWORD", keyStorePassword);
		return StandIn.connect(props);
	}

	@Test
	public void serverKeepsCiphertextAndSelectGivesPlainValues() throws SQLException {
		try (Connection conn = connect(true, "secret")) {
			// Empties the table so that the two rows below are the only ones.
			conn.createStatement().executeUpdate("delete from " + T);
			PreparedStatement ps = conn.prepareStatement(
					"insert into " + T + "(id, s, b, d, x, y, dt, tm, ts, r, open) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// Inserts two identical rows. Row 2's s is then changed, so the plain read can compare
			// a changed deterministic value, an unchanged one and a randomized one.
			for (int id = 1; id <= 2; id++) {
				ps.setInt(1, id);
				ps.setString(2, "it's mine");
				ps.setBoolean(3, true);
				ps.setDouble(4, 2.5);
				ps.setBytes(5, new byte[] { 0, 1, (byte) 0xff });
				ps.setByte(6, (byte) -7);
				ps.setDate(7, Date.valueOf("2024-02-29"));
				ps.setTime(8, Time.valueOf("23:59:58"));
				ps.setTimestamp(9, Timestamp.valueOf("2024-02-29 23:59:58.123456"));
				ps.setString(10, "random");
				ps.setString(11, "open");
				assertEquals(1, ps.executeUpdate());
			}
			PreparedStatement update = conn.prepareStatement("update " + T + " set s = ? where id = ?");
			update.setString(1, "changed");
			update.setInt(2, 2);
			assertEquals(1, update.executeUpdate());

			// an equality on a deterministic column finds its rows
			PreparedStatement q = conn.prepareStatement("select * from " + T + " where s = ?");
			q.setString(1, "it's mine");
			ResultSet rs = q.executeQuery();
			assertTrue(rs.next());
			assertEquals(1, rs.getInt("id"));
			assertEquals("it's mine", rs.getString("s"));
			assertTrue(rs.getBoolean("b"));
			assertEquals(2.5, rs.getDouble("d"), 0);
			assertArrayEquals(new byte[] { 0, 1, (byte) 0xff }, rs.getBytes("x"));
			assertEquals(-7, rs.getByte("y"));
			assertEquals(Date.valueOf("2024-02-29"), rs.getDate("dt"));
			assertEquals("23:59:58", rs.getString("tm"));
			assertEquals(Timestamp.valueOf("2024-02-29 23:59:58.123456"), rs.getTimestamp("ts"));
			assertEquals("random", rs.getString("r"));
			assertFalse(rs.next());
		}
		try (Connection conn = connect(false, "secret")) {
			ResultSet rs = conn.prepareStatement("select * from " + T + " order by id").executeQuery();
			assertTrue(rs.next());
			String[] first = new String[11];
			// Columns 2 to 10 are the nine encrypted ones. Each holds at least 40 Base64
			// characters instead of its plain value.
			for (int i = 2; i <= 10; i++) {
				first[i] = rs.getString(i);
				assertTrue(first[i], first[i].matches("[A-Za-z0-9+/]{40,}={0,2}"));
			}
			// open is not encrypted, so it reads back as written.
			assertEquals("open", rs.getString("open"));
			assertTrue(rs.next());
			// Row 2's s was updated, so its ciphertext differs. b holds the same value in both
			// rows and, being deterministic, the same ciphertext. r holds the same value too, but
			// is randomized, so it differs.
			assertNotEquals(first[2], rs.getString("s"));
			assertEquals(first[3], rs.getString("b"));
			assertNotEquals(first[10], rs.getString("r"));
		}
	}

	@Test
	public void keyThatCannotBeReadFails() throws SQLException {
		// A wrong key store password fails only when a value is bound to an encrypted column.
		try (Connection conn = connect(true, "wrong")) {
			PreparedStatement ps = conn.prepareStatement("insert into " + T + "(id, s, open) values (?, ?, ?)");
			// Binding the unencrypted column succeeds despite the wrong password.
			ps.setString(3, "a column that is not encrypted takes the value as it is");
			try {
				ps.setString(2, "x");
				fail();
			} catch (SQLException e) {
				// The failure carries the IOException from reading the key store as its cause.
				assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IOException);
			}
		}
	}

	@Test
	public void valueThatIsNoCiphertextFailsToRead() throws SQLException {
		try (Connection conn = connect(true, "secret")) {
			// The literal goes in as written, so s holds text that is not ciphertext, and reading
			// it with encryption on fails with OSCAR-00901.
			conn.createStatement().executeUpdate("insert into " + T + "(id, s) values (3, 'plain')");
			PreparedStatement q = conn.prepareStatement("select s from " + T + " where id = ?");
			q.setInt(1, 3);
			// The error is expected from executeQuery itself, before any row is fetched.
			q.executeQuery();
			fail();
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("OSCAR-00901"));
		}
	}
}
