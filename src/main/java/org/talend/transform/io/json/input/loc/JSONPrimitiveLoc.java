package org.talend.transform.io.json.input.loc;

/**
 * A string, number, boolean or null value with its location. Its text is the value's text.
 */
public class JSONPrimitiveLoc implements JSONLoc {

    private final Object _value;

    private long[][] _loc;

    public JSONPrimitiveLoc(Object value) {
        _value = value;
    }

    /**
     * The value as the plain tokener reads it (String, Boolean, Number or JSONObject.NULL).
     */
    public Object getValue() {
        return _value;
    }

    @Override
    public long[][] getLoc() {
        return _loc;
    }

    @Override
    public void setLoc(long[][] loc) {
        _loc = loc;
    }

    @Override
    public String toString() {
        return _value.toString();
    }
}
