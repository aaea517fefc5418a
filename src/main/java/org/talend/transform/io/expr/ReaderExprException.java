package org.talend.transform.io.expr;

/**
 * A schema expression could not be parsed or evaluated.
 */
public class ReaderExprException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ReaderExprException(String message) {
        super(message);
    }

    public ReaderExprException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
