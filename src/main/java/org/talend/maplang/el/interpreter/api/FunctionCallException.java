package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Error of a function call: unknown function, refused Java call, or a failure inside the function.
 */
public class FunctionCallException extends ExprInterpreterException {

    private static final long serialVersionUID = 1L;

    public FunctionCallException(String msg) {
        super(msg);
    }

    public FunctionCallException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }

    public FunctionCallException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }
}
