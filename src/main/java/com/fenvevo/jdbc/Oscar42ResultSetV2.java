/*
 * Maps temporal columns of a result set onto java.time values and defers every other column and
 * requested type to the parent result set. Both getObject overloads first run the parent's closed,
 * index and current-row checks. The typed overload picks a branch by the requested class, reads
 * the column as the vendor Timestamp or Time when it can, and builds the value from that object's
 * year, month, day, hour, minute, second, nanosecond and zone parts. The untyped overload sends
 * the two time-zone-aware SQL types through the typed one.
 */
package com.fenvevo.jdbc;

import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.BaseStatement;
import com.fenvevo.core.Encoding;
import com.fenvevo.core.Field;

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
 * Changes only object retrieval; row storage, cursor movement and the other getters come from the
 * parent class.
 */
public class Oscar42ResultSetV2 extends OscarResultSetV2 {

    /**
     * Hands every argument, including row data and cursor settings, unchanged to the parent
     * constructor.
     */
    public Oscar42ResultSetV2(BaseStatement statement, BaseConnection connection, boolean netDataByStr, boolean numericKeepPrecision, int rsType, int rsConcurrency, boolean rsUpdatable, int fetchDirection, Encoding encoding, String cursorName, Field[] fields, List<byte[][]> tuples, String status, long updateCount, long insertOID, int fetchSize, int maxRows) {
        super(statement, connection, netDataByStr, numericKeepPrecision, rsType, rsConcurrency, rsUpdatable, fetchDirection, encoding, cursorName, fields, tuples, status, updateCount, insertOID, fetchSize, maxRows);
    }

    /**
     * Shorter form that the parent fills out from the statement; any SQLException from the parent
     * constructor propagates.
     */
    public Oscar42ResultSetV2(BaseStatement statement, Field[] fields, List<byte[][]> tuples, String status, long updateCount, long insertOID, int fetchSize, int maxRows) throws SQLException {
        super(statement, fields, tuples, status, updateCount, insertOID, fetchSize, maxRows);
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        checkClosed();
        checkIndex(columnIndex);
        checkNull();
        // A null target class is rejected only after the closed, index and row checks have passed.
        if (type == null) {
            throw new SQLException("OSCAR-00319", "88888", 319);
        }
        Field field = fields[columnIndex - 1];
        int sqlType = field.getSQLType();
        if (type.equals(LocalDate.class)) {
            // DATE columns go through getDate first; a null date falls through to the timestamp
            // path below.
            if (sqlType == Types.DATE) {
                Date date = getDate(columnIndex);
                if (date != null) {
                    // java.sql.Date keeps the year minus 1900 and a zero-based month, so a getYear
                    // of 124 and a getMonth of 0 give January 2024.
                    return (T) LocalDate.of((date.getYear() + 1900), (date.getMonth() + 1), date.getDate());
                }
            }
            Timestamp timeStamp = getOscarTimestamp(columnIndex);
            if (timeStamp != null) {
                if (timeStamp instanceof com.fenvevo.sql.Timestamp) {
                    com.fenvevo.sql.Timestamp oscarTimeStamp = (com.fenvevo.sql.Timestamp) timeStamp;
                    // Its return value is discarded; the fetch accessors are read only after this
                    // call on the same object.
                    oscarTimeStamp.stringValue();
                    return (T) LocalDate.of(oscarTimeStamp.fetchYearString(), oscarTimeStamp.fetchMonthString(), oscarTimeStamp.fetchDayString());
                }
                // A timestamp that is not the vendor class is read in the JVM default zone through
                // toLocalDateTime.
                return (T) timeStamp.toLocalDateTime().toLocalDate();
            }
        } else if (type.equals(LocalDateTime.class)) {
            Timestamp timeStamp = getOscarTimestamp(columnIndex);
            if (timeStamp != null) {
                if (timeStamp instanceof com.fenvevo.sql.Timestamp) {
                    com.fenvevo.sql.Timestamp oscarTimeStamp = (com.fenvevo.sql.Timestamp) timeStamp;
                    oscarTimeStamp.stringValue();
                    return (T) LocalDateTime.of(oscarTimeStamp.fetchYearString(), oscarTimeStamp.fetchMonthString(), oscarTimeStamp.fetchDayString(), oscarTimeStamp.fetchHourString(), oscarTimeStamp.fetchMinuteString(), oscarTimeStamp.fetchSecondString(), oscarTimeStamp.fetchNanosString());
                }
                return (T) timeStamp.toLocalDateTime();
            }
        } else if (type.equals(LocalTime.class)) {
            if (sqlType == Types.TIME) {
                Time time = getTime(columnIndex);
                if (time != null) {
                    if (time instanceof com.fenvevo.sql.Time) {
                        // Only hours, minutes and seconds are copied, so any fraction of a second
                        // is dropped.
                        return (T) LocalTime.of(time.getHours(), time.getMinutes(), time.getSeconds());

                    }
                    // Relies on Time.toString giving hh:mm:ss, which LocalTime.parse accepts.
                    return (T) LocalTime.parse(time.toString());
                }
            }
            Timestamp timeStamp = getOscarTimestamp(columnIndex);
            if (timeStamp != null) {
                if (timeStamp instanceof com.fenvevo.sql.Timestamp) {
                    com.fenvevo.sql.Timestamp oscarTimeStamp = (com.fenvevo.sql.Timestamp) timeStamp;
                    oscarTimeStamp.stringValue();
                    return (T) LocalTime.of(oscarTimeStamp.fetchHourString(), oscarTimeStamp.fetchMinuteString(), oscarTimeStamp.fetchSecondString());
                }
                return (T) timeStamp.toLocalDateTime().toLocalTime();
            }
        } else if (type.equals(OffsetDateTime.class)) {
            Timestamp timeStamp = getOscarTimestamp(columnIndex);
            if (timeStamp != null) {
                if (timeStamp instanceof com.fenvevo.sql.Timestamp) {
                    com.fenvevo.sql.Timestamp oscarTimeStamp = (com.fenvevo.sql.Timestamp) timeStamp;
                    oscarTimeStamp.stringValue();
                    String offsetId = oscarTimeStamp.fetchZoneString();
                    ZoneOffset zoneOffset = null;
                    // With no zone in the value, the default zone's offset is taken at the value's
                    // own date and time, so daylight saving rules apply to that date rather than
                    // to today.
                    if (offsetId.isEmpty()) {
                        zoneOffset = LocalDateTime.of(oscarTimeStamp.fetchYearString(), oscarTimeStamp.fetchMonthString(), oscarTimeStamp.fetchDayString(), oscarTimeStamp.fetchHourString(), oscarTimeStamp.fetchMinuteString(), oscarTimeStamp.fetchSecondString()).atZone(ZoneOffset.systemDefault()).getOffset();
                    } else {
                        zoneOffset = ZoneOffset.of(offsetId);
                    }
                    // Nanoseconds come from getNanos here, while the other branches use
                    // fetchNanosString.
                    return (T) OffsetDateTime.of(oscarTimeStamp.fetchYearString(), oscarTimeStamp.fetchMonthString(), oscarTimeStamp.fetchDayString(), oscarTimeStamp.fetchHourString(), oscarTimeStamp.fetchMinuteString(), oscarTimeStamp.fetchSecondString(), oscarTimeStamp.getNanos(), zoneOffset);
                }
                // getTimezoneOffset() is in minutes, positive west of UTC
                ZoneOffset zoneOffset = ZoneOffset.ofTotalSeconds(-timeStamp.getTimezoneOffset() * 60);
                // With getTimezoneOffset at -480, the offset is -(-480)*60 = 28800 seconds, which
                // is +08:00; the date fields are shifted by 1900 and 1 as for DATE.
                return (T) OffsetDateTime.of(timeStamp.getYear() + 1900, timeStamp.getMonth() + 1, timeStamp.getDate(), timeStamp.getHours(), timeStamp.getMinutes(), timeStamp.getSeconds(), timeStamp.getNanos(), zoneOffset);

            }
        } else if (type.equals(OffsetTime.class)) {
            // TIME and time-with-zone columns are tried as a Time first; other types, or a null
            // result, fall through to the timestamp path.
            if (sqlType == Types.TIME || sqlType == Field.TIME_WITH_TIMEZONE) {
                Time time = getOscarTime(columnIndex);
                if (time != null) {
                    if (time instanceof com.fenvevo.sql.Time) {
                        com.fenvevo.sql.Time oscarTime = (com.fenvevo.sql.Time) time;
                        String offsetId = oscarTime.getZoneString();
                        ZoneOffset zoneOffset = null;
                        if (offsetId.isEmpty()) {
                            // A time has no date, so the default zone's offset is taken at the
                            // current moment and can change across a daylight saving switch.
                            zoneOffset = LocalDateTime.now(ZoneOffset.systemDefault()).atZone(ZoneOffset.systemDefault()).getOffset();
                        } else {
                            zoneOffset = ZoneOffset.of(offsetId);
                        }
                        return (T) OffsetTime.of(time.getHours(), time.getMinutes(), time.getSeconds(), oscarTime.getNanos(), zoneOffset);
                    }
                    // A Time that is not the vendor class carries no zone, so it always gets the
                    // current default offset.
                    return (T) OffsetTime.of(LocalTime.parse(time.toString()), LocalDateTime.now(ZoneOffset.systemDefault()).atZone(ZoneOffset.systemDefault()).getOffset());
                }
            }
            Timestamp timeStamp = getOscarTimestamp(columnIndex);
            if (timeStamp != null) {
                if (timeStamp instanceof com.fenvevo.sql.Timestamp) {
                    com.fenvevo.sql.Timestamp oscarTimeStamp = (com.fenvevo.sql.Timestamp) timeStamp;
                    oscarTimeStamp.stringValue();
                    String offsetId = oscarTimeStamp.fetchZoneString();
                    ZoneOffset zoneOffset = null;
                    if (offsetId.isEmpty()) {
                        // As for times, the offset is taken at the current moment and not at the
                        // timestamp's date.
                        zoneOffset = LocalDateTime.now(ZoneOffset.systemDefault()).atZone(ZoneOffset.systemDefault()).getOffset();
                    } else {
                        zoneOffset = ZoneOffset.of(offsetId);
                    }
                    return (T) OffsetTime.of(oscarTimeStamp.fetchHourString(), oscarTimeStamp.fetchMinuteString(), oscarTimeStamp.fetchSecondString(), oscarTimeStamp.fetchNanosString(), zoneOffset);
                }
                // Timestamps that are not the vendor class get the current default offset applied
                // to their local time of day.
                return (T) OffsetTime.of(timeStamp.toLocalDateTime().toLocalTime(), LocalDateTime.now(ZoneOffset.systemDefault()).atZone(ZoneOffset.systemDefault()).getOffset());

            }
        } else if (type.equals(ZonedDateTime.class)) {
            Timestamp timeStamp = getOscarTimestamp(columnIndex);
            if (timeStamp != null) {
                if (timeStamp instanceof com.fenvevo.sql.Timestamp) {
                    com.fenvevo.sql.Timestamp oscarTimeStamp = (com.fenvevo.sql.Timestamp) timeStamp;
                    oscarTimeStamp.stringValue();
                    ZoneId zoneId = null;
                    if (oscarTimeStamp.fetchZoneString().isEmpty()) {
                        zoneId = TimeZone.getDefault().toZoneId();
                    } else {
                        // ZoneId.of accepts both fixed offsets and region IDs, so the stored zone
                        // string may be either.
                        zoneId = ZoneId.of(oscarTimeStamp.fetchZoneString());
                    }
                    return (T) ZonedDateTime.of(oscarTimeStamp.fetchYearString(), oscarTimeStamp.fetchMonthString(), oscarTimeStamp.fetchDayString(), oscarTimeStamp.fetchHourString(), oscarTimeStamp.fetchMinuteString(), oscarTimeStamp.fetchSecondString(), oscarTimeStamp.fetchNanosString(), zoneId);
                }
                // Keeps the instant and views it in the JVM default zone.
                return (T) ZonedDateTime.ofInstant(timeStamp.toInstant(), TimeZone.getDefault().toZoneId());
            }
        }

        // Reached for any other requested class and whenever the branch above found a null value,
        // so null handling for these cases is left to the parent.
        return super.getObject(columnIndex, type);
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        checkClosed();
        checkIndex(columnIndex);
        checkNull();
        // A null raw column value returns null before the SQL type is checked, so the typed
        // overload is never reached for SQL NULL.
        if (this_row[columnIndex - 1] == null) {
            return null;
        }
        Field field = fields[columnIndex - 1];
        switch (field.getSQLType()) {
            // Zoned times return OffsetTime and zoned timestamps return OffsetDateTime; all other
            // SQL types keep the parent's mapping.
            case Field.TIME_WITH_TIMEZONE:
                return getObject(columnIndex, OffsetTime.class);
            case Field.TIMESTAMP_WITH_TIMEZONE:
                return getObject(columnIndex, OffsetDateTime.class);
            default:
                return super.getObject(columnIndex);
        }
    }

}
