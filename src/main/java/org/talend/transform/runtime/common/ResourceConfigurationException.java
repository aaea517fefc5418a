package org.talend.transform.runtime.common;

/**
 * Exception indicating a configuration error exists in a Talend resource being
 * loaded.
 *
 */
public class ResourceConfigurationException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it. StructConversionException extends this class, so
     * a handler for this type also catches conversion failures.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance without a description.
     */
    public ResourceConfigurationException() {

    }

    /**
     * Creates a new instance with a detailed description and an error cause.
     *
     * @param msg description of error
     * @param cause error cause
     */
    public ResourceConfigurationException(String msg, Throwable cause) {

        super(msg, cause);
    }

    /**
     * Creates a new instance with a detailed description.
     *
     * @param msg description of error
     */
    public ResourceConfigurationException(String msg) {

        super(msg);
    }

    /**
     * Creates a new instance with an error cause.
     *
     * @param cause error cause
     */
    public ResourceConfigurationException(Throwable cause) {

        super(cause);
    }
    
}
