package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * Converts a single argument to a Double through the shared value conversion rules.
 */
public class ToDouble extends AbstractExprLangFunction {

    public static final String NAME = "toDouble";

    public ToDouble() {
        super(NAME, RESULT_DOUBLE_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        return exprValue(parms[0]).doubleValue();
    }
}
