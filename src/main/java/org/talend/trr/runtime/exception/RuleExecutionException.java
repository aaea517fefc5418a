/*
 * Checked exception for rule execution failures, optionally wrapping the underlying cause.
 */
package org.talend.trr.runtime.exception;

public class RuleExecutionException extends Exception {

    public RuleExecutionException(String msg) {
        super(msg);
    }

    public RuleExecutionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
