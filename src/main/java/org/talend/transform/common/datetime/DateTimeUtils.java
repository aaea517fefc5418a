package org.talend.transform.common.datetime;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {

    /**
     * The date is required and the 'T' with time is optional: it accepts "2018-05-03" and
     * "2018-05-03T10:15:30+01:00".
     */
    private static final DateTimeFormatter DATE_MIMINUM_FORMATTER = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE).optionalStart().appendLiteral('T')
            .append(DateTimeFormatter.ISO_TIME).optionalEnd().toFormatter();

    /**
     * The date prefix is optional and the time is required: it accepts "10:15" and
     * "2018-05-03T10:15".
     */
    private static final DateTimeFormatter TIME_MINIMUM_FORMATTER = new DateTimeFormatterBuilder().optionalStart()
            .append(DateTimeFormatter.ISO_LOCAL_DATE).appendLiteral('T').optionalEnd()
            .append(DateTimeFormatter.ISO_TIME).toFormatter();

    /**
     * Returns the {@link LocalDate}.
     *
     * @param isoDate the {@link String} representing a date in ISO 8601 format.
     * @return the {@link LocalDate}.
     */
    public static LocalDate toLocalDate(String isoDate) {
        // Throws DateTimeParseException when the text is not a plain ISO local date.
        TemporalAccessor ta = DateTimeFormatter.ISO_LOCAL_DATE.parse(isoDate);
        return ta.query(TemporalQueries.localDate());
    }

    /**
     * Returns the {@link LocalTime} or {@link OffsetTime} depending on the given {@link String}.
     *
     * @param isoTime the {@link String} representing a time in ISO 8601 format.
     * @return the {@link LocalTime} or {@link OffsetTime} depending on the given {@link String}.
     */
    public static Temporal toTime(String isoTime) {
        TemporalAccessor ta = DateTimeFormatter.ISO_TIME.parse(isoTime);
        LocalTime localTime = ta.query(TemporalQueries.localTime());
        // A parsed offset decides the return type: "10:15+01:00" gives an OffsetTime and "10:15"
        // gives a LocalTime.
        ZoneOffset offset = ta.query(TemporalQueries.offset());
        if (offset == null) {
            return localTime;
        } else {
            return OffsetTime.of(localTime, offset);
        }
    }

    /**
     * Returns the {@link LocalDateTime} or {@link OffsetDateTime} depending on the given {@link String}.
     *
     * @param isoDatetime the {@link String} representing a date and time in ISO 8601 format.
     * @return the {@link LocalDateTime} or {@link OffsetDateTime} depending on the given {@link String}.
     */
    public static Temporal toDateTime(String isoDatetime) {
        // ISO_DATE_TIME also accepts a bracketed zone id, but only the offset is kept and the
        // region is dropped.
        TemporalAccessor ta = DateTimeFormatter.ISO_DATE_TIME.parse(isoDatetime);
        LocalDate localDate = ta.query(TemporalQueries.localDate());
        LocalTime localTime = ta.query(TemporalQueries.localTime());
        ZoneOffset offset = ta.query(TemporalQueries.offset());
        if (offset == null) {
            return LocalDateTime.of(localDate, localTime);
        } else {
            return OffsetDateTime.of(localDate, localTime, offset);
        }
    }

    /**
     * Formats a local date into a {@link String}.
     *
     * @param localDate the local date to format
     * @param dataFormat the pattern to use to format the local date (supported pattern is a pattern usable by
     * {@link DateTimeFormatter}).
     * @return the local date in a String using the specified pattern.
     */
    public static String fromLocalDate(LocalDate localDate, String dataFormat) {
        // A null pattern falls back to the default formatting of DateTimeFormats.
        if (dataFormat == null) {
            return DateTimeFormats.formatDate(localDate);
        } else {
            return DateTimeFormats.formatDate(dataFormat, localDate);
        }

    }

    /**
     * Formats a time into a {@link String}.
     *
     * @param timeTemporal the time to format (either an {@link LocalTime} or {@link OffsetTime}).
     * @param dataFormat the pattern to use to format the local time (supported pattern is a pattern usable by
     * {@link DateTimeFormatter}).
     * @return the time in a String using the specified pattern.
     */
    public static String fromTime(Temporal timeTemporal, String dataFormat) {
        if (dataFormat == null) {
            return DateTimeFormats.formatTime(timeTemporal);
        } else {
            return DateTimeFormats.formatTime(dataFormat, timeTemporal);
        }
    }

    /**
     * Formats a date and time into a {@link String}.
     *
     * @param dateTimeTemporal the date and time to format (either an {@link LocalDateTime} or {@link OffsetDateTime}).
     * @param dataFormat the pattern to use to format the date and time (supported pattern is a pattern usable by
     * {@link DateTimeFormatter}).
     * @return the date and time in a String using the specified pattern.
     */
    public static String fromDateTime(Temporal dateTimeTemporal, String dataFormat) {
        if (dataFormat == null) {
            return DateTimeFormats.formatDateTime(dateTimeTemporal);
        } else {
            return DateTimeFormats.formatDateTime(dataFormat, dateTimeTemporal);
        }
    }

    /**
     * Returns the date parsed from the given {@link String} and {@link String} pattern.
     *
     * @param dataFormat the {@link String} dataFormat to use.
     * @param dateStr the {@link String} to parse.
     * @return the {@link LocalDate} parsed from the given {@link String}.
     */
    public static LocalDate parseDate(String dataFormat, String dateStr) {
        // If the pattern does not match, the default parse is tried. A second
        // DateTimeParseException propagates to the caller.
        try {
            return DateTimeFormats.parseDate(dataFormat, dateStr);
        } catch (DateTimeParseException e) {
            return DateTimeFormats.parseDate(dateStr);
        }
    }

    /**
     * Returns the time parsed from the given {@link String} and {@link String} pattern.
     *
     * @param dataFormat the {@link String} dataFormat to use.
     * @param timeStr the {@link String} to parse.
     * @return the {@link LocalTime} or {@link OffsetTime} parsed from the given {@link String}.
     */
    public static Temporal parseTime(String dataFormat, String timeStr) {
        try {
            return DateTimeFormats.parseTime(dataFormat, timeStr);
        } catch (DateTimeParseException e) {
            return DateTimeFormats.parseTime(timeStr);
        }
    }

    /**
     * Returns the datetime parsed from the given {@link String} and {@link String} pattern.
     *
     * @param dataFormat a {@link String} dataFormat to use.
     * @param datetimeStr a {@link String} to parse.
     * @return the {@link LocalDateTime} or {@link OffsetDateTime} parsed from the given {@link String}.
     */
    public static Temporal parseDateTime(String dataFormat, String datetimeStr) {
        try {
            return DateTimeFormats.parseDateTime(dataFormat, datetimeStr);
        } catch (DateTimeParseException e) {
            return DateTimeFormats.parseDateTime(datetimeStr);
        }
    }

    /**
     * Returns a {@link String} - ISO 8601 representation - of given {@link Time} in the system default time zone.
     *
     * @param time the time (precision is milliseconds).
     * @return a {@link String}.
     */
    public static String fromTime(Time time) {
        // Only the time of day in the system zone is kept, and ISO_TIME prints no offset for a
        // LocalDateTime.
        LocalDateTime dt = Instant.ofEpochMilli(time.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime();
        return dt.format(DateTimeFormatter.ISO_TIME);
    }

    /**
     * Returns a {@link String} - ISO 8601 representation - of given {@link Date} in the system default time zone.
     *
     * @param date the date (precision is milliseconds).
     * @return a {@link String}.
     */
    public static String fromDate(Date date) {
        LocalDateTime dt = Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime();
        // The output carries no offset, so it reads as system-zone local time.
        return dt.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    /**
     * Returns a {@link String} - ISO 8601 representation - of given {@link Calendar}. The offset is written only if
     * the calendar time zone differs from the system default one.
     *
     * @param calendar the calendar (precision is milliseconds).
     * @return the ISO 8601 {@link String} representation.
     */
    public static String fromCalendar(Calendar calendar) {
        TimeZone timeZone = calendar.getTimeZone();
        ZonedDateTime zone = calendar.toInstant()
                .atZone(timeZone == null ? ZoneId.systemDefault() : timeZone.toZoneId());
        // Zones are compared by id, so two ids with identical rules still count as different and
        // get an offset.
        if (timeZone == null || timeZone.toZoneId().equals(ZoneId.systemDefault())) {
            return zone.toLocalDateTime().format(DateTimeFormatter.ISO_DATE_TIME);
        } else {
            return zone.toOffsetDateTime().format(DateTimeFormatter.ISO_DATE_TIME);
        }
    }

    /**
     * Returns {@link Time} parsed from the given {@link String}.
     *
     * @param iso8601 the {@link String} to parse.
     * @return a {@link Time}.
     */
    public static Time toSqlTime(String iso8601) {
        // Any parsed offset and date are dropped. Time.valueOf keeps whole seconds, so
        // "10:15:30.250" becomes 10:15:30.
        TemporalAccessor ta = TIME_MINIMUM_FORMATTER.parse(iso8601);
        LocalTime localTime = ta.query(TemporalQueries.localTime());
        return Time.valueOf(localTime);
    }

    /**
     * Returns {@link Calendar} parsed from the given {@link String}.
     *
     * @param iso8601 the {@link String} to parse.
     * @return a {@link Calendar}.
     */
    public static Calendar toCalendar(String iso8601) {
        // The instant comes from getInstant, which ignores the offset. The offset only chooses the
        // calendar's time zone. ISO_DATE_TIME needs a time, so a date-only string throws here.
        Instant instant = getInstant(iso8601);
        TemporalAccessor temporal = DateTimeFormatter.ISO_DATE_TIME.parse(iso8601);
        ZoneOffset offset = temporal.query(TemporalQueries.offset());

        Calendar calendar = null;
        if (offset == null) {
            calendar = Calendar.getInstance();
        } else {
            // An offset of "Z" maps to UTC, and "+02:00" to a fixed +02:00 zone.
            ZoneId zoneId = ZoneId.of(offset.getId());
            TimeZone timeZone = TimeZone.getTimeZone(zoneId);
            calendar = Calendar.getInstance(timeZone);
        }
        calendar.setTime(Date.from(instant));
        return calendar;
    }

    /**
     * Returns {@link Timestamp} parsed from the given {@link String}.
     *
     * @param iso8601 the {@link String} to parse.
     * @return a {@link Timestamp}.
     */
    public static Timestamp toTimestamp(String iso8601) {
        Instant instant = getInstant(iso8601);
        // toEpochMilli truncates, so any precision below milliseconds is lost.
        return new Timestamp(instant.toEpochMilli());
    }

    /**
     * Returns {@link Date} parsed from the given {@link String}.
     * <p>
     * The {@link String} is parsed in the system default time zone; a time offset (<em>Z</em> or <em>±00:00</em>)
     * is ignored.
     * </p>
     *
     * @param iso8601 the {@link String} to parse.
     * @return a {@link Date}.
     */
    public static Date toDate(String iso8601) {
        Instant instant = getInstant(iso8601);
        return Date.from(instant);
    }

    /**
     * A date without a time means midnight: "2018-05-03" gives 2018-05-03T00:00 in the system
     * zone. A local time that falls in a daylight-saving gap is moved later by the length of the
     * gap.
     */
    private static Instant getInstant(String iso8601) {
        // parse date
        TemporalAccessor ta = DATE_MIMINUM_FORMATTER.parse(iso8601);
        LocalDate localDate = ta.query(TemporalQueries.localDate());
        LocalTime localTime = ta.query(TemporalQueries.localTime());
        LocalDateTime ldt = LocalDateTime.of(localDate,
                localTime == null ? LocalTime.MIDNIGHT : localTime);
        // date is parsed in the default time zone, any time offset is ignored
        return ldt.atZone(ZoneId.systemDefault()).toInstant();
    }

}
