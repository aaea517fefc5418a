/*
 * Implements the function "log", the base-10 logarithm of one Number argument. The argument is
 * converted to double and the result is a double.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * Logarithm (base 10).
 *
 *
 */
public class Log extends AbstractExprLangFunction {

    public static final String NAME = "log";

    public Log() {
        super(NAME, RESULT_DOUBLE_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        checkArgumentClass(parms, 0, Number.class);
        double value = exprValue(parms[0]).doubleValue();
        // Zero and negative values are rejected before Math.log10, which would return negative
        // infinity for zero and NaN for negatives. The error message names argument position 1.
        if (value <= 0) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidArgumentValues", getName(), 1));
        }
        return Math.log10(value);
    }
}
