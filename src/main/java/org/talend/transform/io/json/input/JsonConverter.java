package org.talend.transform.io.json.input;

import java.math.BigDecimal;

import org.talend.transform.io.json.input.loc.JSONPrimitiveLoc;

/**
 * Text of parsed JSON values.
 */
public class JsonConverter {

    private JsonConverter() {
    }

    /**
     * The value without its location wrapper, if it has one.
     */
    public static Object unwrap(Object jsValue) {
        return jsValue instanceof JSONPrimitiveLoc ? ((JSONPrimitiveLoc) jsValue).getValue() : jsValue;
    }

    /**
     * The text of a value: a string as is, a decimal number without exponent, an object or array
     * as JSON text, null as "null".
     */
    public static String toString(Object jsValue) {
        Object value = unwrap(jsValue);
        if (value == null) {
            return "null"; //$NON-NLS-1$
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }
}
