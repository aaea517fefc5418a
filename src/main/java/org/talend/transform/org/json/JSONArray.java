/*
 * Keeps its elements in an ArrayList, in the order they were parsed or put. The parsing
 * constructor reads '[' and then one value after another through the tokener's nextValue, each
 * value followed by ',' or ']'; nested objects and arrays come from the tokener's hooks. Writing
 * reuses JSONObject's newline and writeValue, so arrays and objects share one layout and one set
 * of value rules.
 */
package org.talend.transform.org.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ordered sequence of values (same value kinds as JSONObject). Elements are read through the
 * tokener's nextValue, so a subclassed tokener decides their types.
 */
public class JSONArray implements Iterable<Object> {

    private final List<Object> list = new ArrayList<>();

    public JSONArray() {
    }

    /**
     * Parses an array from the tokener.
     */
    public JSONArray(JSONTokener x) {
        if (x.nextClean() != '[') {
            throw x.syntaxError("A JSONArray text must start with '['");
        }
        // An immediate ']' gives an empty array. Otherwise c holds the first character of the
        // first value.
        char c = x.nextClean();
        if (c == ']') {
            return;
        }
        for (;;) {
            // A 0 from nextClean means the input ended inside the array, for example "[1," with
            // nothing after the comma.
            if (c == 0) {
                throw x.syntaxError("Expected a ',' or ']'");
            }
            // Pushes c back so that nextValue sees the value's first character. A trailing comma,
            // as in "[1,]", pushes back ']', and nextValue then fails with "Missing value".
            x.back();
            Object value = x.nextValue();
            if (value == null) {
                throw x.syntaxError("Missing value");
            }
            list.add(value);
            c = x.nextClean();
            if (c == ']') {
                return;
            }
            if (c != ',') {
                throw x.syntaxError("Expected a ',' or ']'");
            }
            // Reads the first character of the next value. The loop checks it for end of input
            // before pushing it back.
            c = x.nextClean();
        }
    }

    public int length() {
        return list.size();
    }

    public Object opt(int index) {
        // An out-of-range index gives null instead of an exception. A stored JSONObject.NULL
        // element is returned as NULL, not null, so get(index) returns it without throwing.
        return index < 0 || index >= list.size() ? null : list.get(index);
    }

    public Object get(int index) {
        Object value = opt(index);
        if (value == null) {
            throw new JSONException("JSONArray[" + index + "] not found");
        }
        return value;
    }

    public JSONArray put(Object value) {
        // testValidity rejects a NaN or infinite Double or Float with JSONException before
        // anything is added.
        JSONObject.testValidity(value);
        list.add(value);
        return this;
    }

    @Override
    public Iterator<Object> iterator() {
        return list.iterator();
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * JSON text; with indent > 0 each element goes on its own line, indented by that many spaces
     * per level.
     */
    public String toString(int indent) {
        StringBuilder sb = new StringBuilder();
        write(sb, indent, 0);
        return sb.toString();
    }

    /**
     * Example with indent 2 at level 0 for elements 1 and 2: "[" then "\n  1", "," and "\n  2",
     * then "\n]". With indent 0, newline adds nothing, so the result is "[1,2]".
     */
    void write(StringBuilder sb, int indent, int level) {
        if (list.isEmpty()) {
            sb.append("[]");
            return;
        }
        sb.append('[');
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            JSONObject.newline(sb, indent, level + 1);
            JSONObject.writeValue(sb, list.get(i), indent, level + 1);
        }
        JSONObject.newline(sb, indent, level);
        sb.append(']');
    }
}
