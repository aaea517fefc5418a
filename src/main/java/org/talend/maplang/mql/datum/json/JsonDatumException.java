/*
 * Unchecked exception thrown when JSON text fails to parse or does not match a schema; the
 * no-argument form carries no message.
 */
package org.talend.maplang.mql.datum.json;

public class JsonDatumException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JsonDatumException() {
        super();
    }

    public JsonDatumException(String message, Throwable cause) {
        super(message, cause);
    }

    public JsonDatumException(String message) {
        super(message);
    }

    public JsonDatumException(Throwable cause) {
        super(cause);
    }


}
