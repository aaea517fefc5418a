/*
 * Implements the isLong expression function. It takes exactly one argument and reports whether
 * that argument, wrapped as an expression value, is a long.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class IsLong extends AbstractExprLangFunction {

    public static final String NAME = "isLong";

    public IsLong() {
        super(NAME, RESULT_BOOLEAN_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        // The wrapper's type test decides the result, and no narrowing or widening is done here.
        return exprValue(parms[0]).isLong();
    }

}
