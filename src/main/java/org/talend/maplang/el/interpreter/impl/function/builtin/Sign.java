/*
 * Implements the function "sign", which returns Math.signum of one Number argument: -1, 0 or 1.
 * The result is a Float for float input and a Double for any other input.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * Signum of the number.
 *
 *
 */
public class Sign extends AbstractExprLangFunction {

    public static final String NAME = "sign";

    public Sign() {
        super(NAME, RESULT_FLOAT_CLASSES);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        checkArgumentClass(parms, 0, Number.class);
        ExprValue arg = exprValue(parms[0]);
        if (arg.isFloat()) {
            // Math.signum returns zero and NaN unchanged. For example, -0.0 yields -0.0 and NaN
            // yields NaN.
            return Math.signum((float) parms[0]);
        } else {
            return Math.signum(arg.doubleValue());
        }
    }
}
