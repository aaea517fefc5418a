/*
 * Implements toInteger. After checking that exactly one argument was passed, it delegates to the
 * value wrapper's intValue, which decides which inputs are accepted and what errors arise.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class ToInteger extends AbstractExprLangFunction {

    public static final String NAME = "toInteger";

    public ToInteger() {
        super(NAME, RESULT_INTEGER_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        return exprValue(parms[0]).intValue();
    }
}
