package com.fenvevo;

import com.fenvevo.dispatcher.entity.DispatchConnection;
import com.fenvevo.jdbc.OscarJdbc2Connection;
import com.fenvevo.util.OSQLException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver: takes URLs of the form jdbc:oscar://host:port/database and opens connections; a URL
 * with several hosts (jdbc:oscar://h1:p1,h2:p2/database) opens a read/write DispatchConnection.
 * <p>
 * The log level comes from the connection property LOGLEVEL: 1 writes the statements run, 2 also
 * the calls made on them. The log goes to the file named by LOGFILE, else to DriverManager's log
 * writer.
 */
public class Driver implements java.sql.Driver {

	public static final String URL_PREFIX = "jdbc:oscar://";
	public static final int DEFAULT_PORT = 2003;

	private static volatile int logLevel;
	private static volatile PrintWriter logWriter;

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Properties props = parseURL(url, info);
		setLogging(props);
		if (props.getProperty("HOSTS").indexOf(',') >= 0) {
			return new DispatchConnection(props);
		}
		return new OscarJdbc2Connection(props.getProperty("HOST"), Integer.parseInt(props.getProperty("PORT")),
				props.getProperty("DBNAME"), props);
	}

	/**
	 * Copies the given properties and adds HOST, PORT and DBNAME from the URL.
	 */
	static Properties parseURL(String url, Properties info) throws SQLException {
		Properties props = new Properties();
		if (info != null) {
			props.putAll(info);
		}
		String rest = url.substring(URL_PREFIX.length());
		int slash = rest.indexOf('/');
		if (slash < 0) {
			throw new OSQLException("OSCAR-00103", "08001", 103, url);
		}
		// host:port,host:port,... names a master and its slaves: HOST and PORT are the first's
		props.setProperty("HOSTS", rest.substring(0, slash));
		String hostPort = rest.substring(0, slash).split(",")[0];
		int colon = hostPort.lastIndexOf(':');
		props.setProperty("HOST", colon < 0 ? hostPort : hostPort.substring(0, colon));
		props.setProperty("PORT", colon < 0 ? String.valueOf(DEFAULT_PORT) : hostPort.substring(colon + 1));
		props.setProperty("DBNAME", rest.substring(slash + 1));
		return props;
	}

	private static void setLogging(Properties props) throws SQLException {
		String level = props.getProperty("LOGLEVEL");
		if (level != null) {
			logLevel = Integer.parseInt(level.trim());
		}
		String file = props.getProperty("LOGFILE");
		if (file != null) {
			try {
				logWriter = new PrintWriter(new FileWriter(file, true), true);
			} catch (IOException e) {
				throw new OSQLException("OSCAR-00104", "58030", 104, e);
			}
		}
	}

	public static int getLogLevel() {
		return logLevel;
	}

	public static SQLException notImplemented() {
		return new SQLFeatureNotSupportedException("OSCAR-00001", "0A000", 1);
	}

	public static void writeLog(int sessionId, int pid, String msg) {
		writeLog("session " + sessionId + ", plan " + pid + ": " + msg);
	}

	public static void writeLog(Exception e) {
		writeLog(e.toString());
	}

	public static void writeLog(String msg) {
		PrintWriter out = logWriter != null ? logWriter : DriverManager.getLogWriter();
		if (out != null) {
			synchronized (Driver.class) {
				out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date()) + " " + msg);
				out.flush();
			}
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(URL_PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("OSCAR-00001", "0A000", 1);
	}
}
