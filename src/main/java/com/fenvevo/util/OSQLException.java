package com.fenvevo.util;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * The driver's own error: its message is the error key with the arguments it was raised with.
 */
public class OSQLException extends SQLException {

	private static final long serialVersionUID = 1L;

	private int jdbcOffset;

	public OSQLException(String key, String sqlState, int code) {
		super(key, sqlState, code);
	}

	public OSQLException(String key, String sqlState, int code, Object... args) {
		super(key + (args.length == 0 ? "" : " " + Arrays.deepToString(args)), sqlState, code);
	}

	public OSQLException(String key, String sqlState, int code, Throwable cause) {
		super(key + ": " + cause.getMessage(), sqlState, code, cause);
	}

	public OSQLException(String key, String sqlState, int code, String msg, Throwable cause) {
		super(key + ": " + msg, sqlState, code, cause);
	}

	/**
	 * Moves the "at character N" position of a server message back by the length of the text the
	 * driver put before the user's SQL.
	 */
	public void setJdbcOffset(int offset) {
		this.jdbcOffset = offset;
	}

	@Override
	public String getMessage() {
		String msg = super.getMessage();
		if (jdbcOffset == 0 || msg == null) {
			return msg;
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("at character (\\d+)").matcher(msg);
		return m.find() ? msg.substring(0, m.start(1)) + (Integer.parseInt(m.group(1)) - jdbcOffset) + msg.substring(m.end(1)) : msg;
	}
}
