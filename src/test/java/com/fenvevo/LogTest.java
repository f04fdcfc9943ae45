/*
 * Checks driver logging by opening connections with LOGLEVEL and LOGFILE set, running one query
 * and reading the log file back as text. runLogged does this for one level, and after each test
 * the @After method opens and closes one connection at level 0.
 */
package com.fenvevo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class LogTest {

	@After
	public void quiet() throws Exception {
		Properties p = new Properties();
		p.setProperty("LOGLEVEL", "0");
		StandIn.connect(p).close();
	}

	private static String runLogged(String level) throws Exception {
		File log = File.createTempFile("fenvevo", ".log");
		Properties p = new Properties();
		p.setProperty("LOGLEVEL", level);
		p.setProperty("LOGFILE", log.getPath());
		try (Connection conn = StandIn.connect(p); Statement st = conn.createStatement()) {
			st.executeQuery("select 'logged' as v").close();
		}
		// The file is read only after try-with-resources has closed the statement and connection,
		// so the close calls that level 2 records are already written.
		return new String(Files.readAllBytes(log.toPath()));
	}

	@Test
	public void levelOneLogsStatementsLevelTwoAlsoCalls() throws Exception {
		String one = runLogged("1");
		assertTrue(one, one.contains("executeQuery(String o_sql)") && one.contains("select 'logged' as v"));
		assertFalse(one, one.contains("parseSqlStmt") || one.contains("close()"));
		String two = runLogged("2");
		assertTrue(two, two.contains("close()"));
	}
}
