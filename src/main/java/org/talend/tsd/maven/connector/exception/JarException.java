package org.talend.tsd.maven.connector.exception;

/**
 * A jar could not be written, read, moved or extracted.
 */
public class JarException extends RuntimeException {

    public JarException(String message, Throwable cause) {
        super(message, cause);
    }
}
