package org.talend.trr.runtime.exception;

/**
 * Unchecked; no rule of the given id exists in the given version.
 */
public class RuleNotFoundException extends RuntimeException {

    public RuleNotFoundException(String message) {
        super(message);
    }
}
