package com.fenvevo.sql;

import java.util.TimeZone;

/**
 * A time read from the server's text: the instant on 1970-01-01, and the fields as the server wrote
 * them. getHours, getMinutes, getSeconds and toString give the server's wall clock, also for a time
 * with a zone offset read in a JVM of another zone.
 */
public class Time extends java.sql.Time {

	private static final long serialVersionUID = 1L;

	private final Timestamp parsed;

	private Time(Timestamp parsed) {
		super(parsed.getTime());
		this.parsed = parsed;
	}

	/**
	 * Parses the time of the server's text (a time, or a timestamp whose date is dropped); text without
	 * a zone offset is read in tz (the JVM's zone when null).
	 *
	 * @throws IllegalArgumentException when the text holds no time
	 */
	public static Time valueOfServer(String text, TimeZone tz) {
		return new Time(Timestamp.parse(text, tz, true));
	}

	public int getNanos() {
		return parsed.fetchNanosString();
	}

	/** The zone offset as the server wrote it ("+08:00"), "" when none. */
	public String getZoneString() {
		return parsed.fetchZoneString();
	}

	@Override
	@SuppressWarnings("deprecation")
	public int getHours() {
		return parsed.fetchHourString();
	}

	@Override
	@SuppressWarnings("deprecation")
	public int getMinutes() {
		return parsed.fetchMinuteString();
	}

	@Override
	@SuppressWarnings("deprecation")
	public int getSeconds() {
		return parsed.fetchSecondString();
	}

	@Override
	public String toString() {
		return String.format("%02d:%02d:%02d", getHours(), getMinutes(), getSeconds());
	}
}
