package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class IsNumber extends AbstractExprLangFunction {

    public static final String NAME = "isNumber";

    public IsNumber() {
        super(NAME, RESULT_BOOLEAN_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        // Takes exactly one argument and hands the numeric test to its ExprValue.
        return exprValue(parms[0]).isNumeric();
    }
}
