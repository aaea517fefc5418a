package org.talend.transform.avro;

/**
 * Schema related exceptions
 */
public class AvroSchemaException extends RuntimeException {
    /**
     * Default serial version UID.
     */
    private static final long serialVersionUID = 2612144254813893123L;

    /**
     * Default constructor.
     */
    public AvroSchemaException() {
    }

    /**
     * Constructor with message.
     * 
     * @param message the message
     * @param throwable the throwable
     */
    public AvroSchemaException(String message, Throwable throwable) {
        // Unchecked, so schema errors propagate without throws clauses.
        super(message, throwable);
    }

    /**
     * Constructor with message.
     * 
     * @param message the message
     */
    public AvroSchemaException(String message) {
        super(message);
    }

    /**
     * Constructor with throwable.
     * 
     * @param throwable the base throwable
     */
    public AvroSchemaException(Throwable throwable) {
        // The message is taken from the cause.
        super(throwable);
    }
}
