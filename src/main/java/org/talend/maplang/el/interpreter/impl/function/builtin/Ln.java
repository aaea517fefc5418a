/*
 * Implements ln(number), the natural logarithm as a double, and rejects zero and negative input
 * with an error that names argument 1.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class Ln extends AbstractExprLangFunction {

    public static final String NAME = "ln";

    public Ln() {
        super(NAME, RESULT_DOUBLE_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        checkArgumentClass(parms, 0, Number.class);

        // The number is widened to a double first, so integers, longs and decimals all pass
        // through the same check.
        double value = exprValue(parms[0]).doubleValue();
        // The logarithm is undefined at 0 and below, so ln(0) and ln(-2) fail here, while ln(1)
        // returns 0.0.
        if (value <= 0) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidArgumentValues", getName(),
                            Integer.valueOf(1)));
        }
        return Math.log(value);
    }
}
