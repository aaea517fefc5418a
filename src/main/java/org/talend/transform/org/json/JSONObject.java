/*
 * Holds members in a LinkedHashMap and converts them to and from JSON text. Parsing goes through
 * the JSONTokener constructor, which reads keys with nextKey and values with the tokener's
 * nextValue; the tokener calls stringToValue for unquoted text and builds nested objects and
 * arrays. Writing goes the other way: toString calls write, which passes each value to writeValue,
 * with newline setting the layout and quote escaping text; JSONArray uses the same helpers. Typed
 * getters throw JSONException when a key is absent or a value has the wrong type, while the opt
 * methods fall back to a default.
 */
package org.talend.transform.org.json;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Ordered map of names to values (String, Boolean, Number, JSONObject, JSONArray, JSONString or
 * NULL). Keys keep their insertion order, so a parsed text is written back in the same order.
 * Keys are read through nextKey, which subclasses may override.
 */
public class JSONObject {

    /**
     * The JSON null value; equal to null and written as null.
     */
    public static final Object NULL = new Null();

    private static final class Null {
        @Override
        public boolean equals(Object o) {
            // Treats both Java null and NULL itself as equal, so a single call NULL.equals(value)
            // catches a missing value and a JSON null alike, as optString and writeValue rely on.
            return o == null || o == this;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {
            return "null";
        }
    }

    private final Map<String, Object> map = new LinkedHashMap<>();

    public JSONObject() {
    }

    /**
     * Parses an object from the tokener. A later duplicate key replaces the earlier value.
     */
    public JSONObject(JSONTokener x) {
        if (x.nextClean() != '{') {
            throw x.syntaxError("A JSONObject text must begin with '{'");
        }
        for (;;) {
            char c = x.nextClean();
            // A 0 means the input ended before the closing brace, for example "{\"a\":1".
            if (c == 0) {
                throw x.syntaxError("A JSONObject text must end with '}'");
            }
            if (c == '}') {
                return;
            }
            // Pushes the key's first character back, because nextKey reads it through nextValue,
            // which starts with its own nextClean.
            x.back();
            String key = nextKey(x);
            if (x.nextClean() != ':') {
                throw x.syntaxError("Expected a ':' after a key");
            }
            Object value = x.nextValue();
            if (value == null) {
                throw x.syntaxError("Missing value");
            }
            // LinkedHashMap.put keeps a replaced key at its first position. For "{a:1,a:2}", a
            // maps to 2 and is still written first.
            map.put(key, value);
            c = x.nextClean();
            if (c == '}') {
                return;
            }
            // After a comma the loop starts again, so a trailing comma as in "{\"a\":1,}" is
            // accepted: the next character is '}' and parsing returns.
            if (c != ',') {
                throw x.syntaxError("Expected a ',' or '}'");
            }
        }
    }

    public JSONObject(String source) {
        // Only the first object is read. Any text after its closing brace stays unread and causes
        // no error.
        this(new JSONTokener(source));
    }

    /**
     * Reads a key; the tokener stands before its first character.
     */
    protected String nextKey(JSONTokener x) {
        // Unquoted keys go through stringToValue, so their text can change. The key 007 becomes
        // Integer 7 and then "7", and true becomes Boolean.TRUE and then "true".
        return x.nextValue().toString();
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    public int length() {
        return map.size();
    }

    public Set<String> keySet() {
        // The returned set is the map's live key view in insertion order. Removing a key through
        // it removes that member.
        return map.keySet();
    }

    public Object opt(String key) {
        // A stored JSONObject.NULL is returned as the NULL object, not as Java null.
        return key == null ? null : map.get(key);
    }

    public Object get(String key) {
        Object value = opt(key);
        // Only a missing key gives null here. A stored NULL passes, so get returns NULL instead of
        // throwing.
        if (value == null) {
            throw new JSONException("JSONObject[" + quote(key) + "] not found");
        }
        return value;
    }

    public JSONObject getJSONObject(String key) {
        Object value = get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw wrongType(key, "JSONObject");
    }

    public JSONArray getJSONArray(String key) {
        Object value = get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw wrongType(key, "JSONArray");
    }

    public String getString(String key) {
        Object value = get(key);
        if (value instanceof String) {
            return (String) value;
        }
        throw wrongType(key, "string");
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Any value whose text is true or false in any case is accepted. The String "TRUE" gives
        // true, while the Number 1 has the text "1" and is rejected.
        if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())) {
            return Boolean.parseBoolean(value.toString());
        }
        throw wrongType(key, "Boolean");
    }

    public int getInt(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            // intValue narrows without checking. BigDecimal 3.9 gives 3, and a Long above the int
            // range keeps only its low 32 bits.
            return ((Number) value).intValue();
        }
        try {
            // Text is trimmed first, so " 42 " gives 42. Text such as "4.5" throws
            // NumberFormatException and becomes a wrong-type error.
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            throw wrongType(key, "int");
        }
    }

    public JSONObject optJSONObject(String key) {
        Object value = opt(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public JSONArray optJSONArray(String key) {
        Object value = opt(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /**
     * The value as text, or "" when absent or null.
     */
    public String optString(String key) {
        return optString(key, "");
    }

    public String optString(String key, String defaultValue) {
        Object value = opt(key);
        // A missing key and a stored NULL both give the default. Anything else gives its text:
        // Integer 5 gives "5", and a nested JSONObject gives its compact JSON.
        return NULL.equals(value) ? defaultValue : value.toString();
    }

    public boolean optBoolean(String key) {
        return optBoolean(key, false);
    }

    /**
     * A Boolean or the text true/false (any case); otherwise the default.
     */
    public boolean optBoolean(String key, boolean defaultValue) {
        Object value = opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Unlike getBoolean, only a Boolean or a String counts here. A number or other value gives
        // the default.
        if (value instanceof String
                && ("true".equalsIgnoreCase((String) value) || "false".equalsIgnoreCase((String) value))) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public int optInt(String key) {
        return optInt(key, 0);
    }

    /**
     * A Number or numeric text, as int; otherwise the default.
     */
    public int optInt(String key, int defaultValue) {
        Object value = opt(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Going through BigDecimal accepts fractions and exponents. "3.7" gives 3 and
                // "1e2" gives 100, while "abc" or "" throws NumberFormatException and gives the
                // default.
                return new BigDecimal(((String) value).trim()).intValue();
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Stores the value under the key; a null value removes the key.
     */
    public JSONObject put(String key, Object value) {
        if (key == null) {
            throw new JSONException("Null key");
        }
        // Java null removes the key. Storing JSONObject.NULL instead keeps the key with a JSON
        // null value.
        if (value == null) {
            map.remove(key);
        } else {
            testValidity(value);
            map.put(key, value);
        }
        return this;
    }

    public JSONObject put(String key, boolean value) {
        return put(key, Boolean.valueOf(value));
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * JSON text; with indent > 0 each member goes on its own line, indented by that many spaces
     * per level.
     */
    public String toString(int indent) {
        StringBuilder sb = new StringBuilder();
        write(sb, indent, 0);
        return sb.toString();
    }

    void write(StringBuilder sb, int indent, int level) {
        if (map.isEmpty()) {
            sb.append("{}");
            return;
        }
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            newline(sb, indent, level + 1);
            // With indent > 0 a space follows the colon, as in "\"a\": 1"; compact output has no
            // space, as in "\"a\":1".
            sb.append(quote(e.getKey())).append(indent > 0 ? ": " : ":");
            // Example with indent 2 for {"a":1,"b":[true]}: "{", "\n  \"a\": 1", ",", "\n  \"b\":
            // ", then the array at level 1 as "[\n    true\n  ]", then "\n}".
            writeValue(sb, e.getValue(), indent, level + 1);
        }
        newline(sb, indent, level);
        sb.append('}');
    }

    static void newline(StringBuilder sb, int indent, int level) {
        if (indent > 0) {
            sb.append('\n');
            // The level is multiplied by indent, so indent 2 at level 3 writes six spaces. With
            // indent 0 or less nothing is written, which gives the compact form.
            for (int i = indent * level; i > 0; i--) {
                sb.append(' ');
            }
        }
    }

    static void writeValue(StringBuilder sb, Object value, int indent, int level) {
        // Java null and JSONObject.NULL are both written as null. This check comes first, so no
        // later branch meets a null.
        if (value == null || NULL.equals(value)) {
            sb.append("null");
        } else if (value instanceof JSONObject) {
            ((JSONObject) value).write(sb, indent, level);
        } else if (value instanceof JSONArray) {
            ((JSONArray) value).write(sb, indent, level);
        } else if (value instanceof Number) {
            // A NaN or infinite Double or Float throws JSONException here instead of being
            // written. Other numbers use their toString, so BigDecimal 1E+3 is written as 1E+3.
            testValidity(value);
            sb.append(value);
        } else if (value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof JSONString) {
            // The text from toJSONString is written as is, with no quoting or escaping.
            sb.append(((JSONString) value).toJSONString());
        } else {
            // Any other object is written as its quoted toString. For example, Character x becomes
            // "x" with the quotes.
            sb.append(quote(value.toString()));
        }
    }

    /**
     * The string in double quotes, with quote, backslash and control characters escaped.
     */
    static String quote(String s) {
        // The capacity covers the text and its two quotes. Escapes only grow the builder beyond
        // that.
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
            case '\\':
                sb.append('\\').append(c);
                break;
            case '\b':
                sb.append("\\b");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\f':
                sb.append("\\f");
                break;
            case '\r':
                sb.append("\\r");
                break;
            default:
                if (c < ' ') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Converts unquoted text to Boolean, NULL or a number (Integer, Long, BigInteger, or
     * BigDecimal when it has a fraction or exponent); other text stays a String.
     */
    static Object stringToValue(String s) {
        // The words are matched in any case: "TRUE" gives Boolean.TRUE and "Null" gives NULL.
        if ("true".equalsIgnoreCase(s)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(s)) {
            return Boolean.FALSE;
        }
        if ("null".equalsIgnoreCase(s)) {
            return NULL;
        }
        // Relies on s being non-empty. nextValue trims and rejects empty text before calling this.
        char c = s.charAt(0);
        if ((c >= '0' && c <= '9') || c == '-') {
            try {
                // Any '.', 'e' or 'E' selects BigDecimal, so "1e3" gives 1E+3. Text that does not
                // parse, such as "-" or "12abc", stays a String through the catch.
                if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
                    return new BigDecimal(s);
                }
                BigInteger bi = new BigInteger(s);
                // bitLength leaves out the sign bit. 2147483647 and -2147483648 have 31 bits and
                // become Integer, 2147483648 has 32 bits and becomes Long, and 9223372036854775808
                // has 64 bits and stays BigInteger.
                if (bi.bitLength() < 32) {
                    return bi.intValue();
                }
                if (bi.bitLength() < 64) {
                    return bi.longValue();
                }
                return bi;
            } catch (NumberFormatException e) {
                return s;
            }
        }
        return s;
    }

    static void testValidity(Object value) {
        // Only Double and Float can be non-finite. BigDecimal, BigInteger, integer types and null
        // all pass.
        if ((value instanceof Double && !Double.isFinite((Double) value))
                || (value instanceof Float && !Float.isFinite((Float) value))) {
            throw new JSONException("JSON does not allow non-finite numbers");
        }
    }

    private static JSONException wrongType(String key, String type) {
        return new JSONException("JSONObject[" + quote(key) + "] is not a " + type);
    }
}
