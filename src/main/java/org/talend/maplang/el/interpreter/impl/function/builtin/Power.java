/*
 * Implements the function "power". It converts both Number arguments to double and returns
 * Math.pow of the base and the exponent as a double.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * Base number raised to power number.
 *
 *
 */
public class Power extends AbstractExprLangFunction {

    public static final String NAME = "power";

    public Power() {
        super(NAME, RESULT_DOUBLE_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 2);

        checkArgumentClass(parms, 0, Number.class);
        checkArgumentClass(parms, 1, Number.class);
        double arg1 = exprValue(parms[0]).doubleValue();
        double arg2 = exprValue(parms[1]).doubleValue();

        // Zero raised to a negative power is rejected before Math.pow, which would return infinity
        // for it. This message names argument position 0, while Log and SquareRoot pass 1.
        if (arg1 == 0 && arg2 < 0) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidArgumentValues", getName(), 0));
        }

        // Other edge cases follow Math.pow. For example, power(-8, 1.0/3) is NaN, because a
        // negative base with a non-integer exponent has no real result.
        return Math.pow(arg1, arg2);
    }
}
