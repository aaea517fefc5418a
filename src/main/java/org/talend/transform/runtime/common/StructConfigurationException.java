package org.talend.transform.runtime.common;

/**
 * Exception indicating a configuration error exists in a Talend struct being
 * loaded.
 *
 */
public class StructConfigurationException extends RuntimeException {

    /**
     * Extends RuntimeException directly, not ResourceConfigurationException. A handler for
     * ResourceConfigurationException does not catch it, which is why convert declares both types.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance without a description.
     */
    public StructConfigurationException() {

    }

    /**
     * Creates a new instance with a detailed description and an error cause.
     *
     * @param msg description of error
     * @param cause error cause
     */
    public StructConfigurationException(String msg, Throwable cause) {

        super(msg, cause);
    }

    /**
     * Creates a new instance with a detailed description.
     *
     * @param msg description of error
     */
    public StructConfigurationException(String msg) {

        super(msg);
    }

    /**
     * Creates a new instance with an error cause.
     *
     * @param cause error cause
     */
    public StructConfigurationException(Throwable cause) {

        super(cause);
    }
}
