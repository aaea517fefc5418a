package org.talend.transform.avro;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.schema.SchemaCobolConstants;

/**
 * Utility class for COBOL properties defined on Avro schemas
 *
 */
public class AvroSchemaCobolUtils {

    private static final String LEVEL88_VALUE_SEPARATOR = "=";

    private static final String LEVEL88_CONDITION_SEPARATOR = "|";

    /**
     * Should not be instantiated
     */
    private AvroSchemaCobolUtils() {
    }

    /**
     * Get the COBOL decimal type
     * 
     * @param schema the schema
     * @return the COBOL decimal type
     */
    public static SchemaCobolConstants.CobolDecimalType getCobolDecimalType(Schema schema) {
        String value = schema.getProp("talend.cobol.decimal.type");
        // An absent property defaults to DISPLAY. Enum names are case-sensitive, and an unknown
        // value makes valueOf throw IllegalArgumentException.
        return value == null ? SchemaCobolConstants.CobolDecimalType.DISPLAY
                : SchemaCobolConstants.CobolDecimalType.valueOf(value);
    }

    /**
     * Get if the field is signed
     * 
     * @param schema the schema
     * @return true if this field is signed, false otherwise
     */
    public static boolean getCobolSigned(Schema schema) {
        String value = schema.getProp("talend.cobol.signed");
        // Boolean.valueOf gives true only for "true", ignoring case. Any other text counts as
        // false.
        return value == null ? false : Boolean.valueOf(value);
    }

    /**
     * Get the separate decimal's sign location
     * 
     * @param schema the schema
     * @return the separate decimal's sign location
     */
    public static SchemaCobolConstants.CobolDecimalSignLocation getCobolSeparateDecimalSignLocation(Schema schema) {
        String value = schema.getProp("talend.cobol.sign.separate");
        // Unlike the decimal type, an absent sign location has no default and gives null.
        return value == null ? null : SchemaCobolConstants.CobolDecimalSignLocation.valueOf(value);
    }

    /**
     * Get the overpunch decimal's sign location
     * 
     * @param schema the schema
     * @return the overpunch decimal's sign location
     */
    public static SchemaCobolConstants.CobolDecimalSignLocation getCobolOverpunchDecimalSignLocation(Schema schema) {
        String value = schema.getProp("talend.cobol.sign.overpunch");
        return value == null ? null : SchemaCobolConstants.CobolDecimalSignLocation.valueOf(value);
    }

    /**
     * Get the BLANK WHEN ZERO property
     * 
     * @param schema the schema
     * @return true if this field should be blanked when it equals to zero, false otherwise
     */
    public static boolean isCobolBlankWhenZero(Schema schema) {
        String value = schema.getProp("talend.cobol.blank.when.zero");
        return value == null ? false : Boolean.valueOf(value);
    }

    /**
     * Gets if a schema is binary encoded
     * 
     * @param schema the current schema
     * @return true if its a binary encoded schema
     */
    public static boolean isCobolBinary(Schema schema) {
        // Every integer width, signed or unsigned, and decimals count as binary. Other types do
        // not.
        if (AvroSchemaUtils.isIntType(schema) //
                || AvroSchemaUtils.isLongType(schema) //
                || AvroSchemaUtils.isByteType(schema) //
                || AvroSchemaUtils.isShortType(schema) //
                || AvroSchemaUtils.isUByteType(schema) //
                || AvroSchemaUtils.isUShortType(schema) //
                || AvroSchemaUtils.isUIntType(schema) //
                || AvroSchemaUtils.isDecimalType(schema)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the ODO OBJECT property
     * 
     * @param schema the current schema
     * @return the ODO OBJECT
     */
    public static String getCobolOdoObject(Schema schema) {
        return schema.getProp("talend.cobol.odo.object");
    }

    /**
     * Returns the LEVEL 88 values
     * 
     * @param schema the current schema
     * @return the LEVEL 88 values
     */
    public static Map<String, String> getCobolLevel88AsMap(Schema schema) {
        Map<String, String> map = new LinkedHashMap<>();
        String value = schema.getProp("talend.cobol.level88");
        // An absent or empty property gives an empty map, never null.
        if (value == null || value.isEmpty()) {
            return map;
        }

        // "|" is a regex metacharacter and must be escaped for split; "=" needs no escaping. For
        // example, "A=1|B=2" gives {A=1, B=2} in source order.
        for (String condition : value.split("\\" + LEVEL88_CONDITION_SEPARATOR)) {
            // Each condition must contain "=", otherwise values[1] throws
            // ArrayIndexOutOfBoundsException. Only the text up to a second "=" is kept as the
            // value. A repeated key keeps its first position but takes the last value.
            String[] values = condition.split(LEVEL88_VALUE_SEPARATOR, -1);
            map.put(values[0], values[1]);
        }

        return map;
    }

    /**
     * Returns the LEVEL 88 values
     * 
     * @param schema the current schema
     * @return the LEVEL 88 values
     */
    public static String getCobolLevel88AsString(Schema schema) {
        return schema.getProp("talend.cobol.level88");
    }

    /**
     * Returns true if this schema has a LEVEL88
     * 
     * @param schema the current schema
     * @return true/false if the schema has/hasn't a LEVEL88
     */
    public static boolean hasCobolLevel88(Schema schema) {
        // An empty property still counts as present here, even though getCobolLevel88AsMap returns
        // no entries for it.
        if (schema.getProp("talend.cobol.level88") != null) {
            return true;
        }
        return false;
    }

    /**
     * Serializes LEVEL 88 conditions as "key=value" pairs separated by "|"
     * 
     * @param cond the LEVEL 88 conditions
     * @return the serialized conditions
     */
    public static String serCobolLevel88(Map<String, String> cond) {
        StringBuilder sb = new StringBuilder();
        // This is the inverse of getCobolLevel88AsMap, in the map's iteration order. Keys or
        // values containing "|" or "=" will not survive a round trip.
        cond.forEach((k, v) -> {
            if (sb.length() > 0) {
                sb.append(LEVEL88_CONDITION_SEPARATOR);
            }
            sb.append(k).append(LEVEL88_VALUE_SEPARATOR).append(v);
        });
        return sb.toString();
    }

    /**
     * Returns the specified size of the schema
     * 
     * @param schema the schema
     * @return the minLength property, or the decimal precision if no minLength is set
     */
    public static int getCobolSize(Schema schema) {
        int size = AvroSchemaUtils.getMinLength(schema);
        // -1 marks a missing minLength, so the decimal precision is used instead.
        if (size == -1) {
            size = AvroSchemaUtils.getDecimalPrecision(schema);
        }

        return size;
    }
}
