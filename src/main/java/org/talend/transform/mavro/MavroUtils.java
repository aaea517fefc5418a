/*
 * Static helpers that convert between text and the in-memory values the containers hold, guided by
 * an Avro schema's type and logical type. toMavroValue parses a char range by dispatching on the
 * schema type to the parse* methods. Those methods trim the text and return a type-specific
 * default for blank input. fromMavroValue goes the other way and renders a value as text. The
 * class also holds epoch-based date and time conversions, Base64 byte handling, zero-padded number
 * formatting and the mapping from Java type to schema type.
 */
package org.talend.transform.mavro;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Objects;
import java.util.function.Function;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroDateConverter;
import org.talend.transform.avro.AvroDuration;
import org.talend.transform.avro.AvroSchemaUtils;

public class MavroUtils {

    private static final char DECIMAL_SIGN = '.';

    public static final LocalDate EPOCH_DATE = LocalDate.of(1970, 1, 1);

    public static boolean isString(Object datum) {
        return datum instanceof CharSequence;
    }

    public static boolean isBytes(Object datum) {
        return datum instanceof ByteBuffer;
    }

    public static boolean isInteger(Object datum) {
        return datum instanceof Integer;
    }

    public static boolean isLong(Object datum) {
        return datum instanceof Long;
    }

    public static boolean isFloat(Object datum) {
        return datum instanceof Float;
    }

    public static boolean isDouble(Object datum) {
        return datum instanceof Double;
    }

    public static boolean isBoolean(Object datum) {
        return datum instanceof Boolean;
    }

    /**
     * The checks run in a fixed order and recognise only the eight cases below. A Short or a Map,
     * for example, falls through to the exception, whose message carries the class name and the
     * value's text.
     */
    public static Schema.Type getSchemaType(Object datum) {
        if (datum == null) {
            return Schema.Type.NULL;
        } else if (isString(datum)) {
            return Schema.Type.STRING;
        } else if (isBytes(datum)) {
            return Schema.Type.BYTES;
        } else if (isInteger(datum)) {
            return Schema.Type.INT;
        } else if (isLong(datum)) {
            return Schema.Type.LONG;
        } else if (isFloat(datum)) {
            return Schema.Type.FLOAT;
        } else if (isDouble(datum)) {
            return Schema.Type.DOUBLE;
        } else if (isBoolean(datum)) {
            return Schema.Type.BOOLEAN;
        } else {
            throw new MavroException(Messages.get("unknown_primitive_type", datum.getClass().getName(), Objects.toString(datum)));
        }
    }

    /**
     * Reads chars[start, start+len). Logical types pick the parser within each base type: an INT
     * schema with the date logical type sends "1970-01-11" to parseDate, while a plain INT sends "
     * 42 " to parseInt, which gives 42. Optional unions recurse on their mandatory branch; other
     * unions and unlisted types throw MavroException.
     */
    public static Object toMavroValue(Schema schema, char[] chars, int start, int len) {
        switch (schema.getType()) {
        case BOOLEAN:
            return parseBoolean(chars, start, len);
        case BYTES:
            if (AvroSchemaUtils.isDecimal(schema)) {
                return parseDecimal(chars, start, len);
            } else {
                return parseBytes(chars, start, len);
            }
        case INT:
            if (AvroSchemaUtils.isDate(schema)) {
                return parseDate(chars, start, len);
            } else if (AvroSchemaUtils.isTimeMillis(schema)) {
                return parseTime(chars, start, len);
            } else {
                return parseInt(chars, start, len);
            }
        case STRING:
            if (AvroSchemaUtils.isDecimal(schema)) {
                return parseDecimal(chars, start, len);
            } else {
                // Plain strings keep surrounding whitespace, unlike the parse* paths, which trim.
                return new String(chars, start, len);
            }
        case LONG:
            if (AvroSchemaUtils.isTimestampMillis(schema)) {
                return parseDateTime(chars, start, len);
            } else {
                return parseLong(chars, start, len);
            }
        case FLOAT:
            return parseFloat(chars, start, len);
        case DOUBLE:
            return parseDouble(chars, start, len);
        case ENUM:
            return toEnumSymbol(schema, chars, start, len);
        case FIXED:
            if (AvroSchemaUtils.isDuration(schema)) {
                return parseDuration(chars, start, len);
            } else if (AvroSchemaUtils.isDecimal(schema)) {
                return parseDecimal(chars, start, len);
            } else {
                return parseBytes(chars, start, len);
            }
        case UNION:
            if (AvroSchemaUtils.isOptional(schema)) {
                return toMavroValue(AvroSchemaUtils.getMandatorySchema(schema), chars, start, len);
            }
            throw new MavroException(Messages.get("unsupported_schema_type", schema));
        case NULL:
            return null;
        default:
            throw new MavroException(Messages.get("unsupported_schema_type", schema));
        }
    }

    private static String trim(char[] chars, int start, int len) {
        return new String(chars, start, len).trim();
    }

    /**
     * Reverses toMavroValue for one value. The casts follow the schema, so a Java type other than
     * the one the schema implies throws ClassCastException; a Long under an INT date schema is one
     * such case. In the Objects.toString branches a null value becomes the text "null".
     */
    public static String fromMavroValue(Schema schema, Object value) {
        switch (schema.getType()) {
        case BOOLEAN:
            return Objects.toString(value);
        case BYTES:
            if (AvroSchemaUtils.isDecimal(schema)) {
                return toString((BigDecimal) value);
            } else {
                return toString((ByteBuffer) value);
            }
        case INT:
            if (AvroSchemaUtils.isDate(schema)) {
                return AvroDateConverter.fromAvroDate((Integer) value);
            } else if (AvroSchemaUtils.isTimeMillis(schema)) {
                return AvroDateConverter.fromAvroTimeMillis((Integer) value);
            } else {
                return Objects.toString(value);
            }
        case STRING:
            if (AvroSchemaUtils.isDecimal(schema)) {
                return toString((BigDecimal) value);
            } else {
                return (String) value;
            }
        case LONG:
            if (AvroSchemaUtils.isTimestampMillis(schema)) {
                return AvroDateConverter.fromAvroTimestampMillis((Long) value);
            } else {
                return Objects.toString(value);
            }
        case FLOAT:
            return Objects.toString(value);
        case DOUBLE:
            return Objects.toString(value);
        case ENUM:
            return Objects.toString(value);
        case FIXED:
            if (AvroSchemaUtils.isDecimal(schema)) {
                return toString((BigDecimal) value);
            } else if (AvroSchemaUtils.isDuration(schema)) {
                return fromAvroDuration((ByteBuffer) value);
            } else {
                return toString((ByteBuffer) value);
            }
        case UNION:
            if (AvroSchemaUtils.isOptional(schema)) {
                return fromMavroValue(AvroSchemaUtils.getMandatorySchema(schema), value);
            }
            throw new MavroException(Messages.get("unsupported_schema_type", schema));
        case NULL:
            return null;
        default:
            throw new MavroException(Messages.get("unsupported_schema_type", schema));
        }
    }

    /**
     * The text is not trimmed before Base64 decoding, and Base64.getDecoder rejects whitespace and
     * other non-alphabet characters with IllegalArgumentException.
     */
    public static ByteBuffer parseBytes(char[] ch, int start, int len) {
        return ByteBuffer.wrap(parseBase64Binary(new String(ch, start, len)));
    }

    public static byte[] parseBase64Binary(String s) {
        return Base64.getDecoder().decode(s);
    }

    public static String printBase64Binary(byte[] val) {
        return Base64.getEncoder().encodeToString(val);
    }

    public static Integer parseInt(char[] ch, int start, int len) {
        // Text containing a '.' goes through BigDecimal and intValue, which drops the fraction
        // toward zero: "12.7" gives 12 and "-3.9" gives -3. Other text, such as "1e3", goes to
        // Integer.parseInt and fails with NumberFormatException.
        if (hasDecimalSign(ch, start, len)) {
            return parseDecimal(ch, start, len).intValue();
        } else {
            return parse(ch, start, len, 0, Integer::parseInt);
        }
    }

    public static long parseLong(char[] ch, int start, int len) {
        // Uses the same split as parseInt: "5.99" gives 5 through BigDecimal.longValue.
        if (hasDecimalSign(ch, start, len)) {
            return parseDecimal(ch, start, len).longValue();
        } else {
            return parse(ch, start, len, 0L, Long::parseLong);
        }
    }

    public static float parseFloat(char[] ch, int start, int len) {
        return parse(ch, start, len, 0f, Float::parseFloat);
    }

    public static double parseDouble(char[] ch, int start, int len) {
        return parse(ch, start, len, 0.0, Double::parseDouble);
    }

    public static boolean parseBoolean(char[] ch, int start, int len) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other non-blank
        // text gives false, and blank text gives false through the default.
        return parse(ch, start, len, false, Boolean::parseBoolean);
    }

    public static BigDecimal parseDecimal(char[] ch, int start, int len) {
        return parse(ch, start, len, BigDecimal.ZERO, BigDecimal::new);
    }

    public static int parseDate(char[] ch, int start, int len) {
        return parse(ch, start, len, 0, AvroDateConverter::toAvroDate);
    }

    public static int parseTime(char[] ch, int start, int len) {
        return parse(ch, start, len, 0, AvroDateConverter::toAvroTimeMillis);
    }

    public static long parseDateTime(char[] ch, int start, int len) {
        return parse(ch, start, len, 0L, AvroDateConverter::toAvroTimestampMillis);
    }

    public static ByteBuffer parseDuration(char[] ch, int start, int len) {
        // Blank text yields a zero-capacity buffer rather than null.
        return parse(ch, start, len, ByteBuffer.allocate(0), MavroUtils::toAvroDuration);
    }

    /**
     * Shared by all parse* methods. It trims the range and returns deflt when nothing is left ("
     * " gives 0 for parseInt); otherwise it applies f, and any exception from f propagates.
     */
    private static <T> T parse(char[] ch, int start, int len, T deflt, Function<String, T> f) {
        String s = trim(ch, start, len);

        return s.isEmpty() ? deflt : f.apply(s);
    }

    public static LocalDate integerToDate(int value) {
        // Counts days from 1970-01-01: 10 gives 1970-01-11 and -1 gives 1969-12-31.
        return EPOCH_DATE.plusDays(value);
    }

    public static int dateToInteger(LocalDate value) {
        // Reverses integerToDate: 1970-01-11 gives 10, and dates before the epoch give negative
        // numbers.
        return (int) ChronoUnit.DAYS.between(EPOCH_DATE, value);
    }

    public static LocalTime integerToTime(int value) {
        // Converts milliseconds of the day to a LocalTime, so 3,600,000 gives 01:00. The long
        // multiplication keeps values up to 86,399,999 ms from overflowing int. Values outside one
        // day make ofNanoOfDay throw DateTimeException.
        return LocalTime.ofNanoOfDay(value * 1000000L);

    }

    public static int timeToInteger(LocalTime value) {
        // Integer division drops sub-millisecond precision: 00:00:00.0015 gives 1.
        return (int) (value.toNanoOfDay() / 1000000);
    }

    public static OffsetDateTime longToDateTime(long value) {
        // Reads epoch milliseconds as an instant at UTC offset: 0 gives 1970-01-01T00:00Z.
        return Instant.ofEpochMilli(value).atZone(ZoneOffset.UTC).toOffsetDateTime();
    }

    public static Object dateTimeToLong(OffsetDateTime value) {
        // Returns the epoch milliseconds boxed as a Long.
        return value.toInstant().toEpochMilli();
    }

    public static ByteBuffer toAvroDuration(String iso8601) {
        AvroDuration d = AvroDuration.fromIsoDuration(iso8601);

        return ByteBuffer.wrap(d.getBytes());
    }

    public static String fromAvroDuration(ByteBuffer bb) {
        AvroDuration d = AvroDuration.fromBytes(bb.array());

        return d.toString();
    }

    public static String toString(int i, int len) {
        // A len below 1 means no padding; otherwise the number is zero-padded to len characters,
        // so toString(42, 5) gives "00042". The minus sign counts toward the width, so -42 gives
        // "-0042".
        return len < 1 ? Integer.toString(i) : String.format("%0" + len + "d", i); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static String toString(long l, int len) {
        return len < 1 ? Long.toString(l) : String.format("%0" + len + "d", l); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static String toString(BigDecimal bd) {
        return bd.toPlainString();
    }

    public static String toString(ByteBuffer bb) {
        // Encodes the buffer's whole backing array, whatever its position and limit.
        return new String(printBase64Binary(bb.array()));
    }

    public static Object toEnumSymbol(Schema schema, char[] ch, int start, int len) {
        String s = new String(ch, start, len);
        // The symbol text is used untrimmed. When the schema records an original data type of int,
        // long, float, double or boolean, the symbol is converted to that Java type, so "7" with
        // type int gives Integer 7.
        String dataType = AvroSchemaUtils.getOriginalDataType(schema);

        if (dataType == null) {
            return s; // By default enums are strings
        }

        switch (dataType) {
        case "int":
            return Integer.valueOf(s);
        case "long":
            return Long.valueOf(s);
        case "float":
            return Float.valueOf(s);
        case "double":
            return Double.valueOf(s);
        case "boolean":
            return Boolean.valueOf(s);
        default:
            return s; // By default enums are strings
        }
    }

    public static boolean hasDecimalSign(final char[] ch, final int start, final int len) {
        // Only '.' counts as a decimal sign; text using ',' as the separator goes to the integer
        // parsers unchanged.
        for (int i = start; i < start + len; i++) {
            if (ch[i] == DECIMAL_SIGN) {
                return true;
            }
        }
        return false;
    }

}
