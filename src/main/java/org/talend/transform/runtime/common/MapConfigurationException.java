package org.talend.transform.runtime.common;

/**
 * Exception indicating a configuration error exists in a Talend map being loaded. Unchecked, so callers
 * of execute need not declare it.
 *
 */
public class MapConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance with a detailed description and an error cause.
     *
     * @param msg description of error
     * @param cause error cause
     */
    public MapConfigurationException(String msg, Throwable cause) {

        super(msg, cause);
    }

    /**
     * Creates a new instance with a detailed description.
     *
     * @param msg description of error
     */
    public MapConfigurationException(String msg) {

        super(msg);
    }

    /**
     * Creates a new instance with an error cause.
     *
     * @param cause error cause
     */
    public MapConfigurationException(Throwable cause) {

        super(cause);
    }
}
