/*
 * Error a query language function raises; both constructors pass the message and cause unchanged
 * to ExprLangFunctionException, so handlers of that type also catch it.
 */
package org.talend.maplang.mql.interpreter.function;

import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * Error raised by a query language function.
 */
public class QueryLangFunctionException extends ExprLangFunctionException {

    private static final long serialVersionUID = 1L;

    public QueryLangFunctionException(String msg) {
        super(msg);
    }

    public QueryLangFunctionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
