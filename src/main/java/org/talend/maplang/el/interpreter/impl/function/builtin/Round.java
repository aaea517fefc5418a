/*
 * Implements the function "round", which rounds one Number argument with Math.round. It returns an
 * Integer for float input and a Long for every other input.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * The closest integral value to double argument.
 *
 *
 */
public class Round extends AbstractExprLangFunction {

    public static final String NAME = "round";

    public Round() {
        super(NAME, RESULT_INT_CLASSES);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        checkArgumentClass(parms, 0, Number.class);
        ExprValue arg = exprValue(parms[0]);
        if (arg.isFloat()) {
            // Math.round rounds ties toward positive infinity. For example, 2.5f gives 3 and -2.5f
            // gives -2.
            return Math.round((float) parms[0]);
        } else {
            // Int, long, double and BigDecimal inputs all pass through double. So long values
            // beyond 2^53 can lose precision before rounding.
            return Math.round(arg.doubleValue());
        }
    }
}
