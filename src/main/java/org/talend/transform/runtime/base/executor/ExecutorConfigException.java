/*
 * Unchecked exception carrying a message, a cause or both; because it extends RuntimeException,
 * throwing methods need no throws clause.
 */
package org.talend.transform.runtime.base.executor;

public class ExecutorConfigException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ExecutorConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExecutorConfigException(String message) {
        super(message);
    }

    public ExecutorConfigException(Throwable cause) {
        super(cause);
    }
}
