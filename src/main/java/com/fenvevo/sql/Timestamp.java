package com.fenvevo.sql;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A timestamp read from the server's text. Besides the instant it keeps the fields as the server wrote
 * them (wall clock, nanoseconds and zone offset), which the java.time getters read back.
 */
public class Timestamp extends java.sql.Timestamp {

	private static final long serialVersionUID = 1L;

	/** [date][ time][zone][ BC]: "2024-01-31 13:45:00.5+08", "2024-01-31", "13:45:00+05:30". */
	private static final Pattern SERVER_TEXT = Pattern.compile(
			"(?:(\\d{4,})-(\\d{1,2})-(\\d{1,2}))?[ T]?(?:(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d*))?)?)?"
					+ " ?(?:([+-])(\\d{1,2})(?::?(\\d{2}))?(?::?(\\d{2}))?)?( BC)?");

	private final String text;
	private final int[] parts;
	private final String zone;

	private Timestamp(long millis, String text, int[] parts, String zone) {
		super(millis);
		setNanos(parts[6]);
		this.text = text;
		this.parts = parts;
		this.zone = zone;
	}

	/** Parses the server's text; text without a zone offset is read in the JVM's time zone. */
	public static Timestamp valueOfServer(String text) {
		return valueOfServer(text, null);
	}

	/**
	 * Parses the server's text of a date, a time, a timestamp, with or without a zone offset; text
	 * without an offset is read in tz (the JVM's zone when null).
	 *
	 * @throws IllegalArgumentException when the text is none of these forms
	 */
	public static Timestamp valueOfServer(String text, TimeZone tz) {
		return parse(text, tz, false);
	}

	/** Parses as valueOfServer does; timeOnly puts the time on 1970-01-01, as java.sql.Time wants. */
	static Timestamp parse(String text, TimeZone tz, boolean timeOnly) {
		Matcher m = SERVER_TEXT.matcher(text.trim());
		if (!m.matches() || (m.group(1) == null && m.group(4) == null)) {
			throw new IllegalArgumentException(text);
		}
		// year (ISO: 1 BC is 0), month, day, hour, minute, second, nanos
		int[] p = { 1970, 1, 1, 0, 0, 0, 0 };
		for (int i = 0; i < 6; i++) {
			String g = m.group(i + 1);
			if (g != null && !(timeOnly && i < 3)) {
				p[i] = Integer.parseInt(g);
			}
		}
		if (m.group(7) != null) {
			p[6] = Integer.parseInt((m.group(7) + "000000000").substring(0, 9));
		}
		if (m.group(12) != null && !timeOnly) {
			p[0] = 1 - p[0];
		}
		String zone = "";
		if (m.group(8) != null) {
			int h = Integer.parseInt(m.group(9));
			int min = m.group(10) == null ? 0 : Integer.parseInt(m.group(10));
			int sec = m.group(11) == null ? 0 : Integer.parseInt(m.group(11));
			zone = String.format(sec == 0 ? "%s%02d:%02d" : "%s%02d:%02d:%02d", m.group(8), h, min, sec);
			int offset = (h * 3600 + min * 60 + sec) * ("-".equals(m.group(8)) ? -1000 : 1000);
			tz = new SimpleTimeZone(offset, zone);
		}
		// A lenient calendar reads year 0 as 1 BC, as java.sql.Timestamp.valueOf would.
		Calendar cal = new GregorianCalendar(tz == null ? TimeZone.getDefault() : tz);
		cal.clear();
		cal.set(p[0], p[1] - 1, p[2], p[3], p[4], p[5]);
		return new Timestamp(cal.getTimeInMillis() + p[6] / 1000000, text, p, zone);
	}

	public int fetchYearString() {
		return parts[0];
	}

	public int fetchMonthString() {
		return parts[1];
	}

	public int fetchDayString() {
		return parts[2];
	}

	public int fetchHourString() {
		return parts[3];
	}

	public int fetchMinuteString() {
		return parts[4];
	}

	public int fetchSecondString() {
		return parts[5];
	}

	public int fetchNanosString() {
		return parts[6];
	}

	/** The zone offset as the server wrote it, in a form ZoneOffset.of accepts ("+08:00"); "" when none. */
	public String fetchZoneString() {
		return zone;
	}

	/** The server's text. */
	public String stringValue() {
		return text;
	}
}
