package org.talend.tsd.maven.connector.resttemplate.exception;

/**
 * A jar could not be downloaded.
 */
public class JarDownloadException extends RuntimeException {

    public JarDownloadException(String message) {
        super(message);
    }

    public JarDownloadException(Throwable cause) {
        super(cause);
    }
}
