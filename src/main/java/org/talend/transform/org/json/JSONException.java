package org.talend.transform.org.json;

/**
 * Unchecked failure of JSON parsing, access or writing.
 */
public class JSONException extends RuntimeException {
    private static final long serialVersionUID = 0L;

    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
