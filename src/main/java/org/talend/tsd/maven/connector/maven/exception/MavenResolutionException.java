package org.talend.tsd.maven.connector.maven.exception;

/**
 * An artifact could not be resolved from a Maven repository.
 */
public class MavenResolutionException extends RuntimeException {

    public MavenResolutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
