package org.talend.transform.runtime.common;

/**
 * Exception indicating an error in the conversion of a Talend struct.
 *
 */
public class StructConversionException extends ResourceConfigurationException {

    /**
     * As a subclass of ResourceConfigurationException it is unchecked. A handler for either type
     * catches it, unlike StructConfigurationException, which is a separate RuntimeException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance without a description.
     */
    public StructConversionException() {

    }

    /**
     * Creates a new instance with a detailed description and an error cause.
     *
     * @param msg description of error
     * @param cause error cause
     */
    public StructConversionException(String msg, Throwable cause) {

        super(msg, cause);
    }

    /**
     * Creates a new instance with a detailed description.
     *
     * @param msg description of error
     */
    public StructConversionException(String msg) {

        super(msg);
    }

    /**
     * Creates a new instance with an error cause.
     *
     * @param cause error cause
     */
    public StructConversionException(Throwable cause) {

        super(cause);
    }
}
