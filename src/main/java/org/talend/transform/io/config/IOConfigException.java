/*
 * Unchecked exception with a message, a cause or both, so callers need not declare it.
 */
package org.talend.transform.io.config;

/**
 * An IO configuration cannot be read or used.
 */
public class IOConfigException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IOConfigException(String message) {
        super(message);
    }

    public IOConfigException(Throwable cause) {
        super(cause);
    }

    /**
     * Adds context text while keeping the underlying failure reachable through getCause.
     */
    public IOConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
