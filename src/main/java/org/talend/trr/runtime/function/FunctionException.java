package org.talend.trr.runtime.function;

/**
 * Unchecked; a rule function got arguments it cannot work with. The rule execution then counts the
 * row as not executable.
 */
public class FunctionException extends RuntimeException {

    public FunctionException(String message) {
        super(message);
    }

    public FunctionException(String message, Throwable cause) {
        super(message, cause);
    }
}
