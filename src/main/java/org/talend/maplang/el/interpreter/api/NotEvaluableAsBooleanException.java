package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Error raised when an operand of and, or or not cannot be read as a boolean.
 */
public class NotEvaluableAsBooleanException extends ExprInterpreterException {

    private static final long serialVersionUID = 1L;

    public NotEvaluableAsBooleanException(String msg) {
        super(msg);
    }

    public NotEvaluableAsBooleanException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }

    public NotEvaluableAsBooleanException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }
}
