/*
 * Implements the expression-language function "max". call checks for exactly two Number arguments,
 * wraps each with exprValue, and passes them to the static getResult. Other code can also call
 * getResult directly. getResult finds the widest type held by either value, checking in the order
 * BigDecimal, double, float, long, int, and compares both values in that type.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.math.BigDecimal;

import org.talend.maplang.el.interpreter.impl.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * The biggest of the two numbers.
 *
 *
 */
public class Max extends AbstractExprLangFunction {

    public static final String NAME = "max";

    public Max() {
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
     * Get maximum numeric value.
     * 
     * @param val1 first value
     * @param val2 second value
     * @return maximum value
     */
    public static Object getResult(ExprValue val1, ExprValue val2) {
        // The first matching branch wins, so a single BigDecimal operand forces a BigDecimal
        // comparison. For example, max(3, BigDecimal 2.5) compares 3 and 2.5 as BigDecimal and
        // returns 3 as a BigDecimal.
        if (val1.isBigDecimal() || val2.isBigDecimal()) {
            BigDecimal b1 = val1.bigDecimalValue();
            BigDecimal b2 = val2.bigDecimalValue();
            // On a tie, where compareTo returns 0, b1 is returned. So comparing 2.0 and 2.00 keeps
            // the scale of the first argument.
            return b1.compareTo(b2) >= 0 ? b1 : b2;
        } else if (val1.isDouble() || val2.isDouble()) {
            return Math.max(val1.doubleValue(), val2.doubleValue());
        } else if (val1.isFloat() || val2.isFloat()) {
            return Math.max(val1.floatValue(), val2.floatValue());
        } else if (val1.isLong() || val2.isLong()) {
            return Math.max(val1.longValue(), val2.longValue());
        } else {
            // Reached only when no operand is BigDecimal, double, float or long, so the result is
            // a boxed Integer.
            return Math.max(val1.intValue(), val2.intValue());
        }
    }

}
