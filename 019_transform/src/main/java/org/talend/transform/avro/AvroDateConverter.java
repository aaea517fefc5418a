/*
 * Converts between string dates and times and Avro logical-type values. Dates become days since
 * 1970-01-01, times of day become milliseconds since midnight, timestamps become epoch
 * milliseconds, and durations go through AvroDuration into a fixed value. Each to* method picks a
 * parser from the input's length or punctuation, so it accepts both basic (no separators) and
 * extended ISO 8601 forms. All formatters are pinned to UTC, and the from* methods always emit
 * extended forms, so a basic input does not come back in the same shape.
 */
package org.talend.transform.avro;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.apache.avro.Schema;

/**
 * Utility class to convert back/from avro dates.
 */
public class AvroDateConverter {
    public static final DateTimeFormatter ISO_LOCAL_DATE_TIME = DateTimeFormatter.BASIC_ISO_DATE.withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO8601_DATE_FMT = DateTimeFormatter.ISO_DATE.withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter BASIC_DATE_FMT = DateTimeFormatter.BASIC_ISO_DATE.withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO8601_TIME_FMT = DateTimeFormatter.ISO_TIME.withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter BASIC_TIME_FMT = DateTimeFormatter.ofPattern("HHmmss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO8601_DATETIME_FMT = DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneOffset.UTC);
    // Zone offset is optional, either as +HH:MM or +HH
    private static final DateTimeFormatter BASIC_DATETIME_FMT = DateTimeFormatter
            .ofPattern("yyyyMMdd'T'HHmmss[XXX][X]").withZone(ZoneOffset.UTC);

    private final static LocalDate EPOCH_DATE = LocalDate.of(1970, 1, 1);

    private final static String ZERO_ISODATE = "0000-00-00";

    /**
     * Sentinel paired with ZERO_ISODATE, which is not a real calendar date; toAvroDate returns it
     * for "0000-00-00" and fromAvroDate maps it back, so that value round-trips.
     */
    private final static int ZERO_AVRODATE = -170999002;

    public static int toAvroDate(String iso8601) {
        LocalDate ld = null;
        String dateStr = iso8601;
        // A six-character input is read as yyMMdd in the 2000s: "240315" becomes "20240315" and
        // then takes the basic branch.
        if (dateStr.length() == 6) {
            dateStr = "20" + dateStr;
        }
        if (dateStr.length() == 8) {
            ld = LocalDate.parse(dateStr, BASIC_DATE_FMT);
        } else {
            if (ZERO_ISODATE.equals(dateStr)) {
                return ZERO_AVRODATE;
            }
            ld = LocalDate.parse(iso8601, ISO8601_DATE_FMT);
        }

        // Negative for dates before 1970; for example "19700102" and "1970-01-02" both give 1.
        return (int) ChronoUnit.DAYS.between(EPOCH_DATE, ld);
    }

    public static int toAvroTimeMillis(String iso8601) {
        LocalTime lt = null;
        String timeStr = iso8601;
        // "HHmm" gains zero seconds, so "1230" becomes "123000", which is 12 h 30 min and yields
        // 45,000,000 ms.
        if (timeStr.length() == 4) {
            timeStr += "00";
        }
        if (timeStr.length() == 6) {
            lt = LocalTime.parse(timeStr, BASIC_TIME_FMT);
        } else {
            lt = LocalTime.parse(timeStr, ISO8601_TIME_FMT);
        }
        // A valid LocalTime gives at most 86,399,999, so the int cast cannot overflow; digits
        // below the millisecond are truncated.
        return (int) (lt.toNanoOfDay() / 1_000_000);
    }

    /**
     * "+0000" is rewritten before the zone check, so it is kept and no "Z" is added. A '-'
     * within the date part selects the extended ISO parser; otherwise the basic one is used.
     */
    public static long toAvroTimestampMillis(String iso8601) {
        // Add zone offset if missing
        OffsetDateTime dt = OffsetDateTime.parse(addMissingTimeZone(normalizeZeroTimeZone(iso8601)),
                (iso8601.indexOf('-') >= 0 && iso8601.indexOf('-') < 8) ? ISO8601_DATETIME_FMT : BASIC_DATETIME_FMT);
        // The parsed offset is applied here, so "1970-01-01T01:00:00+01:00" gives 0.
        return dt.toInstant().toEpochMilli();
    }

    public static Object toAvroDuration(Schema schema, String iso8601) {
        AvroDuration d = AvroDuration.fromIsoDuration(iso8601);
        return AvroUtils.createFixed(schema, d.getBytes());
    }

    private static String addMissingTimeZone(String iso8601) {
        if (iso8601.contains("Z") || iso8601.contains("+")) {
            // Ok here. keep it as is.
            return iso8601;
        } else {
            // Any '-' after the ten-character yyyy-MM-dd prefix must start a negative offset.
            // "2024-03-15T10:00:00" (last '-' at 7) and "20240315T100000" (none, -1) gain "Z",
            // while "2024-03-15T10:00:00-05:00" (last '-' at 19) is left as it is.
            if (iso8601.lastIndexOf('-') <= 10) {
                // No zone offset and no '-' within the time part (date smaller than yyyy-MM-dd)
                // So add zero offset (Z)
                return iso8601 + "Z"; // add missing zone
            } else {
                return iso8601;
            }
        }
    }

    private static String normalizeZeroTimeZone(String iso8601) {
        // "20240315T100000+0000" becomes "20240315T100000+00:00", the colon form the offset
        // parsers accept.
        if (iso8601.endsWith("+0000")) {
            return iso8601.replace("+0000", "+00:00");
        } else {
            return iso8601;
        }
    }

    public static String fromAvroDate(int avroDate) {
        if (avroDate == ZERO_AVRODATE)
            return ZERO_ISODATE;

        LocalDate ld = EPOCH_DATE.plusDays(avroDate);
        return ISO8601_DATE_FMT.format(ld);
    }

    public static String fromAvroTimeMillis(int avroTimeMillis) {
        // The long cast keeps the multiplication from overflowing int; a negative value, or a full
        // day or more, makes ofNanoOfDay throw.
        LocalTime lt = LocalTime.ofNanoOfDay((long) avroTimeMillis * 1_000_000);
        return ISO8601_TIME_FMT.format(lt);
    }

    public static String fromAvroTimestampMillis(long avroTimeMillis) {
        // The zone is always UTC, so 0 formats as "1970-01-01T00:00:00Z" whatever offset the
        // original string carried.
        OffsetDateTime ot = OffsetDateTime.ofInstant(Instant.ofEpochMilli(avroTimeMillis), ZoneOffset.UTC);
        return DateTimeFormatter.ISO_DATE_TIME.format(ot);
    }

    public static String fromAvroDuration(byte[] content) {
        AvroDuration d = AvroDuration.fromBytes(content);
        return d.toString();
    }
}
