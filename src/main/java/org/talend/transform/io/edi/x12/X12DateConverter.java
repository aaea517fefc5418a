/*
 * Converts X12 date and time strings, whose layout is chosen by a C1250Format code, to and from a
 * LocalDateTime-based form. The two public dispatchers test the code against C1250Format's
 * category predicates in a fixed order. Each then hands off to a private parse/format pair for
 * that category: year, year-month, month-day, month, day, date, date-time or time. Range codes are
 * split into separate start and end codes, both when a C1251Date is built and when a start/end
 * pair is formatted back. Small string helpers swap three-letter month text and quarter digits for
 * the numeric forms that the formatters from the EdiDateConverter hierarchy read and write.
 */
package org.talend.transform.io.edi.x12;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.MonthDay;
import java.time.Year;
import java.time.YearMonth;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Map;

import org.talend.transform.io.edi.EdiDateConverter;

/**
 * Holds no state of its own; the formatters, MONTH_TO_NUM, CLOCK, asString and the asLocalDateTime
 * overloads used below come from the superclass hierarchy, so their exact layouts live there.
 */
public class X12DateConverter extends EdiDateConverter {
    /**
     * Parses into the narrowest java.time type for the code's category, widens it with the
     * matching asLocalDateTime overload, and renders it with asString, so every category comes out
     * in one common string form.
     */
    public static String asLocalDateTimeString(String date, C1250Format ediFormat) {

        // A null input short-circuits to null before the format is looked at, so a null ediFormat
        // only fails for a non-null date.
        if (date == null) {
            return null;
        } else if (C1250Format.isYear(ediFormat)) {
            return asString(asLocalDateTime(asYear(date, ediFormat)));
        } else if ((C1250Format.isDate(ediFormat))) {
            return asString(asLocalDateTime(asLocalDate(date, ediFormat)));
        } else if ((C1250Format.isDateTime(ediFormat))) {
            return asString(asLocalDateTime(date, ediFormat));
        } else if ((C1250Format.isYearMonth(ediFormat))) {
            return asString(asLocalDateTime(asYearMonth(date, ediFormat)));
        } else if ((C1250Format.isMonthDay(ediFormat))) {
            return asString(asLocalDateTime(asMonthDay(date, ediFormat)));
        } else if ((C1250Format.isMonth(ediFormat))) {
            return asString(asLocalDateTime(asMonth(date, ediFormat)));
        } else if ((C1250Format.isDay(ediFormat))) {
            return asString(asLocalDateTime(asDay(date, ediFormat)));
        } else if ((C1250Format.isTime(ediFormat))) {
            return asString(asLocalDateTime(asLocalTime(date, ediFormat)));
        } else {
            // Reached when no predicate accepts the code, including range codes, which must go
            // through c1251Datefrom instead.
            throw new IllegalArgumentException("Unsupported X12 date/time format: " + ediFormat);
        }
    }

    /**
     * Inverse of asLocalDateTimeString: each branch keeps only the part of the LocalDateTime that
     * its category can express and formats it, so round trips lose whatever fields the code does
     * not carry.
     */
    public static String fromLocalDateTimeString(LocalDateTime date, C1250Format ediFormat) {
        if (date == null) {
            return null;
        } else if (C1250Format.isYear(ediFormat)) {
            // Only the date part is passed on; the time of day is discarded for all date-only
            // categories.
            return fromYear(date.toLocalDate(), ediFormat);
        } else if ((C1250Format.isDate(ediFormat))) {
            return fromLocalDate(date.toLocalDate(), ediFormat);
        } else if ((C1250Format.isDateTime(ediFormat))) {
            return fromLocalDateTime(date, ediFormat);
        } else if ((C1250Format.isYearMonth(ediFormat))) {
            return fromYearMonth(date.toLocalDate(), ediFormat);
        } else if ((C1250Format.isMonthDay(ediFormat))) {
            return fromMonthDay(date.toLocalDate(), ediFormat);
        } else if ((C1250Format.isMonth(ediFormat))) {
            return fromMonth(date.toLocalDate(), ediFormat);
        } else if ((C1250Format.isDay(ediFormat))) {
            return fromDay(date.toLocalDate(), ediFormat);
        } else if ((C1250Format.isTime(ediFormat))) {
            // Only the time part is passed on, so the calendar date is dropped for time codes.
            return fromLocalTime(date.toLocalTime(), ediFormat);
        } else {
            throw new IllegalArgumentException("Unsupported X12 date/time format: " + ediFormat);
        }
    }

    /**
     * Initialize a {@link C1251Date} by giving a date value {@code date} and format name {@code formatName}
     * representing an {@link C1250Format} enum
     *
     * @param date       the date
     * @param formatName the format name
     * @return a C1251Date
     */
    public static C1251Date c1251Datefrom(String date, String formatName) {
        // Enum valueOf throws IllegalArgumentException for a name that is not a constant and
        // NullPointerException for a null name.
        C1250Format c1250Format = C1250Format.valueOf(formatName);

        // A range code is replaced by the pair of single codes used to read its start and end
        // parts; the pairs here must stay in step with the ones fromC1251Date uses for writing.
        if (C1250Format.isRange(c1250Format)) {
            switch (c1250Format) {
                case DA:
                    return new C1251Date(date, C1250Format.MM, C1250Format.MM);
                case RD:
                    return new C1251Date(date, C1250Format.DB, C1250Format.DB);
                case DTS:
                    return new C1251Date(date, C1250Format.RTS, C1250Format.RTS);
                case RD2:
                    return new C1251Date(date, C1250Format.YY, C1250Format.YY);
                case RD4:
                    return new C1251Date(date, C1250Format.CY, C1250Format.CY);
                case RD5:
                    return new C1251Date(date, C1250Format.CM, C1250Format.CM);
                case RD6:
                    return new C1251Date(date, C1250Format.D6, C1250Format.D6);
                case RD8:
                    return new C1251Date(date, C1250Format.D8, C1250Format.D8);
                case RDM:
                    // RDM is the one range whose two sides differ in category: the start is read
                    // as D6 and the end as MD.
                    return new C1251Date(date, C1250Format.D6, C1250Format.MD);
                case RDT:
                    return new C1251Date(date, C1250Format.DT, C1250Format.DT);
                case RMD:
                    return new C1251Date(date, C1250Format.MD, C1250Format.MD);
                case YMM:
                    // YMM also pairs different codes, Y0 for the start and M0 for the end.
                    return new C1251Date(date, C1250Format.Y0, C1250Format.M0);
            }
        }

        // Non-range codes, and any range code not listed in the switch, use the single-format
        // constructor.
        return new C1251Date(date, c1250Format);
    }

    /**
     * Get the String representation of a start and end dates based on the X12 EDI year format {@code ediFormat}
     *
     * @param startDate  the start date
     * @param endDate    the end date
     * @param ediFormat  the X12 EDI date format
     * @return a String representation of the start and end dates
     */
    public static String fromC1251Date(LocalDateTime startDate, LocalDateTime endDate, String ediFormat) {
        // Unknown names throw here just as in c1251Datefrom, before the range check.
        C1250Format c1250Format = C1250Format.valueOf(ediFormat);

        // Only range codes are accepted; each side is formatted on its own through
        // fromLocalDateTimeString, so a null side yields a null string for that side.
        if (C1250Format.isRange(c1250Format)) {
            String strStartDate = null;
            String strEndDate = null;

            switch (c1250Format) {
                case DA:
                    strStartDate = fromLocalDateTimeString(startDate, C1250Format.MM);
                    strEndDate = fromLocalDateTimeString(endDate, C1250Format.MM);
                    break;
                case RD:
                    strStartDate = fromLocalDateTimeString(startDate, C1250Format.DB);
                    strEndDate = fromLocalDateTimeString(endDate, C1250Format.DB);
                    break;
                case DTS:
                    strStartDate = fromLocalDateTimeString(startDate, C1250Format.RTS);
                    strEndDate = fromLocalDateTimeString(endDate, C1250Format.RTS);
                    break;
                case RD2:
                    strStartDate = fromLocalDateTimeString(startDate, C1250Format.YY);
                    strEndDate = fromLocalDateTimeString(endDate, C1250Format.YY);
                    break;
                case RD4:
                    strStartDate = fromLocalDateTimeString(startDate, C1250Format.CY);
                    strEndDate = fromLocalDateTimeString(endDate, C1250Format.CY);
                    break;
                case RD5:
                    strStartDate = fromLocalDateTimeString(startDate, C1250Format.CM);
                    strEndDate = fromLocalDateTimeString(endDate, C1250Format.CM);
                    break;
                case RD6:
                    strStartDate = fromLocalDateTimeString(startDate, C1250Format.D6);
                    strEndDate = fromLocalDateTimeString(endDate, C1250Format.D6);
                    break;
                case RD8:
                    strStartDate = fromLocalDateTimeString(startDate, C1250Format.D8);
                    strEndDate = fromLocalDateTimeString(endDate, C1250Format.D8);
                    break;
                case RDM:
                    // Mirrors the RDM pairing in c1251Datefrom: D6 for the start and MD for the
                    // end.
                    strStartDate = fromLocalDateTimeString(startDate, C1250Format.D6);
                    strEndDate = fromLocalDateTimeString(endDate, C1250Format.MD);
                    break;
                case RDT:
                    strStartDate = fromLocalDateTimeString(startDate, C1250Format.DT);
                    strEndDate = fromLocalDateTimeString(endDate, C1250Format.DT);
                    break;
                case RMD:
                    strStartDate = fromLocalDateTimeString(startDate, C1250Format.MD);
                    strEndDate = fromLocalDateTimeString(endDate, C1250Format.MD);
                    break;
                case YMM:
                    strStartDate = fromLocalDateTimeString(startDate, C1250Format.Y0);
                    strEndDate = fromLocalDateTimeString(endDate, C1250Format.M0);
                    break;
            }
            // With no end date only the start text is produced; otherwise the two parts are joined
            // by a hyphen, e.g. start "01" and end "03" under DA give "01-03".
            String formatStr = endDate == null ? "%s" : "%s-%s";
            // The String array is passed straight through as the varargs array, so each element
            // fills one %s in order.
            Object[] parts = strEndDate == null ? new String[]{strStartDate} : new String[]{strStartDate, strEndDate};
            return String.format(formatStr, parts);
        } else {
            // Non-range codes are rejected here, even though fromLocalDateTimeString could format
            // them.
            throw new IllegalArgumentException("Unsupported X12 year format: " + ediFormat);
        }
    }

    private static Year asYear(String date, C1250Format ediFormat) {
        switch (ediFormat) {
            case CC:
                // XX to be considered as a two-digit year and thus never a CCYY detected by the caller.
                // So, in order for the parsing to occur, we use CC00 as the pattern.
                // This will mean that if the given CC is 20 then 2000 will be returned.
                date += "00";
                return Year.parse(date, YYYY_FORMATTER);
            case CY:
                return Year.parse(date, YYYY_FORMATTER);
            case YY:
                // YY goes through the two-digit formatter, so the century it yields is whatever
                // that formatter assigns.
                return Year.parse(date, YY_FORMATTER);
            default:
                throw new IllegalArgumentException("Unsupported X12 year format: " + ediFormat);
        }
    }

    private static String fromYear(LocalDate date, C1250Format ediFormat) {
        switch (ediFormat) {
            case CC:
                // The year is formatted at full width first, then only its leading two characters
                // are kept, e.g. 2023 gives "20".
                String year = date.format(YYYY_FORMATTER);
                return year.substring(0, 2);
            case CY:
                return date.format(YYYY_FORMATTER);
            case YY:
                return date.format(YY_FORMATTER);
            default:
                throw new IllegalArgumentException("Unsupported X12 year format: " + ediFormat);
        }
    }

    /**
     * Three of the codes need the input rewritten first, either month text to digits or a quarter
     * digit to a month, before one of the shared formatters can read it.
     */
    private static YearMonth asYearMonth(String date, C1250Format ediFormat) {
        String yyyy_mm = null;
        switch (ediFormat) {
            case CD:
                // CD carries the month as three-letter text at the start, which is swapped for its
                // number before MMYYYY_FORMATTER parses it.
                yyyy_mm = replaceTextMonth(date, 0);
                return YearMonth.parse(yyyy_mm, MMYYYY_FORMATTER);
            case CM:
                return YearMonth.parse(date, YYYYMM_FORMATTER);
            case CQ:
                // The trailing quarter digit becomes that quarter's first month, e.g. "20233"
                // becomes "202307", so a parsed CQ value always lands on month 1, 4, 7 or 10.
                yyyy_mm = replaceTrailingQuarter(date);
                return YearMonth.parse(yyyy_mm, YYYYMM_FORMATTER);
            case TQ:
                return YearMonth.parse(date, MMYY_FORMATTER);
            case YM:
                return YearMonth.parse(date, YYMM_FORMATTER);
            case Y0:
                // For Y0 the month text follows the four year characters, hence position 4.
                yyyy_mm = replaceTextMonth(date, 4);
                return YearMonth.parse(yyyy_mm, YYYYMM_FORMATTER);
            default:
                throw new IllegalArgumentException("Unsupported X12 year/month format: " + ediFormat);
        }
    }

    private static String fromYearMonth(LocalDate date, C1250Format ediFormat) {
        String yyyy_mm = null;
        switch (ediFormat) {
            case CD:
                yyyy_mm = date.format(MMYYYY_FORMATTER);
                // The two-digit month at the start of the MMYYYY text is swapped back to its
                // three-letter form.
                return replaceMonthAsText(yyyy_mm, 0);
            case CM:
                return date.format(YYYYMM_FORMATTER);
            case CQ:
                yyyy_mm = date.format(YYYYMM_FORMATTER);
                // Formats YYYYMM and collapses the month to a quarter digit, e.g. May 2023 gives
                // "202305" and then "20232"; parsing that back yields April, so the month within
                // the quarter is lost.
                return replaceWithQuarter(yyyy_mm, 4);
            case TQ:
                return date.format(MMYY_FORMATTER);
            case YM:
                return date.format(YYMM_FORMATTER);
            case Y0:
                yyyy_mm = date.format(YYYYMM_FORMATTER);
                // Y0 output keeps the four year characters and puts the month text after them.
                return replaceMonthAsText(yyyy_mm, 4);
            default:
                throw new IllegalArgumentException("Unsupported X12 year/month format: " + ediFormat);
        }
    }

    private static MonthDay asMonthDay(String date, C1250Format ediFormat) {
        switch (ediFormat) {
            case MD:
                return MonthDay.parse(date, MMDD_FORMATTER);
            default:
                throw new IllegalArgumentException("Unsupported X12 month/day format: " + ediFormat);
        }
    }

    private static String fromMonthDay(LocalDate date, C1250Format ediFormat) {
        switch (ediFormat) {
            case MD:
                return date.format(MMDD_FORMATTER);
            default:
                throw new IllegalArgumentException("Unsupported X12 month/day format: " + ediFormat);
        }
    }

    private static Month asMonth(String date, C1250Format ediFormat) {
        switch (ediFormat) {
            case MM:
                // Month.of throws DateTimeException for numbers outside 1 to 12, and parseInt
                // throws NumberFormatException for non-digits.
                return Month.of(Integer.parseInt(date));
            case M0:
                // The whole string after the swap is parsed as the number, so any characters after
                // the three-letter text become part of it.
                String month = replaceTextMonth(date, 0);
                return Month.of(Integer.parseInt(month));
            default:
                throw new IllegalArgumentException("Unsupported X12 month format: " + ediFormat);
        }
    }

    private static String fromMonth(LocalDate date, C1250Format ediFormat) {
        switch (ediFormat) {
            case MM:
                return date.format(MM_FORMATTER);
            case M0:
                String month = date.format(MM_FORMATTER);
                // Falls back to the numeric month when getMonthText finds no matching text.
                return getMonthText(month);
            default:
                throw new IllegalArgumentException("Unsupported X12 month format: " + ediFormat);
        }
    }

    private static int asDay(String date, C1250Format ediFormat) {
        switch (ediFormat) {
            case DD:
                // Only digits are checked here; the day number is not range-checked before it is
                // passed to asLocalDateTime.
                return Integer.parseInt(date);
            default:
                throw new IllegalArgumentException("Unsupported X12 day format: " + ediFormat);
        }
    }

    private static String fromDay(LocalDate date, C1250Format ediFormat) {
        switch (ediFormat) {
            case DD:
                return date.format(DD_FORMATTER);
            default:
                throw new IllegalArgumentException("Unsupported X12 day format: " + ediFormat);
        }
    }

    private static LocalDate asLocalDate(String date, C1250Format ediFormat) {
        switch (ediFormat) {
            case D6:
                return LocalDate.parse(date, YYMMDD_FORMATTER);
            case D8:
                return LocalDate.parse(date, CCYYMMDD_FORMATTER);
            case DB:
                return LocalDate.parse(date, MMDDYYYY_FORMATTER);
            case EH:
                // EH input is one character shorter than what TU reads with the same formatter, so
                // a leading "0" is added, e.g. "3045" becomes "03045"; fromLocalDate removes it
                // again.
                date = "0" + date;
                return LocalDate.parse(date, YYDDD_FORMATTER);
            case KA:
                // The month text sits after the first two characters, so it is swapped for digits
                // at position 2 before the YYMMDD parse.
                date = replaceTextMonth(date, 2);
                return LocalDate.parse(date, YYMMDD_FORMATTER);
            case TC:
                TemporalAccessor parsedDate = DDD_FORMATTER.parse(date);
                // TC carries only a day of year, so the year comes from CLOCK at parse time; the
                // result therefore depends on the clock, and day 366 throws DateTimeException in a
                // non-leap year.
                return LocalDate.ofYearDay(Year.now(CLOCK).getValue(), parsedDate.get(ChronoField.DAY_OF_YEAR));
            case TT:
                return LocalDate.parse(date, MMDDYY_FORMATTER);
            case TU:
                return LocalDate.parse(date, YYDDD_FORMATTER);
            case Y0:
                return LocalDate.parse(date, YYYYLLL_FORMATTER);
            default:
                throw new IllegalArgumentException("Unsupported X12 date format: " + ediFormat);
        }
    }

    private static String fromLocalDate(LocalDate date, C1250Format ediFormat) {
        switch (ediFormat) {
            case D6:
                return date.format(YYMMDD_FORMATTER);
            case D8:
                return date.format(CCYYMMDD_FORMATTER);
            case DB:
                return date.format(MMDDYYYY_FORMATTER);
            case EH:
                String yyDDD = date.format(YYDDD_FORMATTER);
                // Drops the first character of the TU form, reversing the zero padding added when
                // parsing EH.
                return yyDDD.substring(1);
            case KA:
                String yymmdd = date.format(YYMMDD_FORMATTER);
                // Formats digits first and then swaps the two-digit month at position 2 for its
                // text, the reverse of the KA parse.
                return replaceMonthAsText(yymmdd, 2);
            case TC:
                // Only the day of year is written, so the year is not kept and is replaced by the
                // clock's year on the way back.
                return date.format(DDD_FORMATTER);
            case TT:
                return date.format(MMDDYY_FORMATTER);
            case TU:
                return date.format(YYDDD_FORMATTER);
            case Y0:
                return date.format(YYYYLLL_FORMATTER);
            default:
                throw new IllegalArgumentException("Unsupported X12 date format: " + ediFormat);
        }
    }

    /**
     * The three date-time codes parse straight to LocalDateTime with no rewriting, so the input
     * must match the formatter exactly, including its length.
     */
    private static LocalDateTime asLocalDateTime(String date, C1250Format ediFormat) {
        switch (ediFormat) {
            case DT:
                return LocalDateTime.parse(date, YYYYMMDDHHMM_FORMATTER);
            case TR:
                return LocalDateTime.parse(date, DDMMYYHHMM_FORMATTER);
            case RTS:
                return LocalDateTime.parse(date, YYYYMMDDHHMMSS_FORMATTER);
            default:
                throw new IllegalArgumentException("Unsupported X12 date format: " + ediFormat);
        }
    }

    private static String fromLocalDateTime(LocalDateTime date, C1250Format ediFormat) {
        switch (ediFormat) {
            case DT:
                return date.format(YYYYMMDDHHMM_FORMATTER);
            case TR:
                return date.format(DDMMYYHHMM_FORMATTER);
            case RTS:
                return date.format(YYYYMMDDHHMMSS_FORMATTER);
            default:
                throw new IllegalArgumentException("Unsupported X12 date format: " + ediFormat);
        }
    }

    /**
     * TM and TS differ only in whether seconds are present, so the formatter must match the
     * input's length.
     */
    private static LocalTime asLocalTime(String time, C1250Format ediFormat) {
        switch (ediFormat) {
            case TM:
                return LocalTime.parse(time, HHMM_FORMATTER);
            case TS:
                return LocalTime.parse(time, HHMMSS_FORMATTER);
            default:
                throw new IllegalArgumentException("Unsupported X12 time format: " + ediFormat);
        }
    }

    private static String fromLocalTime(LocalTime time, C1250Format ediFormat) {
        switch (ediFormat) {
            case TM:
                return time.format(HHMM_FORMATTER);
            case TS:
                return time.format(HHMMSS_FORMATTER);
            default:
                throw new IllegalArgumentException("Unsupported X12 time format: " + ediFormat);
        }
    }

    // replaces the three-letter month text at pos with its two-digit month number
    private static String replaceTextMonth(String date, int pos) {
        // Takes three characters at pos as the lookup key; pos + 3 past the end throws
        // StringIndexOutOfBoundsException, and a key missing from MONTH_TO_NUM makes the
        // concatenation splice in the text "null".
        String month = date.substring(pos, pos + 3);
        return date.substring(0, pos) + MONTH_TO_NUM.get(month) + date.substring(pos + 3);
    }

    // replaces the two-digit month number at pos with its month text
    private static String replaceMonthAsText(String date, int pos) {
        // The two-digit month at pos must already be present, so this runs only on text produced
        // by a numeric formatter.
        String monthNum = date.substring(pos, pos + 2);
        return date.substring(0, pos) +
                getMonthText(monthNum) +
                ((pos + 2 < date.length()) ? date.substring(pos + 2, date.length()) : "");
    }

    /**
     * Reverse lookup by linear scan of MONTH_TO_NUM: returns the first key, in the map's iteration
     * order, whose value equals the given month number.
     */
    public static String getMonthText(String monthNum) {
        for (Map.Entry<String, String> monthToNum : MONTH_TO_NUM.entrySet()) {
            if (monthToNum.getValue().equals(monthNum)) {
                return monthToNum.getKey();
            }
        }

        // With no matching value the input is returned unchanged, so callers may get digits
        // instead of text.
        return monthNum;
    }

    // the quarter digit is expected to be the last character
    private static String replaceTrailingQuarter(String date) {
        // Stays empty for any last character other than 1 to 4, in which case the trailing
        // character is removed and nothing is appended.
        String m = "";
        switch (date.charAt(date.length() - 1)) {
            case '1':
                m = "01";
                break;
            case '2':
                m = "04";
                break;
            case '3':
                m = "07";
                break;
            case '4':
                m = "10";
                break;
        }

        // Everything before the last character is kept and the two-digit month is appended.
        return date.substring(0, date.length() - 1) + m;
    }

    // example: YYYYMM to YYYY2
    private static String replaceWithQuarter(String date, int pos) {
        // Reads two characters at pos, so the input needs at least pos + 2 characters; non-digits
        // make parseInt throw.
        String monthNum = date.substring(pos, pos + 2);
        int month = Integer.parseInt(monthNum);
        // Numbers outside 0 to 12 leave the text untouched, including any characters after the
        // month.
        if (month < 0 || month > 12) {
            return date;
        } else {
            // Integer division maps months 1 to 3 to quarter 1, 4 to 6 to quarter 2, 7 to 9 to
            // quarter 3 and 10 to 12 to quarter 4, e.g. (11 + 2) / 3 = 4.
            int quarter = (month + 2) / 3;
            // Anything after the two month digits is dropped, so the quarter digit is always the
            // last character.
            return date.substring(0, pos) + String.valueOf(quarter);
        }
    }
}
