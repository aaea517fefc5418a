/*
 * Static helpers for Avro schemas and values. Names are turned into Avro-legal identifiers: only
 * letters, digits and underscore, with no leading digit. Accented lowercase letters become their
 * plain letter, and other characters become an underscore. When the result is mostly underscores,
 * a caller-supplied readable name is used instead. Other helpers read name properties from schema
 * fields and convert Avro logical-type encodings (decimal bytes, epoch days, millis of day, epoch
 * millis) to and from BigDecimal and java.time values. Values are also classified as record,
 * array, map or primitive.
 */
package org.talend.maplang.mql.schema.avro;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalQueries;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericRecord;
import org.talend.maplang.mql.schema.SchemaNamesConfig;

public class AvroUtils {

    /**
     * Membership is tested with indexOf, so every supported-character check is a linear scan of
     * this string.
     */
    public static final String SUPPORTED_CHARACTERS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_"; //$NON-NLS-1$

    /**
     * Each key groups a plain lowercase letter with its accented forms, and maps to that plain
     * letter. The groups share no character, so the HashMap iteration order cannot change the
     * result. Uppercase accented letters are absent, so they fall back to DEFAULT_SUBSTITUTE_CHAR.
     */
    private static final Map<String, Character> CHARACTER_MAP = new HashMap<>();
    public static final char DEFAULT_SUBSTITUTE_CHAR = '_';
    static {
        CHARACTER_MAP.put("aâàäã", 'a');
        CHARACTER_MAP.put("eéèêë", 'e');
        CHARACTER_MAP.put("iï", 'i');
        CHARACTER_MAP.put("oôöõ", 'o');
        CHARACTER_MAP.put("uûüù", 'u');
        CHARACTER_MAP.put("yÿ", 'y');
        CHARACTER_MAP.put("cç", 'c');
    }
    public static final LocalDate EPOCH_DATE = LocalDate.of(1970, 1, 1);

    /**
     * An empty name passes because the loop never runs; a leading digit or any unsupported
     * character fails.
     */
    public static boolean isValidAvroName(String originalName) {
        for (int i = 0; i < originalName.length(); i++) {
            char c = originalName.charAt(i);
            if (i == 0 && Character.isDigit(c)) {
                return false;
            }
            if (!isSupportedCharacter(c)) {
                return false;
            }
        }

        return true;
    }

    public static final boolean isSupportedCharacter(char character) {
        return SUPPORTED_CHARACTERS.indexOf(character) >= 0;
    }

    /**
     * A leading digit is kept and prefixed with an underscore rather than replaced, so "1é"
     * becomes "_1e" and "a-b" becomes "a_b".
     */
    public static String toAvroName(String originalName) {
        StringBuffer sb = new StringBuffer(originalName.length());
        for (int i = 0; i < originalName.length(); i++) {
            char c = originalName.charAt(i);
            if (i == 0 && Character.isDigit(c)) {
                sb.append('_');
            }
            sb.append(isSupportedCharacter(c) ? c : getSubstituteCharacter(c));
        }

        return sb.toString();
    }

    /**
     * This function return a readable schema name
     *
     * @param originalName The original name
     * @param readableName The readable name
     * @return the same thing as toAvroName if at most 33 % of the characters are underscores, or the readable name
     * otherwise
     */
    public static String toReadableAvroName(String originalName, String readableName) {
        String avroName = toAvroName(originalName);
        return makeAvroNameReadable(avroName, readableName);
    }

    /**
     * This method return a readableName if more than 33 % of the characters of the avro name are underscores
     *
     * @param avroName A cleaned avroName
     * @param readableName The name to make a readable avro name
     */
    private static String makeAvroNameReadable(String avroName, String readableName) {
        // An empty name is returned unchanged; otherwise the underscore ratio decides, e.g. "a_bc"
        // (1/4 = 0.25) is kept while "ab_" (1/3 ≈ 0.333 > 0.33) yields readableName.
        int size = avroName.length();
        if (size > 0) {
            int counter = 0;
            for (int i = 0; i < size; i++) {
                if (avroName.charAt(i) == '_') {
                    counter++;
                }
            }

            if ((float) counter / size > 0.33f) {
                return readableName;
            }
        }
        return avroName;
    }

    /**
     * True exactly when getSubstituteCharacter would return a mapped letter instead of the default
     * underscore.
     */
    public static boolean canBeSubstitutedByLetter(char c) {
        for (Entry<String, Character> entry : CHARACTER_MAP.entrySet()) {
            if (entry.getKey().indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    public static char getSubstituteCharacter(char c) {
        for (Entry<String, Character> entry : CHARACTER_MAP.entrySet()) {
            if (entry.getKey().indexOf(c) >= 0) {
                return entry.getValue();
            }
        }
        return DEFAULT_SUBSTITUTE_CHAR;
    }

    /**
     * Returns the first configured property name, or a fixed default key when the array is null or
     * empty.
     */
    public static String getFirstOriginalNameProp(String[] originalNameProps) {
        return (originalNameProps != null && originalNameProps.length > 0) ? originalNameProps[0]
                : "talend.original.name"; //$NON-NLS-1$
    }

    /**
     * Get the original name prop of this field.
     *
     * @param field the given field
     * @return the origin name prop. If no such prop, return null.
     */
    public static String getOriginalName(Field field, String[] originalNameProps) {
        return getOriginalNameProp(field, originalNameProps);
    }

    public static boolean hasOriginalName(Field field, String[] originalNameProps) {
        return getOriginalNameProp(field, originalNameProps) != null;
    }

    /**
     * Property names are tried in order and the first non-null value wins; a null or empty list
     * falls back to SchemaNamesConfig.DEFAULT_ORIGINAL_NAME_PTIES.
     */
    private static String getOriginalNameProp(JsonProperties properties, String[] originalNameProps) {
        String[] pties = (originalNameProps == null || originalNameProps.length == 0) ? SchemaNamesConfig.DEFAULT_ORIGINAL_NAME_PTIES : originalNameProps;

        String prop = null;
        for (String pty : pties) {
            prop = properties.getProp(pty);
            if (prop != null) {
                break;
            }
        }

        return prop;
    }

    /**
     * Get the dsql name prop for the given field
     */
    public static String getDsqlName(Field field) {
        return getDsqlName(field, null);
    }

    public static String getDsqlName(Field field, String dsqlNameProp) {
        return getDsqlNameProp(field, dsqlNameProp);
    }

    public static boolean hasDsqlName(Field field) {
        return hasDsqlName(field, null);
    }

    public static boolean hasDsqlName(Field field, String dsqlNameProp) {
        return getDsqlNameProp(field, dsqlNameProp) != null;
    }

    private static String getDsqlNameProp(JsonProperties properties, String dsqlNameProp) {
        // A null property name means the fixed default key is read.
        String pty = dsqlNameProp == null ? "talend.dsql.name" : dsqlNameProp;
        return properties.getProp(pty);
    }

    /**
     * The target scale is the schema's scale when defined, otherwise the value's own. Raising the
     * scale is exact; lowering it rounds HALF_DOWN, so 1.235 at scale 2 gives 1.23. The bytes are
     * the unscaled value in big-endian two's complement, e.g. 1.5 at scale 2 is 150, stored as
     * 0x00 0x96.
     */
    public static ByteBuffer decimalToBytes(BigDecimal value, Schema schema) {
        BigDecimal decimal = value;
        int valueScale = value.scale();
        int scaleFromSchema = AvroSchemaUtils.isDecimalScaleDefined(schema)
                ? AvroSchemaUtils.getDecimalScale(schema) : valueScale;

        if (scaleFromSchema != valueScale) {
            if (scaleFromSchema > valueScale) {
                decimal = value.setScale(scaleFromSchema);
            } else {
                decimal = value.setScale(scaleFromSchema, RoundingMode.HALF_DOWN);
            }
        }
        return ByteBuffer.wrap(decimal.unscaledValue().toByteArray());
    }

    public static BigDecimal bytesToDecimal(ByteBuffer value, Schema schema) {
        // Reading through a read-only view rewound to zero starts at the buffer's beginning
        // whatever the caller's position, and leaves the caller's position untouched.
        ByteBuffer readOnlyCopy = value.asReadOnlyBuffer();
        readOnlyCopy.rewind();
        int scale = AvroSchemaUtils.getDecimalScale(schema);
        byte[] bytes = new byte[readOnlyCopy.remaining()];
        readOnlyCopy.get(bytes);
        // From scale 18 upward the result is re-parsed from its stripped plain string, so its
        // scale shrinks to the fewest digits needed, e.g. unscaled 150 at scale 20 comes back at
        // scale 19.
        if (scale < 18) {
            return new BigDecimal(new BigInteger(bytes), scale);
        } else {
            BigDecimal output = new BigDecimal(new BigInteger(bytes), scale);
            /*
             * Trailing zeros are suppressed for large scales
             */
            return new BigDecimal(output.stripTrailingZeros().toPlainString());
        }
    }

    /**
     * Avro dates count days from the epoch: 0 is 1970-01-01, 31 is 1970-02-01 and negatives fall
     * before it.
     */
    public static LocalDate integerToDate(int value) {
        return EPOCH_DATE.plusDays(value);
    }

    public static int dateToInteger(LocalDate date) {
        return (int) ChronoUnit.DAYS.between(EPOCH_DATE, date);
    }

    /**
     * The value is milliseconds since midnight, e.g. 3600000 is 01:00; values outside 0 to
     * 86399999 make ofNanoOfDay throw DateTimeException.
     */
    public static LocalTime integerToTime(int value) {
        return LocalTime.ofNanoOfDay((long) value * 1000000L);
    }

    /**
     * Sub-millisecond precision is truncated by the integer division.
     */
    public static int timeToInteger(LocalTime time) {
        return (int) (time.toNanoOfDay() / 1000000L);
    }

    public static int timeToInteger(Temporal time) {
        // The query returns null for temporals without a time part, such as LocalDate, and the
        // next line then throws NullPointerException.
        LocalTime localTime = time.query(TemporalQueries.localTime());
        return (int) (localTime.toNanoOfDay() / 1000000L);
    }

    public static OffsetDateTime longToDateTime(long value) {
        // The result always carries the UTC offset, whatever zone produced the original millis.
        return Instant.ofEpochMilli(value).atZone(ZoneOffset.UTC).toOffsetDateTime();
    }

    public static long dateTimeToLong(Temporal temporal) {
        if (temporal instanceof OffsetDateTime) {
            return dateTimeToLong((OffsetDateTime) temporal);
        } else if (temporal instanceof LocalDateTime) {
            return dateTimeToLong((LocalDateTime) temporal);
        }
        // Any other Temporal type maps to 0, indistinguishable from the epoch instant itself.
        return 0L;
    }

    public static long dateTimeToLong(OffsetDateTime dateTime) {
        return dateTime.toInstant().toEpochMilli();
    }

    public static long dateTimeToLong(LocalDateTime dateTime) {
        // A LocalDateTime has no zone, so it is read as UTC, matching longToDateTime.
        return dateTime.toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    // we consider by default that an object is primitive if it is neither an avro array, map nor a record
    public static boolean isPrimitive(Object value) {
        return !isRecord(value) && !isArray(value) && !isMap(value);
    }

    /**
     * Any java.util.Map counts, not only Avro-produced maps.
     */
    public static boolean isMap(Object value) {
        return value instanceof Map;
    }

    public static boolean isRecord(Object value) {
        return value instanceof GenericRecord;
    }

    public static boolean isArray(Object value) {
        return value instanceof GenericArray;
    }

}
