/*
 * Converts between ISO 8601 text and Avro logical values: dates become days since 1970-01-01,
 * times of day become milliseconds, timestamps become epoch milliseconds, and durations become a
 * fixed value built from AvroDuration bytes. Parsing accepts both basic and extended forms, chosen
 * by string length or by a dash in the date part. Formatting always produces the extended form in
 * UTC. The text "0000-00-00" maps to a fixed sentinel day count in both directions.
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

public class AvroDateConverter {

	public static final DateTimeFormatter ISO_LOCAL_DATE_TIME = DateTimeFormatter.BASIC_ISO_DATE.withZone(ZoneOffset.UTC);

	private static final DateTimeFormatter ISO8601_DATE_FMT = DateTimeFormatter.ISO_DATE.withZone(ZoneOffset.UTC); // 2000-01-01

	private static final DateTimeFormatter BASIC_DATE_FMT = DateTimeFormatter.BASIC_ISO_DATE.withZone(ZoneOffset.UTC); // 20000101

	private static final DateTimeFormatter ISO8601_TIME_FMT = DateTimeFormatter.ISO_TIME.withZone(ZoneOffset.UTC); // 10:15:30;

	private static final DateTimeFormatter BASIC_TIME_FMT = DateTimeFormatter.ofPattern("HHmmss").withZone(ZoneOffset.UTC); // 101530

	private static final DateTimeFormatter ISO8601_DATETIME_FMT = DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneOffset.UTC); // 2018-07-10T10:28:21.199+02:00

	private static final DateTimeFormatter BASIC_DATETIME_FMT = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss[XXX][X]").withZone(ZoneOffset.UTC); // 20180710T102821Z;

	private static final LocalDate EPOCH_DATE = LocalDate.of(1970, 1, 1);

	private static final String ZERO_ISODATE = "0000-00-00";
	private static final int ZERO_AVRODATE = -170999002;

	/**
	 * Six-character input gets a "20" prefix, so "180710" becomes "20180710" and parses as
	 * 2018-07-10. Eight characters are read as the basic form, and anything else as the extended
	 * form, e.g. "1970-01-11" gives 10.
	 */
	public static int toAvroDate(String iso8601) {
		LocalDate ld = null;
		String dateStr = iso8601;
		if (dateStr.length() == 6) {
			dateStr = "20" + dateStr;
		}
		if (dateStr.length() == 8) {
			ld = LocalDate.parse(dateStr, BASIC_DATE_FMT);
		} else {
			if (ZERO_ISODATE.equals(dateStr)) {
				return ZERO_AVRODATE;
			} else {
				ld = LocalDate.parse(iso8601, ISO8601_DATE_FMT);
			}
		}
		// Dates before 1970 give negative counts.
		return (int) ChronoUnit.DAYS.between(EPOCH_DATE, ld);
	}

	/**
	 * Four characters get seconds appended, so "1015" becomes "101500" and then 10:15:00, which is
	 * 36,900,000 ms.
	 */
	public static int toAvroTimeMillis(String iso8601) {
		LocalTime lt = null;
		String timeStr = iso8601;
		if (timeStr.length() == 4) {
			timeStr += "00";
		}
		if (timeStr.length() == 6) {
			lt = LocalTime.parse(timeStr, BASIC_TIME_FMT);
		} else {
			lt = LocalTime.parse(timeStr, ISO8601_TIME_FMT);
		}
		// Integer division drops any precision finer than a millisecond.
		return (int) (lt.toNanoOfDay() / 1000000);
	}

	public static long toAvroTimestampMillis(String iso8601) {
		// A dash in the date part marks the extended format. The zone is normalized and added before parsing.
		OffsetDateTime dt = OffsetDateTime.parse(addMissingTimeZone(normalizeZeroTimeZone(iso8601)), iso8601.lastIndexOf('-', 7) >= 0 ? ISO8601_DATETIME_FMT : BASIC_DATETIME_FMT); // 2018-07-10T11:00:15.788+02:00
		return dt.toInstant().toEpochMilli();
	}

	public static Object toAvroDuration(Schema schema, String iso8601) {
		AvroDuration d = AvroDuration.fromIsoDuration(iso8601);
		return AvroUtils.createFixed(schema, d.getBytes());
	}

	/**
	 * Input with no "Z" and no "+" keeps a dash after index 10 as a negative offset, as in
	 * "...T10:28:21-05:00". The date dashes at indexes 4 and 7 don't count, so a bare local time
	 * gets "Z" and is treated as UTC.
	 */
	private static String addMissingTimeZone(String iso8601) {
		if (!iso8601.contains("Z") && !iso8601.contains("+")) {
			if (iso8601.lastIndexOf('-') > 10) {
				return iso8601;
			}
			return iso8601 + "Z";
		}
		return iso8601;
	}

	private static String normalizeZeroTimeZone(String iso8601) {
		if (iso8601.endsWith("+0000")) {
			return iso8601.replace("+0000", "+00:00");
		}
		return iso8601;
	}

	/**
	 * The sentinel is checked before any day arithmetic, so it round-trips back to "0000-00-00".
	 */
	public static String fromAvroDate(int avroDate) {
		if (avroDate == ZERO_AVRODATE) {
			return ZERO_ISODATE;
		}
		LocalDate ld = EPOCH_DATE.plusDays(avroDate);
		return ISO8601_DATE_FMT.format(ld);
	}

	public static String fromAvroTimeMillis(int avroTimeMillis) {
		// The multiplication uses a long literal, because 86,399,999 ms times 1,000,000 would
		// overflow an int.
		LocalTime lt = LocalTime.ofNanoOfDay(avroTimeMillis * 1000000L);
		return ISO8601_TIME_FMT.format(lt);
	}

	public static String fromAvroTimestampMillis(long avroTimeMillis) {
		// The output ends in "Z" for UTC, e.g. 0 gives "1970-01-01T00:00:00Z".
		OffsetDateTime ot = OffsetDateTime.ofInstant(Instant.ofEpochMilli(avroTimeMillis), ZoneOffset.UTC);
		return DateTimeFormatter.ISO_DATE_TIME.format(ot);
	}

	/**
	 * The bytes are decoded by AvroDuration.fromBytes and returned as its ISO text.
	 */
	public static String fromAvroDuration(byte[] content) {
		AvroDuration d = AvroDuration.fromBytes(content);
		return d.toString();
	}

}
