/*
 * Static helpers for Avro handling. They build default AvroConfig instances, turn arbitrary names
 * into Avro-compliant ones, and read DSQL-name and original-name properties from fields. They also
 * convert between Avro logical-type encodings (decimal bytes, days since the epoch, milliseconds
 * of day, epoch milliseconds) and Java values. Finally they classify runtime values as record,
 * array, map, primitive or type-wrapper record.
 */
package org.talend.maplang.mql.interpreter.impl.avro;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericRecord;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils;

public class AvroUtils {

    // used to store DSQL name of a field
    public static final String DEFAULT_DSQL_NAME_PTY = "talend.dsql.name";
    // used to store original name of a field
    public static final String DEFAULT_ORIGINAL_NAME_PTY = "talend.original.name";
    // used to store original name of a field
    public static final String DEFAULT_EXTERNAL_NAME_PTY = "talend.external.name";
    // properties to used to store original name of a field,
    // order matters when getting
    // by default, we use the first one
    private static final String[] DEFAULT_ORIGINAL_NAME_PTIES = { DEFAULT_EXTERNAL_NAME_PTY, DEFAULT_ORIGINAL_NAME_PTY };

    /**
     * Only ASCII letters, digits and underscore are accepted in Avro names.
     */
    public static final String SUPPORTED_CHARACTERS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_";

    /**
     *
     * @return The default Avro Configuration: <code>AvroConfig</code>
     */
    public static AvroConfig getDefaultAvroConfig() {
        // Both input and output type wrappers are enabled by default.
        return new AvroConfig(DEFAULT_DSQL_NAME_PTY, DEFAULT_ORIGINAL_NAME_PTIES, true, true);
    }

    /**
     * Get {@see AvroConfig} applying the same type wrapper information to input and output.
     *
     * @param typeWrappersEnabled type wrapper information to apply: 'true' enables type wrapping, 'false' disables
     *                            type wrapping
     * @return The default AvroConfig with type wrappers enabled status applied to both input and output schemas
     * representations.
     */
    public static AvroConfig getDefaultAvroConfig(boolean typeWrappersEnabled) {
        return new AvroConfig(DEFAULT_DSQL_NAME_PTY, DEFAULT_ORIGINAL_NAME_PTIES, typeWrappersEnabled, typeWrappersEnabled);
    }

    /**
     * Get AvroConfig applying different type wrapping status to input and output schema.
     *
     * @param inputTypeWrappersEnabled type wrappers status for input schema
     * @param outputTypeWrappersEnabled type wrappers status for output schema
     * @return The default AvroConfig with type wrappers enabled status applied as requested
     */
    public static AvroConfig getDefaultAvroConfig(boolean inputTypeWrappersEnabled, boolean outputTypeWrappersEnabled) {
        return new AvroConfig(DEFAULT_DSQL_NAME_PTY, DEFAULT_ORIGINAL_NAME_PTIES, inputTypeWrappersEnabled, outputTypeWrappersEnabled);
    }

    /**
     * @param originalName The name to check
     * @return true if a name is compliant to Avro naming, false otherwise
     */
    public static boolean isValidAvroName(String originalName) {
        // An empty name passes. A leading digit fails, as in "1a", and so does any character
        // outside SUPPORTED_CHARACTERS, as in "a-b".
        for (int i = 0; i < originalName.length(); i++) {
            char c = originalName.charAt(i);
            if ((i == 0) && Character.isDigit(c)) {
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
     * @param originalName The name that will be converted to Avro
     * @return the name converted for Avro
     */
    public static String toAvroName(String originalName) {
        // A leading digit gets an underscore prefix, and unsupported characters are replaced one
        // for one. For example, "1é-x" becomes "_1e_x".
        StringBuffer sb = new StringBuffer(originalName.length());
        for (int i = 0; i < originalName.length(); i++) {
            char c = originalName.charAt(i);
            if ((i == 0) && Character.isDigit(c)) {
                sb.append('_');
            }
            sb.append(isSupportedCharacter(c) ? c : getSubstituteCharacter(c));
        }
        return sb.toString();
    }

    public static String toReadableAvroName(String originalName, String readableName) {
        String avroName = toAvroName(originalName);
        return makeAvroNameReadable(avroName, readableName);
    }

    /**
     * Falls back to readableName when more than a third of the characters are underscores,
     * counting underscores that were already in the name. "a_b" gives 1/3 ≈ 0.333 > 0.33 and
     * returns readableName; "a_bc" gives 0.25 and is kept. An empty name is returned unchanged.
     */
    private static String makeAvroNameReadable(String avroName, String readableName) {
        int size = avroName.length();
        if (size > 0) {
            int counter = 0;
            for (int i = 0; i < size; i++) {
                if (avroName.charAt(i) == '_') {
                    counter++;
                }
            }
            if (((float) counter / (float) size) > 0.33f) {
                return readableName;
            }
        }
        return avroName;
    }

    /**
     * Each key groups a base letter with its accented lowercase variants. The groups share no
     * character, so the HashMap iteration order does not change the result.
     */
    private static final Map<String, Character> CHARACTER_MAP = new HashMap<>();
    static {
        CHARACTER_MAP.put("aâàäã", 'a');
        CHARACTER_MAP.put("eéèêë", 'e');
        CHARACTER_MAP.put("iï", 'i');
        CHARACTER_MAP.put("oôöõ", 'o');
        CHARACTER_MAP.put("uûüù", 'u');
        CHARACTER_MAP.put("yÿ", 'y');
        CHARACTER_MAP.put("cç", 'c');
    }

    public static final char DEFAULT_SUBSTITUTE_CHAR = '_';

    public static boolean canBeSubstitutedByLetter(char c) {
        for (Entry<String, Character> entry : CHARACTER_MAP.entrySet()) {
            if (entry.getKey().indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every group for the character: 'ç' gives 'c', and any character found in no group,
     * including uppercase accented letters, gives '_'.
     */
    public static char getSubstituteCharacter(char c) {
        for (Entry<String, Character> entry : CHARACTER_MAP.entrySet()) {
            if (entry.getKey().indexOf(c) >= 0) {
                return entry.getValue();
            }
        }
        return DEFAULT_SUBSTITUTE_CHAR;
    }

    /**
     * A null or empty list gives DEFAULT_ORIGINAL_NAME_PTY, not the external-name key that heads
     * the default list.
     */
    public static String getFirstOriginalNameProp(String[] originalNameProps) {
        return (originalNameProps != null) && (originalNameProps.length > 0) ? originalNameProps[0]
                : DEFAULT_ORIGINAL_NAME_PTY;
    }

    public static String getOriginalName(Field field, String[] originalNameProps) {
        return getOriginalNameProp(field, originalNameProps);
    }

    public static boolean hasOriginalName(Field field, String[] originalNameProps) {
        return getOriginalNameProp(field, originalNameProps) != null;
    }

    private static String getOriginalNameProp(JsonProperties properties, String[] originalNameProps) {
        // A null or empty list falls back to the default list, where the external-name key is
        // tried before the original-name key; the first non-null value wins.
        String[] pties =  originalNameProps == null || originalNameProps.length == 0 ?
                DEFAULT_ORIGINAL_NAME_PTIES :
                originalNameProps;
        String prop = null;
        for (String pty : pties) {
            prop = properties.getProp(pty);
            if (prop != null) {
                break;
            }
        }
        return prop;
    }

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
        // A null key name means the default DSQL property is read.
        String pty = dsqlNameProp == null ? AvroUtils.DEFAULT_DSQL_NAME_PTY : dsqlNameProp;
        return properties.getProp(pty);
    }

    public static ByteBuffer decimalToBytes(BigDecimal value, Schema schema) {
        BigDecimal decimal = value;
        int valueScale = value.scale();
        int scaleFromSchema = AvroSchemaUtils.getDecimalScale(schema);
        // The value's scale is aligned to the schema scale. Raising it is exact, while lowering it
        // rounds HALF_DOWN, so 1.235 at scale 2 becomes 1.23 and 1.236 becomes 1.24.
        if (scaleFromSchema != valueScale) {
            if (scaleFromSchema > valueScale) {
                decimal = value.setScale(scaleFromSchema);
            } else {
                decimal = value.setScale(scaleFromSchema, RoundingMode.HALF_DOWN);
            }
        }
        // Encodes the unscaled value as big-endian two's complement, so 12.30 at scale 2 gives
        // 1230, which is the bytes 0x04 0xCE.
        return ByteBuffer.wrap(decimal.unscaledValue().toByteArray());
    }

    public static BigDecimal bytesToDecimal(ByteBuffer value, Schema schema) {
        int scale = AvroSchemaUtils.getDecimalScale(schema);
        // Reads all remaining bytes, which advances the buffer's position. The scale comes from
        // the schema, not from the bytes.
        byte[] bytes = new byte[value.remaining()];
        value.get(bytes);
        return new BigDecimal(new BigInteger(bytes), scale);
    }

    public static final LocalDate EPOCH_DATE = LocalDate.of(1970, 1, 1);

    public static LocalDate integerToDate(int value) {
        // The value counts days from 1970-01-01, so 1 is 1970-01-02 and negative values give
        // earlier dates.
        return EPOCH_DATE.plusDays(value);
    }

    public static int dateToInteger(LocalDate date) {
        return (int) ChronoUnit.DAYS.between(EPOCH_DATE, date);
    }

    public static LocalTime integerToTime(int value) {
        // The value is milliseconds of day, and the long multiplication avoids int overflow, so
        // 3600000 is 01:00. Values outside 0 to 86399999 make LocalTime throw.
        return LocalTime.ofNanoOfDay(value * 1000000L);
    }

    public static int timeToInteger(LocalTime time) {
        // Sub-millisecond precision is truncated.
        return (int) (time.toNanoOfDay() / 1000000);
    }

    public static OffsetDateTime longToDateTime(long value) {
        // The result always has the UTC offset, whatever zone produced the millis.
        return Instant.ofEpochMilli(value).atZone(ZoneOffset.UTC).toOffsetDateTime();
    }

    public static long dateTimeToLong(OffsetDateTime dateTime) {
        // Only the instant is kept: the offset is dropped and sub-millisecond precision is
        // truncated.
        return dateTime.toInstant().toEpochMilli();
    }

    public static boolean isPrimitive(Object value) {
        // Anything that is not a record, array or map counts as primitive, including null.
        return !isRecord(value) && !isArray(value) && !isMap(value);
    }

    public static boolean isMap(Object value) {
        return value instanceof Map;
    }

    public static boolean isRecord(Object value) {
        return value instanceof GenericRecord;
    }

    public static boolean isArray(Object value) {
        return value instanceof GenericArray;
    }

    public static boolean isWrapper(Object value) {
        // Only records can be wrappers, and their schema alone decides it.
        if (isRecord(value)) {
            GenericRecord record = (GenericRecord) value;
            Schema schema = record.getSchema();
            return AvroSchemaUtils.isTypeWrapper(schema);
        }

        return false;
    }
}
