package org.talend.transform.runtime.common;

/**
 * Exception indicating an error in the execution of a Talend map. Unchecked, so callers
 * of execute need not declare it.
 *
 */
public class MapExecutionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance with a detailed description and an error cause.
     *
     * @param msg description of error
     * @param cause error cause
     */
    public MapExecutionException(String msg, Throwable cause) {

        super(msg, cause);
    }

    /**
     * Creates a new instance with a detailed description.
     *
     * @param msg description of error
     */
    public MapExecutionException(String msg) {

        super(msg);
    }

    /**
     * Creates a new instance with an error cause.
     *
     * @param cause error cause
     */
    public MapExecutionException(Throwable cause) {

        super(cause);
    }
}
