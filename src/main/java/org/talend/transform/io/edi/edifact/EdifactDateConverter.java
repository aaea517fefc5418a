/*
 * Converts EDIFACT date and time values, identified by a numeric format qualifier, to and from ISO
 * text. Reading goes through asLocalDateTimeString, which sorts the code into the date, date-time
 * or time group and passes the digits to the matching parser. Writing goes through
 * fromLocalDateTimeString, which formats time and date-time codes itself and leaves date codes to
 * fromLocalDate. The formatters and CLOCK come from EdiDateConverter. A code outside the lists
 * ends in IllegalArgumentException, on the writing side once the ISO input has parsed.
 */
package org.talend.transform.io.edi.edifact;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.Year;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

import org.talend.transform.io.edi.EdiDateConverter;

public class EdifactDateConverter extends EdiDateConverter {

	public static String asLocalDateTimeString(String s, int ediFormat) {
		// A null value gives null before the code is checked, so even an unsupported code does not
		// throw for null.
		if (s == null) {
			return null;
		} else if (isDate(ediFormat)) {
			// Date codes carry no time of day, so the parsed LocalDate is widened to a
			// LocalDateTime by the inherited helper before it is turned into text.
			return asString(asLocalDateTime(asLocalDate(s, ediFormat)));
		} else if (isDateTime(ediFormat)) {
			return asString(asLocalDateTime(s, ediFormat));
		} else if (isTime(ediFormat)) {
			return asString(asLocalTime(s, ediFormat));
		}
		throw new IllegalArgumentException("Unsupported EDIFACT date/time format: " + ediFormat);
	}

	/**
	 * The three group checks cover separate codes, so each supported code reaches exactly one
	 * branch of asLocalDateTimeString.
	 */
	private static boolean isDate(int ediFormat) {
		switch (ediFormat) {
			case 2 : /* fall through */
			case 3 : /* fall through */
			case 101 : /* fall through */
			case 102 : /* fall through */
			case 103 : /* fall through */
			case 105 : /* fall through */
			case 106 : /* fall through */
			case 107 : /* fall through */
			case 108 : /* fall through */
			case 109 : /* fall through */
			case 110 : /* fall through */
			case 600 : /* fall through */
			case 601 : /* fall through */
			case 602 : /* fall through */
			case 609 : /* fall through */
			case 610 : /* fall through */
			case 615 : /* fall through */
			case 616 : {
				return true;
			}
			default : {
				return false;
			}
		}
	}

	private static boolean isDateTime(int ediFormat) {
		switch (ediFormat) {
			case 201 : /* fall through */
			case 202 : /* fall through */
			case 203 : /* fall through */
			case 204 : /* fall through */
			case 304 : {
				return true;
			}
			default : {
				return false;
			}
		}
	}

	private static boolean isTime(int ediFormat) {
		switch (ediFormat) {
			case 401 : /* fall through */
			case 402 : {
				return true;
			}
			default : {
				return false;
			}
		}
	}

	private static LocalDate asLocalDate(String s, int ediFormat) {
		TemporalAccessor ta = null;
		switch (ediFormat) {
			case 2 : {
				return LocalDate.parse(s, DDMMYY_FORMATTER);
			}
			case 3 : {
				return LocalDate.parse(s, MMDDYY_FORMATTER);
			}
			case 101 : {
				return LocalDate.parse(s, YYMMDD_FORMATTER);
			}
			case 102 : {
				return LocalDate.parse(s, CCYYMMDD_FORMATTER);
			}
			case 103 : {
				return LocalDate.parse(s, YYWWD_FORMATTER);
			}
			case 105 : {
				return LocalDate.parse(s, YYDDD_FORMATTER);
			}
			case 106 : { // MMDD
				MonthDay md = MonthDay.parse(s, MMDD_FORMATTER);
				// Codes 106 to 110 carry no year, so the current year from CLOCK fills it in. A 29
				// February read in a non-leap year becomes 28 February, as Year.atMonthDay adjusts
				// it.
				return Year.now(CLOCK).atMonthDay(md); // year is missing
			}
			case 107 : { // DDD
				ta = DDD_FORMATTER.parse(s);
				// Day 366 read in a non-leap current year makes ofYearDay throw DateTimeException.
				return LocalDate.ofYearDay(Year.now(CLOCK).getValue(), ta.get(ChronoField.DAY_OF_YEAR)); // year is missing
			}
			case 108 : { // WW (year is missing)
				// The current year text is put in front of the week digits so that the YYYYWW
				// formatter can parse the pair.
				return LocalDate.parse(Year.now(CLOCK).format(YYYY_FORMATTER) + s, YYYYWW_FORMATTER);
			}
			case 109 : { // MM (year is missing)
				// e.g. 03 becomes the first of March of the current year.
				return LocalDate.of(Year.now(CLOCK).getValue(), Integer.parseInt(s), 1);
			}
			case 110 : { // DD (year is missing)
				// e.g. 15 becomes 15 January of the current year; the day is always placed in
				// January.
				return LocalDate.of(Year.now(CLOCK).getValue(), 1, Integer.parseInt(s));
			}
			case 600 : { // UCS 00 YY
				// The text holds only the century digits; appending 00 turns 20 into 2000, read as
				// 1 January of that year.
				s = s + "00";
				return Year.parse(s, YYYY_FORMATTER).atDay(1);
			}
			case 601 : { // UCS YY
				// Year-only and year-month codes resolve to the first day of the year or month.
				return Year.parse(s, YY_FORMATTER).atDay(1);
			}
			case 602 : { // UCS YYYY
				return Year.parse(s, YYYY_FORMATTER).atDay(1);
			}
			case 609 : { // UCS YYMM
				return YearMonth.parse(s, YYMM_FORMATTER).atDay(1);
			}
			case 610 : { // UCS YYYYMM
				return YearMonth.parse(s, YYYYMM_FORMATTER).atDay(1);
			}
			case 615 : { // UCS YYWW
				return LocalDate.parse(s, YYWW_FORMATTER);
			}
			case 616 : { // UCS YYYYWW
				return LocalDate.parse(s, YYYYWW_FORMATTER);
			}
			default : {
				throw new IllegalArgumentException("Unsupported EDIFACT date format: " + ediFormat);
			}
		}
	}

	/**
	 * This is the reverse of asLocalDateTimeString: date codes write the date part of the ISO
	 * date-time, date-time codes the date and time, time codes the ISO time.
	 */
	public static String fromLocalDateTimeString(String s, int ediFormat) {
		if (isTime(ediFormat)) {
			// Code 401 writes hours and minutes, and 402 also writes seconds; the input must be
			// ISO time text such as 10:30:15.
			return LocalTime.parse(s).format(ediFormat == 401 ? HHMM_FORMATTER : HHMMSS_FORMATTER);
		}
		// Non-time codes need a full ISO date-time with a time part, e.g. 2024-03-05T10:30:00; a
		// bare date does not parse here.
		LocalDateTime dateTime = LocalDateTime.parse(s, DateTimeFormatter.ISO_DATE_TIME);
		switch (ediFormat) {
			case 201 : {
				return dateTime.format(YYMMDDHHMM_FORMATTER);
			}
			case 202 : {
				return dateTime.format(YYMMDDHHMMSS_FORMATTER);
			}
			case 203 : {
				return dateTime.format(YYYYMMDDHHMM_FORMATTER);
			}
			case 204 : /* fall through */
			case 304 : {
				return dateTime.format(YYYYMMDDHHMMSS_FORMATTER);
			}
			default : {
				// Date codes keep only the date part, and an unsupported code throws inside
				// fromLocalDate.
				return fromLocalDate(dateTime.toLocalDate(), ediFormat);
			}
		}
	}

	public static String fromLocalDate(LocalDate date, int ediFormat) {
		switch (ediFormat) {
			case 2 : {
				return date.format(DDMMYY_FORMATTER);
			}
			case 3 : {
				return date.format(MMDDYY_FORMATTER);
			}
			case 101 : {
				return date.format(YYMMDD_FORMATTER);
			}
			case 102 : {
				return date.format(CCYYMMDD_FORMATTER);
			}
			case 103 : {
				return date.format(YYWWD_FORMATTER);
			}
			case 105 : {
				return date.format(YYDDD_FORMATTER);
			}
			case 106 : { // MMDD
				MonthDay md = MonthDay.of(date.getMonth(), date.getDayOfMonth());
				return md.format(MMDD_FORMATTER);
			}
			case 107 : { // DDD
				return date.format(DDD_FORMATTER);
			}
			case 108 : { // WW
				return date.format(WW_FORMATTER);
			}
			case 109 : { // MM
				return date.format(MM_FORMATTER);
			}
			case 110 : { // DD
				return date.format(DD_FORMATTER);
			}
			case 600 : { // UCS 00 YY
				String year = date.format(YYYY_FORMATTER);
				// Keeps the first two characters of the year text, the century digits that the
				// reader pads back with 00.
				return year.substring(0, 2);
			}
			case 601 : { // UCS YY
				return date.format(YY_FORMATTER);
			}
			case 602 : { // UCS YYYY
				return date.format(YYYY_FORMATTER);
			}
			case 609 : { // UCS YYMM
				return date.format(YYMM_FORMATTER);
			}
			case 610 : { // UCS YYYYMM
				return date.format(YYYYMM_FORMATTER);
			}
			case 615 : { // UCS YYWW
				return date.format(YYWW_FORMATTER);
			}
			case 616 : { // UCS YYYYWW
				return date.format(YYYYWW_FORMATTER);
			}
			default : {
				throw new IllegalArgumentException("Unsupported EDIFACT date format: " + ediFormat);
			}
		}
	}

	private static LocalDateTime asLocalDateTime(String s, int ediFormat) {
		switch (ediFormat) {
			case 201 : {
				return LocalDateTime.parse(s, YYMMDDHHMM_FORMATTER);
			}
			case 202 : {
				return LocalDateTime.parse(s, YYMMDDHHMMSS_FORMATTER);
			}
			case 203 : {
				return LocalDateTime.parse(s, YYYYMMDDHHMM_FORMATTER);
			}
			case 204 : {
				return LocalDateTime.parse(s, YYYYMMDDHHMMSS_FORMATTER);
			}
			case 304 : {
				// Code 304 is accepted only with 14 characters. Other lengths leave the switch and
				// reach the throw below, as do codes not listed.
				if (s.length() == 14)
					return LocalDateTime.parse(s, YYYYMMDDHHMMSS_FORMATTER);
			}
		}
		throw new IllegalArgumentException("Unsupported EDIFACT datetime format: " + ediFormat);
	}

	private static LocalTime asLocalTime(String s, int ediFormat) {
		switch (ediFormat) {
			case 401 : {
				return LocalTime.parse(s, HHMM_FORMATTER);
			}
			case 402 : {
				return LocalTime.parse(s, HHMMSS_FORMATTER);
			}
			default : {
				throw new IllegalArgumentException("Unsupported EDIFACT time format: " + ediFormat);
			}
		}
	}

}
