/*
 * Serialises the JSON model back into compact text with no added whitespace. json2string drives
 * the recursive write, which dispatches on the runtime type and recurses into record fields and
 * array items, while writeString quotes keys and text values. AbstractJsonObject.toString uses it,
 * and YamlMqlReader uses it to hand converted YAML to the JSON reader.
 */
package org.talend.maplang.mql.datum.json.model;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Writes values of the JSON model as JSON text.
 */
public final class JsonValueUtil {

    private JsonValueUtil() {
    }

    /**
     * Compact JSON text of a value: records as objects (fields in order), arrays, strings,
     * booleans, finite numbers (decimals without exponent) and null. Any other value (e.g. a date,
     * or an infinite or not-a-number float) is written as the JSON string of its text.
     */
    public static String json2string(Object value) {
        StringBuilder buf = new StringBuilder();
        write(value, buf);
        return buf.toString();
    }

    private static void write(Object value, StringBuilder buf) {
        if (value == null) {
            buf.append("null");
        } else if (value instanceof JsonRecord) {
            buf.append('{');
            boolean first = true;
            // Fields come out in the record's insertion order, so the output follows the order of
            // the put calls.
            for (Map.Entry<String, Object> field : ((JsonRecord) value).fieldSet()) {
                if (!first) {
                    buf.append(',');
                }
                writeString(field.getKey(), buf);
                buf.append(':');
                write(field.getValue(), buf);
                first = false;
            }
            buf.append('}');
        } else if (value instanceof JsonArray) {
            buf.append('[');
            boolean first = true;
            for (Object item : ((JsonArray) value).getItems()) {
                if (!first) {
                    buf.append(',');
                }
                write(item, buf);
                first = false;
            }
            buf.append(']');
        } else if (value instanceof BigDecimal) {
            // toPlainString avoids scientific notation: a BigDecimal of 1E+3 is written as 1000
            // and one of 1.5E-2 as 0.015.
            buf.append(((BigDecimal) value).toPlainString());
        } else if ((value instanceof Number && isFinite(value)) || value instanceof Boolean) {
            buf.append(value);
        } else {
            writeString(value.toString(), buf);
        }
    }

    private static boolean isFinite(Object value) {
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return !Double.isNaN(d) && !Double.isInfinite(d);
        }
        // Integer, Long, BigInteger and any other number that is not a Double or Float count as
        // finite.
        return true;
    }

    private static void writeString(String text, StringBuilder buf) {
        buf.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '"':
                buf.append("\\\"");
                break;
            case '\\':
                buf.append("\\\\");
                break;
            case '\b':
                buf.append("\\b");
                break;
            case '\f':
                buf.append("\\f");
                break;
            case '\n':
                buf.append("\\n");
                break;
            case '\r':
                buf.append("\\r");
                break;
            case '\t':
                buf.append("\\t");
                break;
            default:
                if (c < 0x20) {
                    buf.append(String.format("\\u%04x", (int) c));
                } else {
                    buf.append(c);
                }
            }
        }
        buf.append('"');
    }
}
