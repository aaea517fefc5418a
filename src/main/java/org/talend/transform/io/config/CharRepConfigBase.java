package org.talend.transform.io.config;

import org.talend.transform.org.json.JSONObject;

/**
 * Settings of a character-based representation. Keys: "encoding" (default "UTF-8") and
 * "trimInput" (default false).
 *
 * @param <T> the subclass, returned by the setters
 */
public abstract class CharRepConfigBase<T extends CharRepConfigBase<T>> extends RepConfigBase<T> {

    private static final String ENCODING = "encoding";

    private static final String TRIM_INPUT = "trimInput";

    private static final String DEFAULT_ENCODING = "UTF-8";

    public CharRepConfigBase(String repName) {
        super(repName);
    }

    public CharRepConfigBase(JSONObject jo) {
        super(jo);
    }

    /**
     * Falls back to "UTF-8" when nothing is stored.
     */
    public String getEncoding() {
        return optString(ENCODING, DEFAULT_ENCODING);
    }

    public T setEncoding(String encoding) {
        put(ENCODING, encoding);
        return self();
    }

    public boolean isTrimInput() {
        return optBoolean(TRIM_INPUT);
    }

    public T setTrimInput(boolean trimInput) {
        put(TRIM_INPUT, trimInput);
        return self();
    }
}
