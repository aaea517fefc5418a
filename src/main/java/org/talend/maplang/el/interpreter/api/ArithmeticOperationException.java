/*
 * An ExprInterpreterException subtype for failed arithmetic. Each constructor hands its arguments
 * unchanged to the matching parent constructor, so the parent keeps the message, cause, expression
 * content and range.
 */
package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Error raised when an arithmetic operation fails: operand types, overflow, division by zero.
 */
public class ArithmeticOperationException extends ExprInterpreterException {

    private static final long serialVersionUID = 1L;

    /**
     * Without content or range, only the message is carried.
     */
    public ArithmeticOperationException(String msg) {
        super(msg);
    }

    public ArithmeticOperationException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }

    public ArithmeticOperationException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }
}
