package org.talend.maplang.el.interpreter.impl;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.regex.Pattern;

import org.talend.maplang.el.interpreter.ExprInterpreterConstants;
import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprValueException;

/**
 * Conversions shared by the values and the functions. Byte arrays are written as hexadecimal text
 * with a "0x" prefix ({@code 0x0A1F}); numbers read as dates and times follow the default time
 * zone of the JVM.
 */
public class ExprValueUtils {

    private static final String HEX_PREFIX = "0x";

    private static final Pattern HEX_STRING = Pattern.compile("0[xX][0-9a-fA-F]+");

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private ExprValueUtils() {
    }

    /**
     * Takes the text of a string literal: drops the enclosing quotes (single or double) and turns
     * the escapes \n \t \b \r \f \' \" \\ and \\uXXXX into their characters. Text that is not
     * quoted is returned as is.
     */
    public static String unQuote(String value) {
        if (value == null || value.length() < 2) {
            return value;
        }
        char quote = value.charAt(0);
        if ((quote != '"' && quote != '\'') || value.charAt(value.length() - 1) != quote) {
            return value;
        }
        String content = value.substring(1, value.length() - 1);
        StringBuilder sb = new StringBuilder(content.length());
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c != '\\' || i == content.length() - 1) {
                sb.append(c);
                continue;
            }
            char next = content.charAt(++i);
            switch (next) {
            case 'n':
                sb.append('\n');
                break;
            case 't':
                sb.append('\t');
                break;
            case 'b':
                sb.append('\b');
                break;
            case 'r':
                sb.append('\r');
                break;
            case 'f':
                sb.append('\f');
                break;
            case 'u':
                if (i + 4 < content.length() && content.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
                    sb.append((char) Integer.parseInt(content.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    sb.append(next);
                }
                break;
            default:
                // \' \" \\ and any other escaped character stand for themselves
                sb.append(next);
                break;
            }
        }
        return sb.toString();
    }

    /**
     * @return true for a string of hexadecimal digits with a "0x" or "0X" prefix
     */
    public static boolean isHexStringCandidate(Object value) {
        return value instanceof String && HEX_STRING.matcher((String) value).matches();
    }

    /**
     * Reads hexadecimal text with its "0x" prefix; an odd number of digits is read as if a leading
     * 0 was written.
     */
    public static byte[] hexStringToByteArray(String value) {
        String digits = value.substring(HEX_PREFIX.length());
        if (digits.length() % 2 != 0) {
            digits = "0" + digits;
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * @return the bytes as "0x" followed by two upper-case hexadecimal digits per byte
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(HEX_PREFIX.length() + 2 * bytes.length);
        sb.append(HEX_PREFIX);
        for (byte b : bytes) {
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]);
            sb.append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * @return true when any byte is not zero
     */
    public static boolean byteArrayToBooleanValue(byte[] bytes) {
        for (byte b : bytes) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the four bytes of the value, most significant first
     */
    public static byte[] intToByteArray(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * Hexadecimal text ({@code 0x..}) gives the bytes it writes; any other text gives its UTF-8
     * bytes.
     */
    public static byte[] stringToByteArray(String value) {
        if (isHexStringCandidate(value)) {
            return hexStringToByteArray(value);
        }
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads a date written yyyy-MM-dd, yyyy/MM/dd or yyyyMMdd; a date-time text gives its date.
     */
    public static LocalDate parseToDate(String value) {
        try {
            return LocalDate.parse(value, ExprInterpreterConstants.DATE_FORMATTER);
        } catch (DateTimeException e) {
            try {
                return parseDateTime(value).toLocalDate();
            } catch (DateTimeException e2) {
                throw new ExprValueException(Messages.getMessage("ExprValue.invalidDateTimeConversion", value), e);
            }
        }
    }

    /**
     * Reads a date-time written yyyy-MM-dd['T'HH:mm:ss][.SSS][offset]; missing time fields are 0
     * and a missing offset is UTC.
     */
    public static OffsetDateTime parseToDateTime(String value) {
        try {
            return parseDateTime(value);
        } catch (DateTimeException e) {
            throw new ExprValueException(Messages.getMessage("ExprValue.invalidDateTimeConversion", value), e);
        }
    }

    private static OffsetDateTime parseDateTime(String value) {
        return OffsetDateTime.from(ExprInterpreterConstants.DATE_TIME_FORMATTER.parse(value));
    }

    /**
     * Reads an ISO time such as 10:15 or 10:15:30.5.
     */
    public static LocalTime parseToTime(String value) {
        try {
            return LocalTime.parse(value);
        } catch (DateTimeException e) {
            throw new ExprValueException(Messages.getMessage("ExprValue.invalidDateTimeConversion", value), e);
        }
    }

    /**
     * @param millis milliseconds since 1970-01-01T00:00Z
     * @return the date of that instant in the default time zone
     */
    public static LocalDate millisToLocalDate(long millis) {
        return millisToDateTime(millis).toLocalDate();
    }

    /**
     * @param epochDay days since 1970-01-01
     */
    public static LocalDate epochDayToLocalDate(int epochDay) {
        return LocalDate.ofEpochDay(epochDay);
    }

    /**
     * @param millis milliseconds since 1970-01-01T00:00Z
     * @return that instant with the offset of the default time zone
     */
    public static OffsetDateTime millisToDateTime(long millis) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    /**
     * @param millis milliseconds since midnight
     */
    public static LocalTime millisToLocalTime(int millis) {
        try {
            return LocalTime.ofNanoOfDay(millis * 1_000_000L);
        } catch (DateTimeException e) {
            throw new ExprValueException(Messages.getMessage("ExprValue.invalidDateTimeConversion", millis), e);
        }
    }

    /**
     * @return the offset of the default time zone at that date and time
     */
    public static ZoneOffset getOffset(LocalDate date, LocalTime time) {
        return ZoneId.systemDefault().getRules().getOffset(LocalDateTime.of(date, time));
    }

    /**
     * @return false for null and for the empty string
     */
    public static boolean hasValue(Object value) {
        if (value instanceof String) {
            return !((String) value).isEmpty();
        }
        return value != null;
    }
}
