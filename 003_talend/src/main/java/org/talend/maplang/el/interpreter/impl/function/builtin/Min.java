/*
 * Implements the expression-language function "min". call checks for exactly two Number arguments
 * and passes their exprValue wrappers to the static getResult. getResult compares both values in
 * the widest type held by either, checking in the order BigDecimal, double, float, long, int, and
 * returns the smaller value in that type.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.math.BigDecimal;

import org.talend.maplang.el.interpreter.impl.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * The smallest of the two numbers.
 *
 *
 */
public class Min extends AbstractExprLangFunction {

    public static final String NAME = "min";

    public Min() {
        super(NAME, RESULT_NUMBER_CLASSES);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 2);
        checkArgumentClass(parms, 0, Number.class);
        checkArgumentClass(parms, 1, Number.class);
        return getResult(exprValue(parms[0]), exprValue(parms[1]));
    }

    /**
     * Get minimum numeric value.
     * 
     * @param val1 first value
     * @param val2 second value
     * @return minimum value
     */
    public static Object getResult(ExprValue val1, ExprValue val2) {
        if (val1.isBigDecimal() || val2.isBigDecimal()) {
            BigDecimal b1 = val1.bigDecimalValue();
            BigDecimal b2 = val2.bigDecimalValue();
            // On a tie, where compareTo returns 0, b2 is returned. So min of 2.0 and 2.00 keeps
            // the scale of the second argument, which is the opposite of Max.
            return b1.compareTo(b2) >= 0 ? b2 : b1;
        } else if (val1.isDouble() || val2.isDouble() || val1.isBigDecimal() || val2.isBigDecimal()) {
            // Any double operand makes both values compare as double. For example, min(1L, 0.5)
            // yields the Double 0.5.
            return Math.min(val1.doubleValue(), val2.doubleValue());
        } else if (val1.isFloat() || val2.isFloat()) {
            return Math.min(val1.floatValue(), val2.floatValue());
        } else if (val1.isLong() || val2.isLong()) {
            return Math.min(val1.longValue(), val2.longValue());
        } else {
            return Math.min(val1.intValue(), val2.intValue());
        }
    }
}
