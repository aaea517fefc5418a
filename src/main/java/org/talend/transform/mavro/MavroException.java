/*
 * Unchecked exception raised by the containers and value conversions here, so callers need no
 * throws clause; a message, a cause, or both may be given.
 */
package org.talend.transform.mavro;

public class MavroException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MavroException(String message, Throwable cause) {
        super(message, cause);
    }

    public MavroException(String message) {
        super(message);
    }

    public MavroException(Throwable cause) {
        super(cause);
    }
}
