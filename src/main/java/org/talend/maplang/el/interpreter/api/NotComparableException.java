/*
 * Signals that two comparison operands cannot be compared. It adds no state of its own. Every
 * constructor forwards to the same-shaped ExprInterpreterException constructor.
 */
package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Error raised when the two operands of a comparison cannot be compared.
 */
public class NotComparableException extends ExprInterpreterException {

    private static final long serialVersionUID = 1L;

    public NotComparableException(String msg) {
        super(msg);
    }

    /**
     * Passing content and range lets the parent tie the message to the failing comparison.
     */
    public NotComparableException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }

    public NotComparableException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }
}
