/*
 * Exception thrown by the argument-check helpers of AbstractExprLangFunction and by
 * ExprLangFunctions for unknown names; it extends DSLException, and each constructor with
 * arguments passes them unchanged to the matching parent constructor.
 */
package org.talend.maplang.el.interpreter.impl.function;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

public class ExprLangFunctionException extends DSLException {

    private static final long serialVersionUID = 1L;

    public ExprLangFunctionException() {
    }

    public ExprLangFunctionException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }

    public ExprLangFunctionException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ExprLangFunctionException(String msg) {
        super(msg);
    }

    public ExprLangFunctionException(Throwable cause) {
        super(cause);
    }

}
