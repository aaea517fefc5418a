package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Error raised while an expression is parsed or evaluated by the interpreter. With a range, the
 * full message points at the failing part of the expression.
 */
public class ExprInterpreterException extends DSLException {

    private static final long serialVersionUID = 1L;

    public ExprInterpreterException(String msg) {
        super(msg);
    }

    public ExprInterpreterException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ExprInterpreterException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }

    public ExprInterpreterException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }
}
