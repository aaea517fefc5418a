/*
 * Converts EDI date, date-time and time text into ISO-8601 strings and back, choosing a UTC-zoned
 * DateTimeFormatter constant from the element's format enum. The public asISO and fromISO entry
 * points return null for null input and otherwise hand off to private switch methods; each switch
 * throws IllegalArgumentException for any enum value it does not list. Time text is first padded
 * or cut to the width of its pattern, then parsed. The asLocalDateTime overloads widen a partial
 * value to a full LocalDateTime, taking any missing year, month or day from the shared CLOCK.
 */
package org.talend.transform.io.edi;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.MonthDay;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.WeekFields;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.talend.transform.io.edi.model.EdiDateElement;
import org.talend.transform.io.edi.model.EdiDateTimeElement;
import org.talend.transform.io.edi.model.EdiTimeElement;

/**
 * Converts between EDI date/time representations and ISO strings.
 * The clock can be fixed through the {@link #EDI_FIXED_CLOCK} system property.
 */
public class EdiDateConverter {
    /**
     * The property value is passed to Instant.parse, so it must be an ISO instant such as
     * 2021-03-05T00:00:00Z; any other value makes class initialisation fail.
     */
    public static final String EDI_FIXED_CLOCK = "org.talend.transform.edi.fixed.clock";

    /**
     * Every method that fills in "now" reads this field at call time, and it is public and not
     * final, so assigning a new clock changes the result of all later such calls.
     */
    public static Clock CLOCK;

    static {
        final String fixedClock = System.getProperty(EDI_FIXED_CLOCK);
        // A fixed clock returns the same instant on every call. The UTC offset means the current
        // year, month and day are always taken in UTC.
        CLOCK = fixedClock == null ? Clock.systemUTC() : Clock.fixed(Instant.parse(fixedClock), ZoneOffset.UTC);
    }

    /**
     * Group 1 is the first run of characters that are not hyphens, and group 2 is an optional
     * second run after a single hyphen. With matches(), "20210101-20210131" yields both dates, and
     * "2021" leaves group 2 null.
     */
    public static final Pattern DATE_OR_RANGE_PATTERN = Pattern.compile("([^-]+)(?:-([^-]+))?");

    public static final DateTimeFormatter ISO_LOCAL_DATE_TIME = DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter ISO_LOCAL_DATE = DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter ISO_LOCAL_TIME = DateTimeFormatter.ISO_LOCAL_TIME.withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter CCYYMMDD_FORMATTER = DateTimeFormatter.BASIC_ISO_DATE.withZone(ZoneOffset.UTC);

    /**
     * The two-digit week-based year is read with base 2000, so 00 to 99 map to 2000 to 2099. It is
     * followed by a two-digit ISO week and a one-digit ISO day. For example, "19015" gives Friday
     * of week 1 of 2019, which is 2019-01-04.
     */
    public static final DateTimeFormatter YYWWD_FORMATTER = new DateTimeFormatterBuilder()
            .appendValueReduced(WeekFields.ISO.weekBasedYear(), 2, 2, 2000)
            .appendValue(WeekFields.ISO.weekOfWeekBasedYear(), 2)
            .appendValue(WeekFields.ISO.dayOfWeek())
            .toFormatter()
            .withZone(ZoneOffset.UTC);

    /**
     * There is no day digit, so parsing sets the day to Monday. "1901" parses to the Monday of ISO
     * week 1 of 2019, which is 2018-12-31.
     */
    public static final DateTimeFormatter YYWW_FORMATTER = new DateTimeFormatterBuilder()
            .appendValueReduced(WeekFields.ISO.weekBasedYear(), 2, 2, 2000)
            .appendValue(WeekFields.ISO.weekOfWeekBasedYear(), 2)
            .parseDefaulting(ChronoField.DAY_OF_WEEK, 1)
            .toFormatter()
            .withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YYYYWW_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(WeekFields.ISO.weekBasedYear(), 4)
            .appendValue(WeekFields.ISO.weekOfWeekBasedYear(), 2)
            .parseDefaulting(ChronoField.DAY_OF_WEEK, 1)
            .toFormatter()
            .withZone(ZoneOffset.UTC);

    /**
     * Only the week number and a Monday default are supplied; this formatter provides no
     * week-based year.
     */
    public static final DateTimeFormatter WW_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(WeekFields.ISO.weekOfWeekBasedYear(), 2)
            .parseDefaulting(ChronoField.DAY_OF_WEEK, 1)
            .toFormatter()
            .withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter DDMMYY_FORMATTER = DateTimeFormatter.ofPattern("ddMMyy").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter MMYYYY_FORMATTER = DateTimeFormatter.ofPattern("MMyyyy").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YYYYMM_FORMATTER = DateTimeFormatter.ofPattern("yyyyMM").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YYYY_FORMATTER = DateTimeFormatter.ofPattern("yyyy").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter MM_FORMATTER = DateTimeFormatter.ofPattern("MM").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter MMDDYYYY_FORMATTER = DateTimeFormatter.ofPattern("MMddyyyy").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter DD_FORMATTER = DateTimeFormatter.ofPattern("dd").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YYYYMMDDHHMM_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmm")
            .withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YYMMDDHHMM_FORMATTER = DateTimeFormatter.ofPattern("yyMMddHHmm")
            .withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YYYYMMDDHHMMSS_FORMATTER =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YYMMDDHHMMSS_FORMATTER =
            DateTimeFormatter.ofPattern("yyMMddHHmmss").withZone(ZoneOffset.UTC);

    /**
     * "u" is the proleptic year and DDD is a fixed three-digit day of the year, so "2021032" is
     * day 32 of 2021, which is 2021-02-01.
     */
    public static final DateTimeFormatter YDDD_FORMATTER = DateTimeFormatter.ofPattern("uDDD").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter MMDD_FORMATTER = DateTimeFormatter.ofPattern("MMdd").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter DDD_FORMATTER = DateTimeFormatter.ofPattern("DDD").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter MMYY_FORMATTER = DateTimeFormatter.ofPattern("MMyy").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter DDMMYYHHMM_FORMATTER = DateTimeFormatter.ofPattern("ddMMyyHHmm")
            .withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter MMDDYY_FORMATTER = DateTimeFormatter.ofPattern("MMddyy").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YYDDD_FORMATTER = DateTimeFormatter.ofPattern("yyDDD").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YY_FORMATTER = DateTimeFormatter.ofPattern("yy").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YYMM_FORMATTER = DateTimeFormatter.ofPattern("yyMM").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YYYYLLL_FORMATTER = DateTimeFormatter.ofPattern("yyyyLLL").withZone(ZoneOffset.UTC);

    /**
     * The pattern "yy" parses with base 2000, so "991231" becomes 2099-12-31, not 1999-12-31.
     */
    public static final DateTimeFormatter YYMMDD_FORMATTER = DateTimeFormatter.ofPattern("yyMMdd").withZone(ZoneOffset.UTC);

    /**
     * SS is the fraction of a second at two digits, that is, hundredths. "14301250" parses to
     * 14:30:12.50, and formatting keeps only hundredths of the nanosecond value.
     */
    public static final DateTimeFormatter HHMMSSDD_FORMATTER =
            DateTimeFormatter.ofPattern("HHmmssSS").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter HHMMSS_FORMATTER =
            DateTimeFormatter.ofPattern("HHmmss").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter HHMM_FORMATTER = DateTimeFormatter.ofPattern("HHmm").withZone(ZoneOffset.UTC);


    /**
     * Keys are upper-case three-letter English month abbreviations mapped to two-digit month
     * numbers. The map is a mutable HashMap and lookups are case-sensitive, so get("Jan") returns
     * null.
     */
    public static final Map<String, String> MONTH_TO_NUM = new HashMap<>();
    static {
        MONTH_TO_NUM.put("JAN", "01");
        MONTH_TO_NUM.put("FEB", "02");
        MONTH_TO_NUM.put("MAR", "03");
        MONTH_TO_NUM.put("APR", "04");
        MONTH_TO_NUM.put("MAY", "05");
        MONTH_TO_NUM.put("JUN", "06");
        MONTH_TO_NUM.put("JUL", "07");
        MONTH_TO_NUM.put("AUG", "08");
        MONTH_TO_NUM.put("SEP", "09");
        MONTH_TO_NUM.put("OCT", "10");
        MONTH_TO_NUM.put("NOV", "11");
        MONTH_TO_NUM.put("DEC", "12");
    }

    /**
     * Parses with the pattern chosen by asLocalDate, then prints ISO_LOCAL_DATE. "210305" with
     * YYMMDD becomes "2021-03-05". Text that does not match the pattern throws
     * DateTimeParseException.
     */
    public static String asISODateString(final String cobolDate, final EdiDateElement.DateFormat dateFormat) {
        if (cobolDate == null) {
            return null;
        }
        return asString(asLocalDate(cobolDate, dateFormat));
    }

    /**
     * The reverse of asISODateString: LocalDate 2021-03-05 with CCYYMMDD becomes "20210305".
     */
    public static String fromISODate(final LocalDate date, final EdiDateElement.DateFormat dateFormat) {
        if (date == null) {
            return null;
        }
        return fromLocalDate(date, dateFormat);
    }

    /**
     * "202103051430" with CCYYMMDDHHMM becomes "2021-03-05T14:30:00", because ISO_LOCAL_DATE_TIME
     * always prints seconds for a LocalDateTime.
     */
    public static String asISODateTimeString(final String cobolDate, final EdiDateTimeElement.DateTimeFormat dateTimeFormat) {
        if (cobolDate == null) {
            return null;
        }
        return asString(asLocalDateTime(cobolDate, dateTimeFormat));
    }

    /**
     * Input that is shorter or longer than the pattern does not fail outright, because asLocalTime
     * first adjusts it to the pattern's width.
     */
    public static String asISOTimeString(final String cobolTime, final EdiTimeElement.TimeFormat timeFormat) {
        if (cobolTime == null) {
            return null;
        }
        return asString(asLocalTime(cobolTime, timeFormat));
    }

    /**
     * Formatting drops any field the chosen pattern lacks: 14:30:12 with HHMM becomes "1430".
     */
    public static String fromISOTime(final LocalTime time, final EdiTimeElement.TimeFormat timeFormat) {
        if (time == null) {
            return null;
        }
        return fromLocalTime(time, timeFormat);
    }

    public static LocalDateTime asLocalDateTime(final LocalDate date) {
        return date.atStartOfDay();
    }

    public static LocalDateTime asLocalDateTime(final Year year) {
        // Widens a year to midnight on 1 January of that year.
        return year.atDay(1).atStartOfDay();
    }

    public static LocalDateTime asLocalDateTime(final YearMonth yearMonth) {
        return yearMonth.atDay(1).atStartOfDay();
    }

    public static LocalDateTime asLocalDateTime(final MonthDay monthDay) {
        // The year comes from CLOCK. Year.atMonthDay turns 29 February into 28 February when the
        // current year is not a leap year.
        return Year.now(CLOCK).atMonthDay(monthDay).atStartOfDay();
    }

    public static LocalDateTime asLocalDateTime(final Month month) {
        // Gives midnight on the first day of the given month in the current year according to
        // CLOCK.
        return Year.now(CLOCK).atMonth(month).atDay(1).atStartOfDay();
    }

    public static LocalDateTime asLocalDateTime(final int day) {
        // The day is taken within the current month according to CLOCK. A day the month lacks,
        // such as 31 in April, throws DateTimeException.
        return YearMonth.now(CLOCK).atDay(day).atStartOfDay();
    }

    public static LocalDateTime asLocalDateTime(final LocalTime asLocalTime) {
        // Combines the given time with today's date in UTC, as read from CLOCK.
        return LocalDateTime.of(LocalDate.now(CLOCK), asLocalTime);
    }

    public static String asString(final LocalDateTime dt) {
        return dt.format(ISO_LOCAL_DATE_TIME);
    }

    private static String asString(final LocalDate d) {
        return d.format(ISO_LOCAL_DATE);
    }

    public static String asString(final LocalTime t) {
        return t.format(ISO_LOCAL_TIME);
    }

    /**
     * Supports only CCYYMMDD and YYMMDD. Because this is a switch on an enum, a null format throws
     * NullPointerException before any case is reached.
     */
    private static LocalDate asLocalDate(final String s, final EdiDateElement.DateFormat dateFormat) {
        switch (dateFormat) {
        case CCYYMMDD:
            return LocalDate.parse(s, CCYYMMDD_FORMATTER);
        case YYMMDD:
            return LocalDate.parse(s, YYMMDD_FORMATTER);
        default:
            throw new IllegalArgumentException("Unsupported date format: " + dateFormat);
        }
    }

    private static String fromLocalDate(final LocalDate date, EdiDateElement.DateFormat dateFormat) {
        switch (dateFormat) {
            case CCYYMMDD:
                return date.format(CCYYMMDD_FORMATTER);
            case YYMMDD:
                return date.format(YYMMDD_FORMATTER);
            default:
                throw new IllegalArgumentException("Unsupported date format: " + dateFormat);
        }
    }

    /**
     * Only four-digit-year forms are handled here, with or without seconds. Every other
     * DateTimeFormat value is rejected.
     */
    private static LocalDateTime asLocalDateTime(final String s, final EdiDateTimeElement.DateTimeFormat dateFormat) {
        switch (dateFormat) {
        case CCYYMMDDHHMM:
            return LocalDateTime.parse(s, YYYYMMDDHHMM_FORMATTER);
        case CCYYMMDDHHMMSS:
            return LocalDateTime.parse(s, YYYYMMDDHHMMSS_FORMATTER);
        default:
            throw new IllegalArgumentException("Unsupported datetime format: " + dateFormat);
        }
    }

    /**
     * The text is normalised to the pattern's width before parsing. "1430" with HHMMSS becomes
     * "143000", which is 14:30:00, and "14301250" with HHMMSS is cut to "143012".
     */
    private static LocalTime asLocalTime(final String s, final EdiTimeElement.TimeFormat timeFormat) {
        switch (timeFormat) {
            case HHMMSSDD:
                return LocalTime.parse(adjustToLen(s, 8), HHMMSSDD_FORMATTER);
            case HHMMSS:
                return LocalTime.parse(adjustToLen(s, 6), HHMMSS_FORMATTER);
            case HHMM:
                return LocalTime.parse(adjustToLen(s, 4), HHMM_FORMATTER);
            default:
                throw new IllegalArgumentException("Unsupported time format: " + timeFormat);
        }
    }

    /**
     * Formats with the same constants that asLocalTime parses with, so text in a supported format
     * survives a parse-then-format round trip unchanged.
     */
    private static String fromLocalTime(LocalTime time, EdiTimeElement.TimeFormat timeFormat) {
        switch (timeFormat) {
            case HHMMSSDD:
                return time.format(HHMMSSDD_FORMATTER);
            case HHMMSS:
                return time.format(HHMMSS_FORMATTER);
            case HHMM:
                return time.format(HHMM_FORMATTER);
            default:
                throw new IllegalArgumentException("Unsupported time format: " + timeFormat);
        }
    }

    /**
     * Text longer than len keeps its first len characters, and shorter text is padded on the right
     * with '0' characters. For example, "143" with len 6 becomes "143000".
     */
    private static String adjustToLen(final String s, final int len) {
        if (s.length() == len) {
            return s;
        } else if (s.length() > len) {
            return s.substring(0, len);
        } else {
            final StringBuilder sb = new StringBuilder();
            sb.append(s);
            for (int i = s.length(); i < len; i++) {
                sb.append('0');
            }
            return sb.toString();
        }
    }
}
