/*
 * Implements the function "sqrt", which converts one Number argument to double and returns its
 * square root as a double.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * Square root.
 *
 *
 */
public class SquareRoot extends AbstractExprLangFunction {

    public static final String NAME = "sqrt";

    public SquareRoot() {
        super(NAME, RESULT_DOUBLE_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        checkArgumentClass(parms, 0, Number.class);
        double value = exprValue(parms[0]).doubleValue();

        // Negative values are rejected before Math.sqrt, which would return NaN for them. Zero
        // passes and gives 0.0. A NaN input is not below zero, so it passes the check and yields
        // NaN.
        if (value < 0) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidNegativeArg", getName(), 1));
        }
        return Math.sqrt(value);
    }
}
