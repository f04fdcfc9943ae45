/*
 * Extends the driver's result set so that getObject can return java.time values. The typed
 * getObject picks a branch by the requested class and reads the column through the inherited
 * getDate, getTime or getTimestamp. It builds the value from the field accessors of the driver's
 * own Timestamp or Time classes, or else from a plain java.sql value. The zone comes from the
 * value when it carries one, and from the system default otherwise. Unserved classes and null
 * reads fall to the parent's getObject. The untyped getObject routes time-with-time-zone columns
 * through the typed path as OffsetTime.
 */
package com.fenvevo.jdbc;

import com.fenvevo.core.BaseStatement;
import com.fenvevo.core.Field;
import com.fenvevo.util.OSQLException;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

/**
 * 支持 java.time 类型取值的结果集
 */
public class Oscar42ResultSet extends OscarResultSet {

	/**
	 * 功能 : 构造方法 <br>
	 *
	 * 参数 : 详见父类的参数列表
	 *
	 *
	 */
	public Oscar42ResultSet(BaseStatement statement, Field[] fields, List tuples, String status, long updateCount, long insertOID, int fetchSize, int maxRows) throws SQLException {
        super(statement, fields, tuples, status, updateCount, insertOID, fetchSize, maxRows);
    }

	/**
	 * 功能 : 构造方法 <br>
	 *
	 * 参数 : 详见父类的参数列表
	 *
	 *
	 */
	public Oscar42ResultSet(BaseStatement statement, Field[] fields, List tuples, String status, long updateCount, long insertOID, int fetchSize, int maxRows, int dataKind) throws SQLException {
        super(statement, fields, tuples, status, updateCount, insertOID, fetchSize, maxRows, dataKind);
    }

	/**
	 * A null class is rejected with OSQLException code 319. The column's Field, found at the
	 * one-based index minus one, supplies the SQL type that decides whether a DATE or TIME read is
	 * tried before the timestamp read.
	 */
	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		checkClosed();
		checkIndex(columnIndex);
		checkNull();
		if (type == null) throw new OSQLException("OSCAR-00319", "88888", 319);
		Field f = fields[columnIndex - 1];
		int sqlType = f.getSQLType();
		if (type.equals(LocalDate.class)) {
			if (sqlType == Types.DATE) {
				Date date = getDate(columnIndex);
				if (date != null) {
					// java.sql.Date counts years from 1900 and months from zero, hence the added
					// 1900 and 1.
					return (T) LocalDate.of(date.getYear() + 1900, date.getMonth() + 1,
							date.getDate());
				}
			}
			// Reached for non-DATE columns, and for a DATE column whose getDate returned null.
			Timestamp timeStamp = getTimestamp(columnIndex);
			if (timeStamp != null) {
				if (timeStamp instanceof com.fenvevo.sql.Timestamp) {
					com.fenvevo.sql.Timestamp oscarTimeStamp = (com.fenvevo.sql.Timestamp) timeStamp;
					// The return value is discarded: stringValue() is called for its effect before
					// the fetch accessors are read, an order every driver-Timestamp branch below
					// keeps.
					oscarTimeStamp.stringValue();
					return (T) LocalDate.of(oscarTimeStamp.fetchYearString(), oscarTimeStamp.fetchMonthString(),
                            oscarTimeStamp.fetchDayString());
                }
                return (T) timeStamp.toLocalDateTime().toLocalDate();
            }
        } else if (type.equals(LocalDateTime.class)) {
            Timestamp timeStamp = getTimestamp(columnIndex);
            if (timeStamp != null) {
				if (timeStamp instanceof com.fenvevo.sql.Timestamp) {
					com.fenvevo.sql.Timestamp oscarTimeStamp = (com.fenvevo.sql.Timestamp) timeStamp;
					oscarTimeStamp.stringValue();
					return (T) LocalDateTime.of(oscarTimeStamp.fetchYearString(), oscarTimeStamp.fetchMonthString(),
                            oscarTimeStamp.fetchDayString(), oscarTimeStamp.fetchHourString(), oscarTimeStamp.fetchMinuteString(),
							oscarTimeStamp.fetchSecondString(), oscarTimeStamp.fetchNanosString());
				}
				return (T) timeStamp.toLocalDateTime();
			}
		} else if (type.equals(LocalTime.class)) {
            // Only TIME and time-with-time-zone columns try getTime; other columns go straight to
            // the timestamp read.
            if (sqlType == Types.TIME || sqlType == Field.TIME_WITH_TIMEZONE) {
				Time time = getTime(columnIndex);
				if (time != null) {
					if (time instanceof com.fenvevo.sql.Time) {
						// Built from hours, minutes and seconds only, so any fraction of a second
						// is dropped.
						return (T) LocalTime.of(time.getHours(), time.getMinutes(), time.getSeconds());
					} else {
						return (T) LocalTime.parse(time.toString());
					}
				}
			}
			Timestamp timeStamp = getTimestamp(columnIndex);
			if (timeStamp != null) {
				if (timeStamp instanceof com.fenvevo.sql.Timestamp) {
					com.fenvevo.sql.Timestamp oscarTimeStamp = (com.fenvevo.sql.Timestamp) timeStamp;
					oscarTimeStamp.stringValue();
					return (T) LocalTime.of(oscarTimeStamp.fetchHourString(), oscarTimeStamp.fetchMinuteString(),
                            oscarTimeStamp.fetchSecondString());
                }
                return (T) timeStamp.toLocalDateTime().toLocalTime();
            }
        } else if (type.equals(OffsetDateTime.class)) {
            Timestamp timeStamp = getTimestamp(columnIndex);
            if (timeStamp != null) {
				if (timeStamp instanceof com.fenvevo.sql.Timestamp) {
					com.fenvevo.sql.Timestamp oscarTimeStamp = (com.fenvevo.sql.Timestamp) timeStamp;
					oscarTimeStamp.stringValue();
					String offsetId = oscarTimeStamp.fetchZoneString();
					ZoneOffset zoneOffset = null;
					// With no zone text, the offset is the one the system default zone has at that
					// local date and time, so values on either side of a daylight-saving change
					// get different offsets.
					if (offsetId.isEmpty()) {
						zoneOffset = LocalDateTime.of(oscarTimeStamp.fetchYearString(), oscarTimeStamp.fetchMonthString(), oscarTimeStamp.fetchDayString(), oscarTimeStamp.fetchHourString(), oscarTimeStamp.fetchMinuteString(), oscarTimeStamp.fetchSecondString()).atZone(ZoneOffset.systemDefault()).getOffset();
					} else {
						zoneOffset = ZoneOffset.of(offsetId);
					}
					return (T) OffsetDateTime.of(oscarTimeStamp.fetchYearString(), oscarTimeStamp.fetchMonthString(),
                            oscarTimeStamp.fetchDayString(), oscarTimeStamp.fetchHourString(), oscarTimeStamp.fetchMinuteString(),
							oscarTimeStamp.fetchSecondString(), oscarTimeStamp.fetchNanosString(), zoneOffset);
				}
				// getTimezoneOffset() is in minutes, measured from local time to UTC
				ZoneOffset zoneOffset = ZoneOffset.ofTotalSeconds(-timeStamp.getTimezoneOffset() * 60);
				// Local fields are copied after the 1900 and zero-based month adjustments, then
				// paired with the offset above.
				return (T) OffsetDateTime.of(timeStamp.getYear() + 1900, timeStamp.getMonth() + 1, timeStamp.getDate(),
						timeStamp.getHours(), timeStamp.getMinutes(), timeStamp.getSeconds(), timeStamp.getNanos(),
						zoneOffset);
			}
		} else if (type.equals(OffsetTime.class)) {
			if (sqlType == Field.TIME_WITH_TIMEZONE) {
				Time time = getTime(columnIndex);
				if (time != null) {
					if (time instanceof com.fenvevo.sql.Time) {
						com.fenvevo.sql.Time oscarTime = (com.fenvevo.sql.Time) time;
						String offsetId = oscarTime.getZoneString();
						ZoneOffset zoneOffset = null;
						if (offsetId.isEmpty()) {
							// A time has no date, so with no zone text the offset is taken from
							// the current instant in the default zone.
							zoneOffset = LocalDateTime.now(ZoneOffset.systemDefault()).atZone(ZoneOffset.systemDefault()).getOffset();
						} else {
							zoneOffset = ZoneOffset.of(offsetId);
						}
						return (T) OffsetTime.of(time.getHours(), time.getMinutes(), time.getSeconds(),
								oscarTime.getNanos(), zoneOffset);
					} else {
						// A non-driver Time carries no zone and is paired with the current system
						// offset.
						return (T) OffsetTime.of(LocalTime.parse(time.toString()),
								LocalDateTime.now(ZoneOffset.systemDefault()).atZone(ZoneOffset.systemDefault()).getOffset());
					}
				}
			}
			Timestamp timeStamp = getTimestamp(columnIndex);
			if (timeStamp != null) {
				if (timeStamp instanceof com.fenvevo.sql.Timestamp) {
					com.fenvevo.sql.Timestamp oscarTimeStamp = (com.fenvevo.sql.Timestamp) timeStamp;
					oscarTimeStamp.stringValue();
					String offsetId = oscarTimeStamp.fetchZoneString();
					ZoneOffset zoneOffset = null;
					if (offsetId.isEmpty()) {
						zoneOffset = LocalDateTime.now(ZoneOffset.systemDefault()).atZone(ZoneOffset.systemDefault()).getOffset();
					} else {
						zoneOffset = ZoneOffset.of(offsetId);
					}
					// The timestamp's date is dropped; only the time of day, nanoseconds and
					// offset are kept.
					return (T) OffsetTime.of(oscarTimeStamp.fetchHourString(), oscarTimeStamp.fetchMinuteString(),
                            oscarTimeStamp.fetchSecondString(), oscarTimeStamp.fetchNanosString(), zoneOffset);
                }
                return (T) OffsetTime.of(timeStamp.toLocalDateTime().toLocalTime(),
                        LocalDateTime.now(ZoneOffset.systemDefault()).atZone(ZoneOffset.systemDefault()).getOffset());
            }
        } else if (type.equals(ZonedDateTime.class)) {
            Timestamp timeStamp = getTimestamp(columnIndex);
            if (timeStamp != null) {
				if (timeStamp instanceof com.fenvevo.sql.Timestamp) {
					com.fenvevo.sql.Timestamp oscarTimeStamp = (com.fenvevo.sql.Timestamp) timeStamp;
					oscarTimeStamp.stringValue();
					ZoneId zoneId = null;
					if (oscarTimeStamp.fetchZoneString().isEmpty()) {
						zoneId = TimeZone.getDefault().toZoneId();
					} else {
						// ZoneId.of accepts region IDs as well as fixed offsets, unlike the
						// ZoneOffset.of used in the offset branches.
						zoneId = ZoneId.of(oscarTimeStamp.fetchZoneString());
					}
					return (T) ZonedDateTime.of(oscarTimeStamp.fetchYearString(), oscarTimeStamp.fetchMonthString(),
                            oscarTimeStamp.fetchDayString(), oscarTimeStamp.fetchHourString(), oscarTimeStamp.fetchMinuteString(),
							oscarTimeStamp.fetchSecondString(), oscarTimeStamp.fetchNanosString(), zoneId);
				}
				// ofInstant keeps the instant and recomputes the local fields in the default zone.
				return (T) ZonedDateTime.ofInstant(timeStamp.toInstant(),
						(TimeZone.getDefault().toZoneId()));
			}
		}
		// Reached for any other class, and whenever the branch's final timestamp read returned
		// null.
		return super.getObject(columnIndex, type);
	}

	/**
	 * A null cell returns null before the type check. Time-with-time-zone columns come back as
	 * OffsetTime instead of the parent's mapping.
	 */
	@Override
	public Object getObject(int columnIndex) throws SQLException {
    	checkClosed();
    	checkIndex(columnIndex);
    	checkNull();
    	if (this_row[columnIndex -1] == null) return null;
    	Field f = fields[columnIndex - 1];
    	if (f.getSQLType() == Field.TIME_WITH_TIMEZONE) {
    		return getObject(columnIndex, OffsetTime.class);
		} else {
			return super.getObject(columnIndex);
		}
	}
}
