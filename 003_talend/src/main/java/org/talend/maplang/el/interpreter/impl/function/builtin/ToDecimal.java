/*
 * Implements toDecimal, which converts the first argument to a BigDecimal and rescales it when a
 * scale is given. An optional third argument picks the rounding mode, either by name or by
 * RoundingMode's numeric code. A bad mode, or a rescale that would need rounding under
 * UNNECESSARY, is reported as an ExprLangFunctionException.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class ToDecimal extends AbstractExprLangFunction {

    public static final String NAME = "toDecimal";

    public ToDecimal() {
        super(NAME, RESULT_DECIMAL_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkMinimalNbrOfArguments(parms, 1);

        BigDecimal value = exprValue(parms[0]).bigDecimalValue();
        if (parms.length > 1) {
            checkArgumentClass(parms, 1, String.class, Number.class);
            int scale = exprValue(parms[1]).intValue();

            // FLOOR is the default when no mode is given. With scale 2, 2.567 becomes 2.56 and
            // -2.561 becomes -2.57.
            RoundingMode roundingMode = RoundingMode.FLOOR;
            if (parms.length == 3) {
                checkArgumentClass(parms, 2, String.class, Number.class);
                try {
                    // A name is upper-cased first, so "half_up" matches HALF_UP. An unknown name
                    // or an out-of-range code throws IllegalArgumentException, which is reported
                    // as an invalid value for argument 2.
                    if (String.class.isAssignableFrom(parms[2].getClass())) {
                        String mode = (String) parms[2];
                        roundingMode = RoundingMode.valueOf(mode.toUpperCase());
                    } else {
                        roundingMode = RoundingMode.valueOf(exprValue(parms[2]).intValue());
                    }
                } catch (IllegalArgumentException e) {
                    throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidArgumentValues", getName(), 2));
                }
            }
            try {
                value = value.setScale(scale, roundingMode);
            } catch (ArithmeticException e) {
                throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.functionCallError", getName(), e.getMessage()));
            }
        }
        return value;
    }

}
