package org.talend.trr.runtime.converter;

/**
 * Signalize that a difficulty when a conversion occurs.
 */
public class UnableToConvertException extends Exception {

    public UnableToConvertException(String msg) {
        super(msg);
    }

    public UnableToConvertException(Throwable cause) {
        super(cause);
    }

    /**
     * Thrown without a message when no format or pattern matched the value.
     */
    public UnableToConvertException() {
    }
}
