package com.fenvevo.util;

import com.fenvevo.core.BaseConnection;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Converts a value in the server's text form to the Java type a getter returns. The int argument is
 * the SQL type of the value; a SQL NULL (null text) gives null, false or 0.
 */
public class TypeConverter {

	private TypeConverter() {
	}

	private static OSQLException badValue(String value, String target) {
		return new OSQLException("OSCAR-00309", "88888", 309, value, target);
	}

	public static boolean toBoolean(String s, int type) throws SQLException {
		if (s == null) {
			return false;
		}
		switch (s.trim().toLowerCase()) {
		case "t": case "true": case "y": case "yes": case "on": case "1":
			return true;
		case "f": case "false": case "n": case "no": case "off": case "0":
			return false;
		default:
			return toBigDecimal(s, type).signum() != 0;
		}
	}

	public static byte toByte(String s, int type) throws SQLException {
		return (byte) toIntegral(s, type, "byte", Byte.MIN_VALUE, Byte.MAX_VALUE);
	}

	public static short toShort(String s, int type) throws SQLException {
		return (short) toIntegral(s, type, "short", Short.MIN_VALUE, Short.MAX_VALUE);
	}

	public static int toInt(String s, int type) throws SQLException {
		return (int) toIntegral(s, type, "int", Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	public static long toLong(String s, int type) throws SQLException {
		return toIntegral(s, type, "long", Long.MIN_VALUE, Long.MAX_VALUE);
	}

	/** An integer in [min, max]; a fraction is cut off ("3.7" gives 3). */
	private static long toIntegral(String s, int type, String target, long min, long max) throws SQLException {
		if (s == null) {
			return 0;
		}
		long n;
		try {
			n = Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			BigDecimal d = toBigDecimal(s, type).setScale(0, RoundingMode.DOWN);
			if (d.toBigInteger().bitLength() > 63) {
				throw badValue(s, target);
			}
			n = d.longValue();
		}
		if (n < min || n > max) {
			throw badValue(s, target);
		}
		return n;
	}

	public static float toFloat(String s, int type) throws SQLException {
		return s == null ? 0 : (float) toDouble(s, type);
	}

	public static double toDouble(String s, int type) throws SQLException {
		if (s == null) {
			return 0;
		}
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return toBigDecimal(s, type).doubleValue();
		}
	}

	/** The number; a boolean's text gives 1 or 0. */
	public static BigDecimal toBigDecimal(String s, int type) throws SQLException {
		if (s == null) {
			return null;
		}
		String v = s.trim();
		if (v.equalsIgnoreCase("t") || v.equalsIgnoreCase("true")) {
			return BigDecimal.ONE;
		}
		if (v.equalsIgnoreCase("f") || v.equalsIgnoreCase("false")) {
			return BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(v);
		} catch (NumberFormatException e) {
			throw badValue(s, "BigDecimal");
		}
	}

	/** The number rounded half up to scale digits; a negative scale leaves it as it is. */
	public static BigDecimal toBigDecimal(String s, int type, int scale) throws SQLException {
		BigDecimal d = toBigDecimal(s, type);
		return d == null || scale < 0 ? d : d.setScale(scale, RoundingMode.HALF_UP);
	}

	/**
	 * A binary value's text ("\x0102ff", or the escape form "a\\b\001") as its bytes; the value of any
	 * other type as its text's bytes.
	 */
	public static byte[] toBytes(BaseConnection conn, byte[] b, int type) throws SQLException {
		if (b == null) {
			return null;
		}
		if (type != Types.BINARY && type != Types.VARBINARY && type != Types.LONGVARBINARY) {
			return b.clone();
		}
		if (b.length >= 2 && b[0] == '\\' && b[1] == 'x') {
			byte[] out = new byte[(b.length - 2) / 2];
			for (int i = 0; i < out.length; i++) {
				int hi = Character.digit(b[2 + 2 * i], 16);
				int lo = Character.digit(b[3 + 2 * i], 16);
				if (hi < 0 || lo < 0) {
					throw badValue(new String(b, 0, Math.min(b.length, 64)), "byte[]");
				}
				out[i] = (byte) (hi << 4 | lo);
			}
			return out;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
		try {
			for (int i = 0; i < b.length; i++) {
				if (b[i] != '\\') {
					out.write(b[i]);
				} else if (i + 1 < b.length && b[i + 1] == '\\') {
					out.write('\\');
					i++;
				} else {
					out.write(Integer.parseInt(new String(b, i + 1, 3), 8));
					i += 3;
				}
			}
		} catch (RuntimeException e) {
			throw badValue(new String(b, 0, Math.min(b.length, 64)), "byte[]");
		}
		return out.toByteArray();
	}

	public static java.sql.Date toDate(String s, int type) throws SQLException {
		return toDate(s, type, null, null);
	}

	/** The date the server wrote, at midnight in cal's zone (else systemCal's, else the JVM's). */
	public static java.sql.Date toDate(String s, int type, Calendar cal, Calendar systemCal) throws SQLException {
		if (s == null) {
			return null;
		}
		com.fenvevo.sql.Timestamp t = toTimestamp(s, type, null, null);
		Calendar day = new GregorianCalendar(zone(cal, systemCal));
		day.clear();
		day.set(t.fetchYearString(), t.fetchMonthString() - 1, t.fetchDayString());
		return new com.fenvevo.sql.Date(day.getTimeInMillis());
	}

	public static com.fenvevo.sql.Time toTime(String s, int type, Calendar cal) throws SQLException {
		return toTime(s, type, cal, null);
	}

	/** The time the server wrote: at its own zone offset if it has one, else in cal's zone. */
	public static com.fenvevo.sql.Time toTime(String s, int type, Calendar cal, Calendar systemCal) throws SQLException {
		try {
			return s == null ? null : com.fenvevo.sql.Time.valueOfServer(s, zone(cal, systemCal));
		} catch (IllegalArgumentException e) {
			throw badValue(s, "Time");
		}
	}

	public static com.fenvevo.sql.Timestamp toTimestamp(String s, int type, Calendar cal) throws SQLException {
		return toTimestamp(s, type, cal, null);
	}

	/** The timestamp the server wrote: at its own zone offset if it has one, else in cal's zone. */
	public static com.fenvevo.sql.Timestamp toTimestamp(String s, int type, Calendar cal, Calendar systemCal) throws SQLException {
		try {
			return s == null ? null : com.fenvevo.sql.Timestamp.valueOfServer(s, zone(cal, systemCal));
		} catch (IllegalArgumentException e) {
			throw badValue(s, "Timestamp");
		}
	}

	private static TimeZone zone(Calendar cal, Calendar systemCal) {
		return cal != null ? cal.getTimeZone() : systemCal != null ? systemCal.getTimeZone() : TimeZone.getDefault();
	}
}
