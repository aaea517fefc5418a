package org.talend.transform.common.datetime;

import java.time.LocalDate;
import java.time.temporal.Temporal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lenient date and date time conversions between a data format (CCYYMMDD, DDMMYY, CCYYMMDDHHMM,
 * ...) and the normalized form (yyyy-MM-dd, yyyy-MM-ddTHH:mm:ss). Each method first tries the
 * strict conversion of {@link DateTimeFormats}; when it fails, the digits are moved by position
 * into the target form without checking the calendar (so "20240231" gives "2024-02-31"), as the
 * legacy converters did. Formats made of CC, YY, MM, MMM, DD, HH, MM (minutes after HH) and SS
 * support that fallback; for any other format, or text that does not fit, the strict failure is
 * rethrown.
 */
public class LenientDateTimeFormats {

    private static final String[] MONTHS = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", //$NON-NLS-1$
            "OCT", "NOV", "DEC" }; //$NON-NLS-1$

    /** Normalized date or date time: groups year, month, day, hour, minute, second. */
    private static final Pattern NORMALIZED = Pattern
            .compile("\\s*(\\d{4})-(\\d{2})-(\\d{2})(?:[Tt ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.\\d*)?)?)?.*"); //$NON-NLS-1$

    private LenientDateTimeFormats() {
    }

    /**
     * @return the date in the data format as yyyy-MM-dd
     */
    public static String parseDateLenient(String dataFormat, String text) {
        try {
            LocalDate localDate = DateTimeFormats.parseDate(dataFormat, text.trim());
            return localDate.toString();
        } catch (RuntimeException e) {
            String[] parts = split(dataFormat, text, e);
            return parts[0] + '-' + parts[1] + '-' + parts[2];
        }
    }

    /**
     * @return the date time in the data format as yyyy-MM-ddTHH:mm:ss
     */
    public static String parseDateTimeLenient(String dataFormat, String text) {
        try {
            Temporal temporal = DateTimeFormats.parseDateTime(dataFormat, text.trim());
            return DateTimeFormats.formatDateTime(temporal);
        } catch (RuntimeException e) {
            String[] parts = split(dataFormat, text, e);
            return parts[0] + '-' + parts[1] + '-' + parts[2] + 'T' + parts[3] + ':' + parts[4] + ':' + parts[5];
        }
    }

    /**
     * @return the normalized date (yyyy-MM-dd) written in the data format
     */
    public static String formatLenientDate(String dataFormat, String text) {
        try {
            LocalDate localDate = DateTimeFormats.parseDate(text.trim());
            return dataFormat == null ? DateTimeFormats.formatDate(localDate)
                    : DateTimeFormats.formatDate(dataFormat, localDate);
        } catch (RuntimeException e) {
            return compose(dataFormat, text, e);
        }
    }

    /**
     * @return the normalized date time (yyyy-MM-ddTHH:mm:ss) written in the data format
     */
    public static String formatLenientDateTime(String dataFormat, String text) {
        try {
            Temporal temporal = DateTimeFormats.parseDateTime(text.trim());
            return DateTimeFormats.formatDateTime(dataFormat, temporal);
        } catch (RuntimeException e) {
            return compose(dataFormat, text, e);
        }
    }

    /**
     * Splits the text by the letters of the format.
     *
     * @return year (4 digits), month, day, hour, minute, second (2 digits each), defaults "01" for
     *         month and day and "00" for the time
     */
    private static String[] split(String dataFormat, String text, RuntimeException failure) {
        if (dataFormat == null) {
            throw failure;
        }
        String value = text.trim();
        String cc = null;
        String yy = null;
        String[] res = { null, "01", "01", "00", "00", "00" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        int pos = 0;
        boolean afterHour = false;
        int i = 0;
        try {
            while (i < dataFormat.length()) {
                String rest = dataFormat.substring(i);
                if (rest.startsWith("MMM") && !rest.startsWith("MMMM")) { //$NON-NLS-1$ //$NON-NLS-2$
                    res[1] = monthNumber(value.substring(pos, pos + 3), failure);
                    pos += 3;
                    i += 3;
                    continue;
                }
                char c = dataFormat.charAt(i);
                if (c == '_' || c == 'T') {
                    pos++;
                    i++;
                    continue;
                }
                String two = rest.length() >= 2 ? rest.substring(0, 2) : rest;
                String digits = digits(value.substring(pos, pos + 2), failure);
                switch (two) {
                case "CC": //$NON-NLS-1$
                    cc = digits;
                    break;
                case "YY": //$NON-NLS-1$
                    yy = digits;
                    break;
                case "MM": //$NON-NLS-1$
                    res[afterHour ? 4 : 1] = digits;
                    break;
                case "DD": //$NON-NLS-1$
                    res[2] = digits;
                    break;
                case "HH": //$NON-NLS-1$
                    res[3] = digits;
                    afterHour = true;
                    break;
                case "SS": //$NON-NLS-1$
                    res[5] = digits;
                    break;
                default:
                    throw failure;
                }
                pos += 2;
                i += 2;
            }
        } catch (IndexOutOfBoundsException e) {
            throw failure;
        }
        if (pos != value.length() || yy == null) {
            throw failure;
        }
        if (cc == null) {
            long century = DateTimeFormats.CURRENT_CENTURY;
            if (Integer.parseInt(yy) > DateTimeFormats.getMaximumYearForCurrentCentury()) {
                century--;
            }
            cc = String.format("%02d", century); //$NON-NLS-1$
        }
        res[0] = cc + yy;
        return res;
    }

    /**
     * Writes a normalized date or date time by the letters of the format.
     */
    private static String compose(String dataFormat, String text, RuntimeException failure) {
        Matcher m = NORMALIZED.matcher(text);
        if (dataFormat == null || !m.matches()) {
            throw failure;
        }
        String year = m.group(1);
        String[] values = { m.group(2), m.group(3), m.group(4) == null ? "00" : m.group(4), //$NON-NLS-1$
                m.group(5) == null ? "00" : m.group(5), m.group(6) == null ? "00" : m.group(6) }; //$NON-NLS-1$ //$NON-NLS-2$
        StringBuilder sb = new StringBuilder();
        boolean afterHour = false;
        int i = 0;
        while (i < dataFormat.length()) {
            String rest = dataFormat.substring(i);
            if (rest.startsWith("MMM") && !rest.startsWith("MMMM")) { //$NON-NLS-1$ //$NON-NLS-2$
                int month = Integer.parseInt(values[0]);
                sb.append(month >= 1 && month <= 12 ? MONTHS[month - 1] : "XXX"); //$NON-NLS-1$
                i += 3;
                continue;
            }
            char c = dataFormat.charAt(i);
            if (c == '_') {
                sb.append('-');
                i++;
                continue;
            } else if (c == 'T') {
                sb.append('T');
                i++;
                continue;
            }
            String two = rest.length() >= 2 ? rest.substring(0, 2) : rest;
            switch (two) {
            case "CC": //$NON-NLS-1$
                sb.append(year, 0, 2);
                break;
            case "YY": //$NON-NLS-1$
                sb.append(year, 2, 4);
                break;
            case "MM": //$NON-NLS-1$
                sb.append(afterHour ? values[3] : values[0]);
                break;
            case "DD": //$NON-NLS-1$
                sb.append(values[1]);
                break;
            case "HH": //$NON-NLS-1$
                sb.append(values[2]);
                afterHour = true;
                break;
            case "SS": //$NON-NLS-1$
                sb.append(values[4]);
                break;
            default:
                throw failure;
            }
            i += 2;
        }
        return sb.toString();
    }

    private static String digits(String s, RuntimeException failure) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                throw failure;
            }
        }
        return s;
    }

    private static String monthNumber(String name, RuntimeException failure) {
        for (int i = 0; i < MONTHS.length; i++) {
            if (MONTHS[i].equalsIgnoreCase(name)) {
                return String.format("%02d", i + 1); //$NON-NLS-1$
            }
        }
        throw failure;
    }
}
