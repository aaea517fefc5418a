/*
 * Converts between java.time values and strings in fixed-width layouts named by code strings such
 * as "CCYYMMDD", "HHMMSS" or "CCYYMMDDHHMMZHHMM", and falls back to ISO-8601 when the code is null
 * or unknown. Immutable DateTimeFormatter constants are built once at class load, and many of them
 * are assembled by appending smaller ones. Three private lookup methods map a code to one of these
 * formatters for dates, times or date-times. The public format methods first pull a local date,
 * local time and offset out of the given Temporal. The parse methods run the chosen formatter,
 * rebuild a LocalDate, LocalTime, OffsetTime, LocalDateTime or OffsetDateTime, and parseDate also
 * moves short-year results behind a sliding cutoff into the previous century.
 */
package org.talend.transform.common.datetime;

import static java.time.format.SignStyle.EXCEEDS_PAD;
import static java.time.temporal.ChronoField.*;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.SignStyle;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;

/**
 * Java 8 date and time formats class
 *
 *
 * | Name          | Length   | Example   |
 * -----------------------------------------------
 * | CC            | 2        |           |
 * | CCYY          | 4        | 2017/2018 |
 * | CCYYMM        | 6        | 201709    |
 * | CCYY_MM       | 7        | 2017-08   |
 * | CCYYMMDD      | 8        | 20170905  |
 * | DD            | 2        | 13        |
 * | MM            | 2        | 07        |
 * | MMM           | 3        | JUL       |
 * | YY            | 2        | 07        |
 * | YYS           | 3        | 041 (2004.1)|
 * | WW            | 2        | 20        |
 * | MMDDCCYY      | 8        | 11042017  |
 * | MMDDYY        | 6        | 090149    |
 * | DDMMCCYY      | 8        | 25121997  |
 * | DDMMYY        | 6        | 250197    |
 * | YYMMDD        | 6        | 060103    |
 * | MMDD          | 4        | 0720      |
 * | MMYY          | 4        | 1106      |
 * | HHMM          | 4        |           |
 * | HHMMSS        | 6        |           |
 * | HHMMSSDD      | 8        |           |
 * | MMMMSS        |          |           |
 * | CCYYMMDDHHMM  |          |           |
 * | CCYYMMDDTHHMM |          |           |
 * | YYMMDDHHMM    |          |           |
 * | DDMMYYHHMM    |          |           |
 * | MMDDHHMM      |          |           |
 * | DDHHMM        |          |           |
 * -----------------------------------------------
 */
public class DateTimeFormats {

    /**
     * Pattern for an offset as a sign, two-digit hours and two-digit minutes with no colon,
     * printing "+0000" rather than "Z" for zero; for example, +02:00 gives "+0200".
     */
    private static final String OFFSET_PATTERN = "xxxx";

    /**
     * current year taken from system, used to populate missing year field
     */

    public static final long CURRENT_YEAR = LocalDate.now().getLong(YEAR);

    /**
     * Century number of CURRENT_YEAR by integer division, e.g. 2017 / 100 = 20; like CURRENT_YEAR
     * and the month below, it is fixed when the class loads and does not follow the clock
     * afterwards.
     */
    public static final long CURRENT_CENTURY = CURRENT_YEAR / 100;

    /**
     * current month of year taken from system, used to populate missing month field
     */
    private static final long CURRENT_MONTH_OF_YEAR = LocalDate.now().getLong(MONTH_OF_YEAR);

    /**
     * first month of year
     */
    final static long FIRST_MONTH_OF_YEAR = 1;

    /**
     * first day of month
     */
    final static long FIRST_DAY = 1;

    /**
     * first half of year
     */
    public static final int FIRST_HALF = 1;

    /**
     * second half of year
     */
    public static final int SECOND_HALF = 2;

    /**
     * 1 Half Year = 6 months
     */
    public static final int HALF_YEAR_UNIT = 6;

    /**
     * 1 Year = 4 quarters
     */
    public static final int QUARTER_YEAR_UNIT = 4;

    /**
     * Distance behind the current year that sets the two-digit-year cutoff in
     * getMaximumYearForCurrentCentury, e.g. (2024 - 80) % 100 = 44.
     */
    private static final int START_YEAR_SUBTRAHEND = 80;

    /**
     * Two-digit day of month; the parse defaults fill year and month from the values read at class
     * load, so "13" resolves to the 13th of that month, while formatting ignores the defaults and
     * prints only the day.
     */
    private static final DateTimeFormatter DD_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .parseDefaulting(YEAR, CURRENT_YEAR) //default to current year
            .parseDefaulting(MONTH_OF_YEAR, CURRENT_MONTH_OF_YEAR) //default to current month of year
            .appendValue(DAY_OF_MONTH, 2)
            .toFormatter();

    /**
     * Three-digit day of year in the year read at class load, e.g. "032" gives February 1st of
     * that year.
     */
    private static final DateTimeFormatter DDD_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .parseDefaulting(YEAR, CURRENT_YEAR)//default to current year
            .appendValue(DAY_OF_YEAR, 3)
            .toFormatter();

    /**
     * Two-digit ISO week number in the week-based year read at class load, resolved to the Monday
     * of that week through the DAY_OF_WEEK default of 1.
     */
    private static final DateTimeFormatter WW_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .parseDefaulting(IsoFields.WEEK_BASED_YEAR, CURRENT_YEAR) //default to current week-based year
            .appendValue(IsoFields.WEEK_OF_WEEK_BASED_YEAR, 2) //week of week-based year
            .parseDefaulting(DAY_OF_WEEK, 1L)
            .toFormatter();

    /**
     * Two-digit month in the class-load year, parsed to its first day, e.g. "07" gives July 1st.
     */
    private static final DateTimeFormatter MM_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .parseDefaulting(YEAR, CURRENT_YEAR) //default to current year
            .appendValue(MONTH_OF_YEAR, 2)
            .parseDefaulting(DAY_OF_MONTH, FIRST_DAY)
            .toFormatter();

    /**
     * Short month name matched case-insensitively in the default locale and parsed to day 1 of the
     * class-load year; formatDate upper-cases the printed name, which turns "Jul" into "JUL" in an
     * English locale.
     */
    private static final DateTimeFormatter MMM_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .parseDefaulting(YEAR, CURRENT_YEAR) //default to current year
            .parseCaseInsensitive()
            .appendText(MONTH_OF_YEAR, TextStyle.SHORT)
            .parseDefaulting(DAY_OF_MONTH, FIRST_DAY)
            .toFormatter();

    /**
     * Pattern "yy" is a reduced two-digit year-of-era with base 2000, so parsing "07" gives 2007
     * and "99" gives 2099; parseDate's checkCentury step is what moves high values back a century.
     */
    private static final DateTimeFormatter YY_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendPattern("yy")//the last two digits of year
            .toFormatter();

    /**
     * Two-digit CustomTemporalField.CENTURY value with month and day defaulted to 1; the resolver
     * fields restrict resolving to century, year, month and day, so any other parsed field is
     * ignored.
     */
    private static final DateTimeFormatter CC_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(CustomTemporalField.CENTURY, 2)
            .optionalStart()
            .parseDefaulting(MONTH_OF_YEAR, FIRST_MONTH_OF_YEAR) //first month of year
            .parseDefaulting(DAY_OF_MONTH, FIRST_DAY) //first day of month
            .optionalEnd()
            .toFormatter()
            .withResolverFields(CustomTemporalField.CENTURY, YEAR, MONTH_OF_YEAR, DAY_OF_MONTH);

    /**
     * Exactly four year digits, e.g. 2017 prints as "2017"; every CCYY layout below appends this
     * one for its year part.
     */
    private static final DateTimeFormatter CCYY_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(YEAR, 4, 4, EXCEEDS_PAD)
            .toFormatter();

    /**
     * Month and day as two fixed two-digit values, e.g. "0720"; it holds no year, which
     * MMDD_DATE_PARSER adds for parsing.
     */
    private static final DateTimeFormatter MMDD_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(MONTH_OF_YEAR, 2)
            .appendValue(DAY_OF_MONTH, 2)
            .toFormatter();

    /**
     * Two-digit year followed by month, e.g. "0611" is November of year 06 before any century
     * check.
     */
    private static final DateTimeFormatter YYMM_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(YY_DATE_FORMATTER)
            .appendValue(MONTH_OF_YEAR, 2)
            .toFormatter();

    /**
     * Month followed by a two-digit year, e.g. "1106" is November of year 06.
     */
    private static final DateTimeFormatter MMYY_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(MONTH_OF_YEAR, 2)
            .append(YY_DATE_FORMATTER)
            .toFormatter();

    private static final DateTimeFormatter YYMMDD_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(YY_DATE_FORMATTER)
            .append(MMDD_DATE_FORMATTER)
            .toFormatter();

    private static final DateTimeFormatter MMDDYY_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(MMDD_DATE_FORMATTER)
            .append(YY_DATE_FORMATTER)
            .toFormatter();

    /**
     * Month, day and four-digit year, e.g. "11042017" is November 4th, 2017.
     */
    private static final DateTimeFormatter MMDDCCYY_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(MMDD_DATE_FORMATTER)
            .append(CCYY_DATE_FORMATTER)
            .toFormatter();

    /**
     * Day followed by MMYY, e.g. "250197" is January 25th of year 97.
     */
    private static final DateTimeFormatter DDMMYY_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(DAY_OF_MONTH, 2)
            .append(MMYY_DATE_FORMATTER)
            .toFormatter();

    private static final DateTimeFormatter DDMMCCYY_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(DAY_OF_MONTH, 2)
            .appendValue(MONTH_OF_YEAR, 2)
            .append(CCYY_DATE_FORMATTER)
            .toFormatter();

    /**
     * Year, a literal hyphen and month, e.g. "2017-08" parses to August 1st, 2017.
     */
    private static final DateTimeFormatter CCYY_MM_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYY_DATE_FORMATTER)
            .appendLiteral('-')
            .appendValue(MONTH_OF_YEAR, 2)
            .parseDefaulting(DAY_OF_MONTH, FIRST_DAY)
            .toFormatter();

    /**
     * Four-digit year and one-digit ISO quarter, resolved through DAY_OF_QUARTER defaulting to 1,
     * e.g. "20173" gives July 1st, 2017; only year, quarter and day of quarter take part in
     * resolving.
     */
    private static final DateTimeFormatter CCYYQ_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYY_DATE_FORMATTER)
            .appendValue(IsoFields.QUARTER_OF_YEAR, 1)
            .parseDefaulting(IsoFields.DAY_OF_QUARTER, FIRST_DAY)
            .toFormatter()
            .withResolverFields(YEAR, IsoFields.QUARTER_OF_YEAR, IsoFields.DAY_OF_QUARTER);

    private static final DateTimeFormatter CCYYMM_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYY_DATE_FORMATTER)
            .appendValue(MONTH_OF_YEAR, 2)
            .toFormatter();

    /**
     * Eight-digit year, month and day, e.g. "20170905"; also the date half of the CCYYMMDD
     * date-time layouts below.
     */
    private static final DateTimeFormatter CCYYMMDD_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYYMM_DATE_FORMATTER)
            .appendValue(DAY_OF_MONTH, 2)
            .toFormatter();

    /**
     * Year followed by the short month name matched case-insensitively, e.g. "2017SEP"; its parser
     * variant adds day 1 so a LocalDate can be resolved.
     */
    private static final DateTimeFormatter CCYYMMM_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYY_DATE_FORMATTER)
            .parseCaseInsensitive()
            .appendText(MONTH_OF_YEAR, TextStyle.SHORT)
            .toFormatter();

    /**
     * Short month name then four-digit year, e.g. "SEP2017" parses to September 1st, 2017.
     */
    private static final DateTimeFormatter MMMCCYY_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .appendText(MONTH_OF_YEAR, TextStyle.SHORT)
            .append(CCYY_DATE_FORMATTER)
            .parseDefaulting(DAY_OF_MONTH, FIRST_DAY)
            .toFormatter();

    /**
     * Two-digit year, short month name and two-digit day, e.g. "17SEP05".
     */
    private static final DateTimeFormatter YYMMMDD_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(YY_DATE_FORMATTER)
            .parseCaseInsensitive()
            .appendText(MONTH_OF_YEAR, TextStyle.SHORT)
            .appendValue(DAY_OF_MONTH, 2)
            .toFormatter();

    /**
     * Week-based year of 4 to 10 digits and a two-digit ISO week; in adjacent-value parsing the
     * last two digits are held back for the week, so "201735" is week 35 of 2017, resolved to its
     * Monday, 2017-08-28, by the DAY_OF_WEEK default.
     */
    private static final DateTimeFormatter CCYYWW_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(IsoFields.WEEK_BASED_YEAR, 4, 10, EXCEEDS_PAD)
            .appendValue(IsoFields.WEEK_OF_WEEK_BASED_YEAR, 2)
            .parseDefaulting(DAY_OF_WEEK, 1L)
            .toFormatter()
            .withResolverFields(IsoFields.WEEK_BASED_YEAR, IsoFields.WEEK_OF_WEEK_BASED_YEAR,
                    DAY_OF_WEEK);

    /**
     * Two-digit CustomTemporalField.WEEKBASED_YY_YEAR and two-digit ISO week, defaulting to
     * Monday; only these three fields take part in resolving.
     */
    private static final DateTimeFormatter YYWW_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(CustomTemporalField.WEEKBASED_YY_YEAR, 2)
            .appendValue(IsoFields.WEEK_OF_WEEK_BASED_YEAR, 2)
            .parseDefaulting(DAY_OF_WEEK, 1L)
            .toFormatter()
            .withResolverFields(CustomTemporalField.WEEKBASED_YY_YEAR, IsoFields.WEEK_OF_WEEK_BASED_YEAR,
                    DAY_OF_WEEK);

    /**
     * Same as YYWW, but the day of week is read as a fifth digit, 1 for Monday to 7 for Sunday,
     * rather than defaulted.
     */
    private static final DateTimeFormatter YYWWD_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(CustomTemporalField.WEEKBASED_YY_YEAR, 2)
            .appendValue(IsoFields.WEEK_OF_WEEK_BASED_YEAR, 2)
            .appendValue(DAY_OF_WEEK, 1)
            .toFormatter()
            .withResolverFields(CustomTemporalField.WEEKBASED_YY_YEAR, IsoFields.WEEK_OF_WEEK_BASED_YEAR,
                    DAY_OF_WEEK);

    /**
     * Two-digit year and three-digit day of year, e.g. "17032" is February 1st, 2017 before the
     * century check.
     */
    private static final DateTimeFormatter YYDDD_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(YY_DATE_FORMATTER)
            .appendValue(DAY_OF_YEAR, 3)
            .toFormatter();

    /**
     * Year, month and a one-digit aligned week of month, where week 1 covers days 1-7, week 2
     * covers days 8-14 and so on; with the day-in-week default of 1, "2017093" resolves to
     * September 15th, 2017.
     */
    private static final DateTimeFormatter CCYYMMW_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYYMM_DATE_FORMATTER)
            .appendValue(ALIGNED_WEEK_OF_MONTH, 1) //aligned week of month
            .parseDefaulting(ALIGNED_DAY_OF_WEEK_IN_MONTH, 1L) //first day of the week of month
            .toFormatter()
            .withResolverFields(YEAR, MONTH_OF_YEAR, ALIGNED_WEEK_OF_MONTH, ALIGNED_DAY_OF_WEEK_IN_MONTH);

    /**
     * Two-digit year and one CustomTemporalField.HALF_OF_YEAR digit, e.g. "041" as in the table;
     * resolving names YEAR_OF_ERA because the "yy" pattern parses year-of-era, not YEAR.
     */
    private static final DateTimeFormatter YYS_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(YY_DATE_FORMATTER)
            .appendValue(CustomTemporalField.HALF_OF_YEAR, 1)
            .parseDefaulting(DAY_OF_MONTH, FIRST_DAY) //first day of month
            .toFormatter()
            .withResolverFields(YEAR_OF_ERA, CustomTemporalField.HALF_OF_YEAR, DAY_OF_MONTH);

    /**
     * Four-digit YEAR, one HALF_OF_YEAR digit and day 1; only those three fields take part in
     * resolving.
     */
    private static final DateTimeFormatter CCYYS_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYY_DATE_FORMATTER)
            .appendValue(CustomTemporalField.HALF_OF_YEAR, 1)
            .parseDefaulting(DAY_OF_MONTH, FIRST_DAY) //first day of month
            .toFormatter()
            .withResolverFields(CustomTemporalField.HALF_OF_YEAR, YEAR, DAY_OF_MONTH);

    /**
     * CCYYMM followed by one CustomTemporalField.HALF_OF_MONTH digit; resolving is limited to that
     * field, year, month and day of month.
     */
    private static final DateTimeFormatter CCYYMMB_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYYMM_DATE_FORMATTER)
            .appendValue(CustomTemporalField.HALF_OF_MONTH, 1)
            .toFormatter()
            .withResolverFields(CustomTemporalField.HALF_OF_MONTH, YEAR, MONTH_OF_YEAR, DAY_OF_MONTH);

    /**
     * CCYYMM followed by one CustomTemporalField.TEN_DAYS digit, resolved only from that field,
     * year, month and day of month.
     */
    private static final DateTimeFormatter CCYYMMA_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYYMM_DATE_FORMATTER)
            .appendValue(CustomTemporalField.TEN_DAYS, 1)
            .toFormatter()
            .withResolverFields(CustomTemporalField.TEN_DAYS, YEAR, MONTH_OF_YEAR, DAY_OF_MONTH);

    /**
     * YYMM followed by one TEN_DAYS digit; it resolves through YEAR_OF_ERA for the same reason as
     * YYS.
     */
    private static final DateTimeFormatter YYMMA_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(YYMM_DATE_FORMATTER)
            .appendValue(CustomTemporalField.TEN_DAYS, 1)
            .toFormatter()
            .withResolverFields(CustomTemporalField.TEN_DAYS, YEAR_OF_ERA, MONTH_OF_YEAR, DAY_OF_MONTH);

    /**
     * One CustomTemporalField.SINGLE_YEAR digit and a three-digit day of year; only these two
     * fields take part in resolving.
     */
    private static final DateTimeFormatter YDDD_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(CustomTemporalField.SINGLE_YEAR, 1)
            .appendValue(DAY_OF_YEAR, 3)
            .toFormatter()
            .withResolverFields(CustomTemporalField.SINGLE_YEAR, DAY_OF_YEAR);

    /**
     * The parser variants below use the same layouts as their formatters but add parse defaults
     * for a missing month, day or year, so a LocalDate can be queried from the result.
     * getDateFormatterOrParser hands them out only when withParserDefaults is true; for example,
     * "2017" through CCYY_DATE_PARSER gives January 1st, 2017.
     */
    private static final DateTimeFormatter CCYY_DATE_PARSER = new DateTimeFormatterBuilder()
            .append(CCYY_DATE_FORMATTER)
            .parseDefaulting(MONTH_OF_YEAR, FIRST_MONTH_OF_YEAR)
            .parseDefaulting(DAY_OF_MONTH, FIRST_DAY)
            .toFormatter();

    private static final DateTimeFormatter CCYYMM_DATE_PARSER = new DateTimeFormatterBuilder()
            .append(CCYYMM_DATE_FORMATTER)
            .parseDefaulting(DAY_OF_MONTH, FIRST_DAY)
            .toFormatter();

    private static final DateTimeFormatter CCYYMMM_DATE_PARSER = new DateTimeFormatterBuilder()
            .append(CCYYMMM_DATE_FORMATTER)
            .parseDefaulting(DAY_OF_MONTH, FIRST_DAY)
            .toFormatter();

    private static final DateTimeFormatter YY_DATE_PARSER = new DateTimeFormatterBuilder()
            .append(YY_DATE_FORMATTER)
            .parseDefaulting(MONTH_OF_YEAR, FIRST_MONTH_OF_YEAR)
            .parseDefaulting(DAY_OF_MONTH, FIRST_DAY)
            .toFormatter();

    private static final DateTimeFormatter YYMM_DATE_PARSER = new DateTimeFormatterBuilder()
            .append(YYMM_DATE_FORMATTER)
            .parseDefaulting(DAY_OF_MONTH, FIRST_DAY)
            .toFormatter();

    private static final DateTimeFormatter MMYY_DATE_PARSER = new DateTimeFormatterBuilder()
            .append(MMYY_DATE_FORMATTER)
            .parseDefaulting(DAY_OF_MONTH, FIRST_DAY)
            .toFormatter();

    /**
     * Fills the missing year with the class-load year, so "0720" parses to July 20th of that year.
     */
    private static final DateTimeFormatter MMDD_DATE_PARSER = new DateTimeFormatterBuilder()
            .append(MMDD_DATE_FORMATTER)
            .parseDefaulting(YEAR, CURRENT_YEAR)
            .toFormatter();

    /**
     * Hour and minute, with seconds defaulting to 0 on parse, e.g. "0915" gives 09:15:00;
     * formatting prints only four digits and drops any seconds.
     */
    private static final DateTimeFormatter HHMM_TIME_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(HOUR_OF_DAY, 2) // HH component of time
            .appendValue(MINUTE_OF_HOUR, 2) // MM component of time
            .parseDefaulting(SECOND_OF_MINUTE, 0) //default to beginning of the minute
            .toFormatter();

    private static final DateTimeFormatter HHMMSS_TIME_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(HOUR_OF_DAY, 2) // HH component of time
            .appendValue(MINUTE_OF_HOUR, 2) // MM component of time
            .appendValue(SECOND_OF_MINUTE, 2)
            .toFormatter();

    /**
     * HHMMSS followed by an optional fraction of 0 to 9 digits without a decimal point and an
     * optional offset written as "Z" for zero; for example, "1230451234" parses to 12:30:45.1234.
     * When formatting, the fraction prints only significant digits, and the offset appears only if
     * the value carries one.
     */
    private static final DateTimeFormatter HHMMSSDD_TIME_FORMATTER = new DateTimeFormatterBuilder()
            .append(HHMMSS_TIME_FORMATTER)
            .parseLenient()
            .optionalStart()
            .appendFraction(NANO_OF_SECOND, 0, 9, false) //optional DD.fraction of time
            .optionalEnd()
            .optionalStart()
            .appendOffset("+HH:MM", "Z") // optional offset
            .optionalEnd()
            .toFormatter();

    /**
     * Four-digit minute of day followed by seconds: "075030" reads minute 750, i.e. 12:30, plus 30
     * seconds, giving 12:30:30; seconds may take 2 to 10 digits and never a sign.
     */
    private static final DateTimeFormatter MMMMSS_TIME_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(MINUTE_OF_DAY, 4)
            .appendValue(SECOND_OF_MINUTE, 2, 10, SignStyle.NEVER)
            .toFormatter();

    /**
     * Each date-time layout below joins a date part and a time part with no separator, except the
     * 'T' literal in CCYYMMDDTHHMM; for example, "201709051015" is 2017-09-05T10:15.
     */
    private static final DateTimeFormatter CCYYMMDDHHMM_DATETIME_FORMATTER = new DateTimeFormatterBuilder().append(
            CCYYMMDD_DATE_FORMATTER).append(HHMM_TIME_FORMATTER).toFormatter();

    private static final DateTimeFormatter CCYYMMDDTHHMM_DATETIME_FORMATTER = new DateTimeFormatterBuilder().append(
            CCYYMMDD_DATE_FORMATTER).appendLiteral('T').append(HHMM_TIME_FORMATTER).toFormatter();

    private static final DateTimeFormatter CCYYMMDDHHMMSS_DATETIME_FORMATTER = new DateTimeFormatterBuilder().append(
            CCYYMMDD_DATE_FORMATTER).append(HHMMSS_TIME_FORMATTER).toFormatter();

    private static final DateTimeFormatter YYMMDDHHMM_DATETIME_FORMATTER = new DateTimeFormatterBuilder().append(
            YYMMDD_DATE_FORMATTER).append(HHMM_TIME_FORMATTER).toFormatter();

    private static final DateTimeFormatter YYMMDDHHMMSS_DATETIME_FORMATTER = new DateTimeFormatterBuilder().append(
            YYMMDD_DATE_FORMATTER).append(HHMMSS_TIME_FORMATTER).toFormatter();

    private static final DateTimeFormatter DDMMYYHHMM_DATETIME_FORMATTER = new DateTimeFormatterBuilder().append(
            DDMMYY_DATE_FORMATTER).append(HHMM_TIME_FORMATTER).toFormatter();

    private static final DateTimeFormatter DDMMCCYYHHMM_DATETIME_FORMATTER = new DateTimeFormatterBuilder().append(
            DDMMCCYY_DATE_FORMATTER).append(HHMM_TIME_FORMATTER).toFormatter();

    /**
     * Month, day, hour and minute, with the year defaulting to the class-load year on parse;
     * formatDateTime converts offset values to UTC first because no offset is printed.
     */
    private static final DateTimeFormatter MMDDHHMM_DATETIME_FORMATTER = new DateTimeFormatterBuilder()
            .optionalStart()
            .parseDefaulting(YEAR, CURRENT_YEAR) //default to current year
            .optionalEnd()
            .append(MMDD_DATE_FORMATTER)
            .append(HHMM_TIME_FORMATTER)
            .toFormatter();

    /**
     * Day, hour and minute, e.g. "131015" is the 13th at 10:15, with year and month taken from the
     * class-load values on parse.
     */
    private static final DateTimeFormatter DDHHMM_DATETIME_FORMATTER = new DateTimeFormatterBuilder()
            .optionalStart()
            .parseDefaulting(YEAR, CURRENT_YEAR) //default to current year
            .parseDefaulting(MONTH_OF_YEAR, CURRENT_MONTH_OF_YEAR) //default to current month of year
            .optionalEnd()
            .append(DD_DATE_FORMATTER)
            .append(HHMM_TIME_FORMATTER)
            .toFormatter();

    /**
     * ISO_TIME with hour, minute and second parse defaults; getDateTimeFormatterParser compares
     * against this instance to detect that no time code matched.
     */
    private static final DateTimeFormatter DEFAULT_ISO_TIME_FORMATTER = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_TIME)
            .parseDefaulting(HOUR_OF_DAY, 0)
            .parseDefaulting(MINUTE_OF_HOUR, 0)
            .parseDefaulting(SECOND_OF_MINUTE, 0)
            .toFormatter();

    /**
     * ISO_DATE_TIME, printing date, 'T', time and any offset or zone present; it is the fallback
     * for unknown date-time codes and for formatDateTime(Temporal).
     */
    private static final DateTimeFormatter DEFAULT_ISO_DATETIME_FORMATTER = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_DATE_TIME)
            .parseDefaulting(HOUR_OF_DAY, 0)
            .parseDefaulting(MINUTE_OF_HOUR, 0)
            .parseDefaulting(SECOND_OF_MINUTE, 0)
            .parseDefaulting(NANO_OF_SECOND, 0)
            .toFormatter();

    /**
     * Date, 'T' separator and time are each optional, so this accepts a date, a date and time, or
     * a time alone, case-insensitively; parseDateTime then fills a missing date with today and a
     * missing time with midnight.
     */
    private static final DateTimeFormatter DEFAULT_ISO_DATETIME_PARSER = new DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .appendOptional(DateTimeFormatter.ISO_LOCAL_DATE)
            .optionalStart()
            .appendLiteral('T')
            .optionalEnd()
            .appendOptional(DEFAULT_ISO_TIME_FORMATTER)
            .toFormatter();

    /**
     * Returned when there is nothing to format; formatDateTime also switches on it in place of a
     * null code, which lands in the default branch.
     */
    private static final String NO_OUTPUT = "";

    /**
     * Maps a date code to its formatter, and both null and unrecognised codes give ISO_LOCAL_DATE,
     * which getDateTimeFormatterParser treats as a sign that the code is not a date code.
     * withParserDefaults matters only for CCYYMM, CCYY, MMDD, YYMM, MMYY, YY and CCYYMMM, where it
     * swaps in the parser variant that adds missing fields.
     */
    private static DateTimeFormatter getDateFormatterOrParser(String dataFormat, boolean withParserDefaults) {
        if (dataFormat == null) {
            return DateTimeFormatter.ISO_LOCAL_DATE;
        }
        switch (dataFormat) {
        case "CCYYMMDD":
            return CCYYMMDD_DATE_FORMATTER;
        case "CCYYMM":
            return withParserDefaults ? CCYYMM_DATE_PARSER : CCYYMM_DATE_FORMATTER;
        case "CCYY_MM":
            return CCYY_MM_DATE_FORMATTER;
        case "MMDDCCYY":
            return MMDDCCYY_DATE_FORMATTER;
        case "CCYYQ":
            return CCYYQ_DATE_FORMATTER;
        case "CCYY":
            return withParserDefaults ? CCYY_DATE_PARSER : CCYY_DATE_FORMATTER;
        case "DD":
            return DD_DATE_FORMATTER;
        case "YYMMDD":
            return YYMMDD_DATE_FORMATTER;
        case "WW":
            return WW_DATE_FORMATTER;
        case "MMDD":
            return withParserDefaults ? MMDD_DATE_PARSER : MMDD_DATE_FORMATTER;
        case "YYMM":
            return withParserDefaults ? YYMM_DATE_PARSER : YYMM_DATE_FORMATTER;
        case "MM":
            return MM_DATE_FORMATTER;
        case "MMYY":
            return withParserDefaults ? MMYY_DATE_PARSER : MMYY_DATE_FORMATTER;
        case "DDD":
            return DDD_DATE_FORMATTER;
        case "YYS":
            return YYS_DATE_FORMATTER;
        case "MMMCCYY":
            return MMMCCYY_DATE_FORMATTER;
        case "DDMMYY":
            return DDMMYY_DATE_FORMATTER;
        case "MMDDYY":
            return MMDDYY_DATE_FORMATTER;
        case "DDMMCCYY":
            return DDMMCCYY_DATE_FORMATTER;
        case "YY":
            return withParserDefaults ? YY_DATE_PARSER : YY_DATE_FORMATTER;
        case "MMM":
            return MMM_DATE_FORMATTER;
        case "CC":
            return CC_DATE_FORMATTER;
        case "YYMMMDD":
            return YYMMMDD_DATE_FORMATTER;
        case "CCYYWW":
            return CCYYWW_DATE_FORMATTER;
        case "YYWW":
            return YYWW_DATE_FORMATTER;
        case "YYWWD":
            return YYWWD_DATE_FORMATTER;
        case "YYDDD":
            return YYDDD_DATE_FORMATTER;
        case "CCYYMMM":
            return withParserDefaults ? CCYYMMM_DATE_PARSER : CCYYMMM_DATE_FORMATTER;
        case "CCYYMMW":
            return CCYYMMW_DATE_FORMATTER;
        case "YYMMA":
            return YYMMA_DATE_FORMATTER;
        case "CCYYMMA":
            return CCYYMMA_DATE_FORMATTER;
        case "CCYYMMB":
            return CCYYMMB_DATE_FORMATTER;
        case "CCYYS":
            return CCYYS_DATE_FORMATTER;
        case "YDDD":
            return YDDD_DATE_FORMATTER;
        default:
            return DateTimeFormatter.ISO_LOCAL_DATE;
        }
    }

    /**
     * Maps a time code to its formatter, with parserLen narrowing the wider codes: it is the input
     * length when parsing, or a length derived in formatTime. For HHMMSSDD, 4 selects HHMM, 6
     * selects HHMMSS and any other length selects the full layout; for HHMMSS, 4 selects HHMM.
     * Null and unknown codes give DEFAULT_ISO_TIME_FORMATTER.
     */
    private static DateTimeFormatter getTimeFormatterParser(String dataFormat, final int parserLen) {
        if (dataFormat == null) {
            return DEFAULT_ISO_TIME_FORMATTER;
        }
        switch (dataFormat) {
        case "HHMMSSDD":
            if (parserLen == 4) {
                return HHMM_TIME_FORMATTER;
            } else if (parserLen == 6) {
                return HHMMSS_TIME_FORMATTER;
            }
            return HHMMSSDD_TIME_FORMATTER; //default
        case "HHMMSS":
            if (parserLen == 4) {
                return HHMM_TIME_FORMATTER;
            }
            return HHMMSS_TIME_FORMATTER; //default
        case "HHMM":
            return HHMM_TIME_FORMATTER;
        case "MMMMSS":
            return MMMMSS_TIME_FORMATTER;
        default:
            return DEFAULT_ISO_TIME_FORMATTER;
        }
    }

    /**
     * Resolves a code in three stages: the named date-time layouts, then any date code, then any
     * time code. For example, "CCYYMMDD" yields the date formatter and "HHMM" yields the time
     * formatter. An unknown code yields DEFAULT_ISO_DATETIME_FORMATTER whether parsing or
     * formatting; only a null code picks the lenient ISO parser.
     */
    private static DateTimeFormatter getDateTimeFormatterParser(String dataFormat, boolean withParserDefaults) {
        if (dataFormat == null) {
            return withParserDefaults ? DEFAULT_ISO_DATETIME_PARSER : DEFAULT_ISO_DATETIME_FORMATTER;
        }
        switch (dataFormat) {
        case "CCYYMMDDHHMM":
            return CCYYMMDDHHMM_DATETIME_FORMATTER;
        case "CCYYMMDDTHHMM":
            return CCYYMMDDTHHMM_DATETIME_FORMATTER;
        case "CCYYMMDDHHMMSS":
            return CCYYMMDDHHMMSS_DATETIME_FORMATTER;
        case "YYMMDDHHMM":
            return YYMMDDHHMM_DATETIME_FORMATTER;
        case "YYMMDDHHMMSS":
            return YYMMDDHHMMSS_DATETIME_FORMATTER;
        case "DDMMYYHHMM":
            return DDMMYYHHMM_DATETIME_FORMATTER;
        case "DDMMCCYYHHMM":
            return DDMMCCYYHHMM_DATETIME_FORMATTER;
        case "MMDDHHMM":
            return MMDDHHMM_DATETIME_FORMATTER;
        case "DDHHMM":
            return DDHHMM_DATETIME_FORMATTER;
        default:
            // A miss is recognised by identity with ISO_LOCAL_DATE, the value the date lookup
            // returns for codes it does not know.
            DateTimeFormatter dateDtFormatter = getDateFormatterOrParser(dataFormat, withParserDefaults);
            if (null != dateDtFormatter && !DateTimeFormatter.ISO_LOCAL_DATE.equals(dateDtFormatter)) {
                return dateDtFormatter;
            }
            // Length 8 is passed so that HHMMSSDD keeps its fraction and offset here instead of
            // being narrowed.
            DateTimeFormatter timeDtFormatter = getTimeFormatterParser(dataFormat, 8);
            if (null != timeDtFormatter && !DEFAULT_ISO_TIME_FORMATTER.equals(timeDtFormatter)) {
                return timeDtFormatter;
            }
            return DEFAULT_ISO_DATETIME_FORMATTER;
        }
    }

    public static String formatDate(Temporal temporal) {
        return DateTimeFormatter.ISO_LOCAL_DATE.format(temporal);
    }

    public static String formatTime(Temporal temporal) {
        return DateTimeFormatter.ISO_TIME.format(temporal);
    }

    /**
     * DEFAULT_ISO_DATETIME_FORMATTER needs both a date and a time in the temporal and appends an
     * offset or zone when present.
     */
    public static String formatDateTime(Temporal temporal) {
        return DEFAULT_ISO_DATETIME_FORMATTER.format(temporal);
    }

    /**
     * Formats only the LocalDate part, so a date-time loses its time and offset, and input without
     * a date prints as empty. The result is upper-cased so that month names match the table, e.g.
     * "Jul" becomes "JUL".
     */
    public static String formatDate(String dataFormat, Temporal temporal) {
        LocalDate localDate = temporal.query(TemporalQueries.localDate());
        if (localDate == null) {
            return NO_OUTPUT;
        }
        DateTimeFormatter dtf = getDateFormatterOrParser(dataFormat, false);
        String formattedDate = dtf.format(localDate);
        return formattedDate == null ? NO_OUTPUT : formattedDate.toUpperCase();
    }

    public static String formatTime(String dataFormat, Temporal temporal) {
        LocalTime localTime = temporal.query(TemporalQueries.localTime());
        if (localTime == null) {
            return NO_OUTPUT;
        }
        ZoneOffset offset = temporal.query(TemporalQueries.offset());
        // Picks the narrowest layout that keeps the value: no offset with zero seconds and nanos
        // gives 4, no offset with zero nanos gives 6, otherwise 8. With HHMMSSDD, 12:30:00 prints
        // "1230", 12:30:45 prints "123045" and 12:30:45.5 prints "1230455".
        int formatterLen = offset != null ? 8 : (localTime.getSecond() == 0 && localTime.getNano() == 0) ? 4
                : (localTime.getNano() == 0 && offset == null) ? 6 : 8;
        DateTimeFormatter dtf = getTimeFormatterParser(dataFormat, formatterLen);
        // The original temporal is formatted rather than localTime, so that any offset stays
        // available to the HHMMSSDD layout.
        return dtf.format(temporal);
    }

    /**
     * Normalises the input to a LocalDateTime, or to an OffsetDateTime when an offset is present,
     * before formatting. A date alone is taken at midnight, a time alone is rejected with
     * IllegalArgumentException, and a value with neither prints as empty.
     */
    public static String formatDateTime(String dataFormat, Temporal temporal) {
        if (temporal == null) {
            return NO_OUTPUT;
        }
        LocalDate localDate = temporal.query(TemporalQueries.localDate());
        LocalTime localTime = temporal.query(TemporalQueries.localTime());
        if (localDate == null && localTime != null) {
            throw new IllegalArgumentException("No date specified: " + temporal);
        }
        if (localTime == null && localDate != null) {
            localTime = LocalTime.MIDNIGHT;
        } else if (localTime == null && localDate == null) {
            return NO_OUTPUT;
        }
        ZoneOffset offset = temporal.query(TemporalQueries.offset());

        Temporal inputDtToFormat = offset == null ? LocalDateTime.of(localDate, localTime)
                : OffsetDateTime.of(localDate, localTime, offset);
        // Switching on a null String throws NullPointerException, so a null code is switched on as
        // the empty string; the default branch then passes null on to the ISO fallback.
        switch (dataFormat == null ? NO_OUTPUT : dataFormat) {
        case "CCYYMMDDHHMMZHHMM":
            return format_CCYYMMDDHHMMZHHMM(temporal);
        case "DDHHMM":
        case "MMDDHHMM":
            // These layouts print no offset, so an offset value is first shifted to UTC; for
            // example, 2017-09-05T01:30+02:00 prints as "09042330" with MMDDHHMM.
            inputDtToFormat = inputDtToFormat instanceof OffsetDateTime
                    ? ((OffsetDateTime) inputDtToFormat).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime()
                    : inputDtToFormat;
            break;
        default:
            break;
        }
        DateTimeFormatter dtf = getDateTimeFormatterParser(dataFormat, false);
        return dtf.format(inputDtToFormat);
    }

    /**
     * Requires the temporal to hold a date, which formatDateTime checks before calling. Prints
     * CCYYMMDDHHMM, a 'Z' and the encoded offset: 10:15 on 2017-09-05 at +02:00 gives
     * "201709051015Z0200", and at -05:30 gives "201709051015Z1930".
     */
    private static String format_CCYYMMDDHHMMZHHMM(Temporal temporal) {
        LocalDate localDate = temporal.query(TemporalQueries.localDate());
        LocalTime localTime = temporal.query(TemporalQueries.localTime());
        if (localTime == null) {
            localTime = LocalTime.MIDNIGHT;
        }
        LocalDateTime localDateTime = LocalDateTime.of(localDate, localTime);
        String localDateTimeStr = CCYYMMDDHHMM_DATETIME_FORMATTER.format(localDateTime);

        String offsetStr = formatOffset(temporal);
        // formatOffset always starts with '+', so substring(1) leaves just the four digits after
        // the 'Z'.
        return localDateTimeStr.concat("Z").concat(offsetStr.substring(1));
    }

    /**
     * Returns the offset as '+' and four digits, treating a missing offset as UTC, which gives
     * "+0000". Zero and positive offsets use OFFSET_PATTERN, e.g. "+0200".
     */
    private static String formatOffset(Temporal temporal) {
        ZoneOffset offset = temporal.query(TemporalQueries.offset());
        if (offset == null) {
            offset = ZoneOffset.UTC;
        }
        // ZoneOffset.compareTo orders larger offsets first, so UTC compares below only negative
        // offsets, and this branch handles exactly those, e.g. -05:30 becomes "+1930".
        if (ZoneOffset.UTC.compareTo(offset) < 0) {
            String offsetId = offset.getId();
            if (offsetId.charAt(0) == '-') {
                String hh = offsetId.substring(1, 3);
                String mm = offsetId.substring(4, 6);
                // negative offsets are written as 24 minus the hours: -01:00 -> +2300, -02:00 -> +2200, ...
                int hhValue = 24 - Integer.valueOf(hh);
                hh = String.format("%02d", hhValue);
                return "+".concat(hh.concat(mm));
            }
        }
        return DateTimeFormatter.ofPattern(OFFSET_PATTERN).format(offset);
    }

    public static LocalDate parseDate(String dateStr) {
        return DateTimeFormatter.ISO_LOCAL_DATE.parse(dateStr, TemporalQueries.localDate());
    }

    public static Temporal parseTime(String timeStr) {
        return parseTime(null, timeStr);
    }

    public static Temporal parseDateTime(String dateTimeStr) {
        return parseDateTime(null, dateTimeStr);
    }

    /**
     * Uses the parser variants so that partial layouts still resolve to a LocalDate, then applies
     * checkCentury; "501231" with YYMMDD parses to 2050-12-31 and, with a cutoff of 44, becomes
     * 1950-12-31.
     */
    public static LocalDate parseDate(String dataFormat, String dateStr) {
        DateTimeFormatter dtf = getDateFormatterOrParser(dataFormat, true);
        LocalDate localDate = dtf.parse(dateStr, TemporalQueries.localDate());
        return (LocalDate) checkCentury(dataFormat, localDate);
    }

    /**
     * The input length selects the layout for HHMMSS and HHMMSSDD, so "1230" with HHMMSSDD parses
     * as HHMM. The result is an OffsetTime when getOffset finds an offset, otherwise a LocalTime.
     */
    public static Temporal parseTime(String dataFormat, String timeStr) {
        DateTimeFormatter dtf = getTimeFormatterParser(dataFormat, timeStr.length());
        TemporalAccessor time = dtf.parse(timeStr);
        LocalTime localTime = time.query(TemporalQueries.localTime());
        ZoneOffset offset = getOffset(time, timeStr);
        return offset == null ? localTime : OffsetTime.of(localTime, offset);
    }

    /**
     * CCYYMMDDHHMMZHHMM bypasses the formatter lookup. For other codes the result carries an
     * offset only when getOffset finds one; for example, "10:15" with a null code gives today at
     * 10:15, and "20170905" with CCYYMMDD gives that day at midnight.
     */
    public static Temporal parseDateTime(String dataFormat, String datetimeStr) {
        if ("CCYYMMDDHHMMZHHMM".equals(dataFormat)) {
            return parse_CCYYMMDDHHMMZHHMM(datetimeStr);
        }
        DateTimeFormatter dtf = getDateTimeFormatterParser(dataFormat, true);
        TemporalAccessor ta = dtf.parse(datetimeStr);

        LocalDate localDate = ta.query(TemporalQueries.localDate());
        LocalTime localTime = ta.query(TemporalQueries.localTime());
        ZoneOffset offset = getOffset(ta, datetimeStr);
        // The missing-date default reads the clock at each call, unlike the class-load defaults
        // inside the formatters.
        LocalDateTime localDateTime = LocalDateTime.of(localDate == null ? LocalDate.now() : localDate,
                localTime == null ? LocalTime.MIDNIGHT : localTime);
        return offset == null ? localDateTime : OffsetDateTime.of(localDateTime, offset);
    }

    /**
     * Reads the first 12 characters as CCYYMMDDHHMM and decodes the rest from index 12; input
     * shorter than 12 characters makes substring throw, and a missing or non-'Z' suffix gives UTC.
     */
    private static OffsetDateTime parse_CCYYMMDDHHMMZHHMM(String datetimeStr) {
        String noOffsetDateTimeStr = datetimeStr.substring(0, 12);
        TemporalAccessor temporal = CCYYMMDDHHMM_DATETIME_FORMATTER.parse(noOffsetDateTimeStr);
        ZoneOffset offset = parseOffset(12, datetimeStr);

        LocalDate localDate = temporal.query(TemporalQueries.localDate());
        LocalTime localTime = temporal.query(TemporalQueries.localTime());

        return OffsetDateTime.of(LocalDateTime.of(localDate, localTime), offset);
    }

    /**
     * Decodes the two hour and two minute digits after 'Z', mirroring formatOffset: "Z0530" gives
     * +05:30 and "Z1930" gives -05:30, while hours up to 12 stay positive.
     */
    private static ZoneOffset parseOffset(int startOffset, String datetimeStr){
        if (datetimeStr.length() > startOffset && 'Z' == datetimeStr.charAt(startOffset) ) {
            String offsetSign = "+";
            String hh = datetimeStr.substring(startOffset + 1, startOffset + 3);
            String mm = datetimeStr.substring(startOffset + 3, startOffset + 5);
            // hours above 12 encode negative offsets: Z2300 -> -01:00, Z2200 -> -02:00, ...
            int hhValue = Integer.valueOf(hh);
            if (hhValue > 12) {
                hhValue = 24 - hhValue;
                hh = String.format("%02d", hhValue);
                offsetSign = "-";
            }
            return ZoneOffset.of(offsetSign.concat(hh.concat(mm)));
        }
        return ZoneOffset.UTC;
    }

    /**
     * Looks for an offset only when the text contains a sign or 'Z'; the hyphens in an ISO date
     * also pass this test, in which case the query can still return null.
     */
    private static ZoneOffset getOffset(TemporalAccessor temporalAccessor, String inputStr) {
        if (inputStr.contains("Z") || inputStr.contains("+") || inputStr.contains("-")) {
            return temporalAccessor.query(TemporalQueries.offset());
        }
        return null;
    }

    /**
     * Adjusts only codes whose year has one or two digits; other codes and a null code return the
     * input unchanged.
     */
    private static Temporal checkCentury(String dataFormat, Temporal temporal) {
        if (dataFormat == null) {
            return temporal;
        }
        switch (dataFormat) {
        case "YYMMDD":
        case "YYMM":
        case "YYWW":
        case "YYWWD":
        case "MMDDYY":
        case "YY":
        case "YYS":
        case "YYDDD":
        case "YYMMMDD":
        case "DDMMYY":
        case "YYMMA":
        case "MMYY":
        case "YDDD":
            // The two low year digits are compared with the cutoff, e.g. with a cutoff of 44, 2050
            // becomes 1950 while 2030 stays.
            long decade = temporal.getLong(YEAR) % 100;
            if (decade > getMaximumYearForCurrentCentury()) { // CC set to previous century
                return temporal.minus(100, ChronoUnit.YEARS);
            } else { // default CC set to current century
                return temporal;
            }
        default:
            return temporal;
        }
    }

    /**
     * Computed from the clock on each call, unlike CURRENT_YEAR: (2024 - 80) % 100 = 44, so
     * two-digit years 45 to 99 are moved back a century and 00 to 44 are kept.
     */
    public static long getMaximumYearForCurrentCentury() {
        return (LocalDate.now().getYear() - START_YEAR_SUBTRAHEND) % 100;
    }

}
