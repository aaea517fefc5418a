/*
 * Returns the absolute value of one numeric argument, keeping the Long, Integer, Float and
 * BigDecimal types and turning any other number into a Double.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.math.BigDecimal;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * The absolute function for map language
 *
 */
public class Absolute extends AbstractExprLangFunction {
    
    public static final String NAME = "abs";

    
    public Absolute() {
        super(NAME,RESULT_NUMBER_CLASSES);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms,1);
        checkArgumentClass(parms,0,Number.class);
        ExprValue arg = exprValue(parms[0]);
        if (arg.isLong()) {
            // Each branch casts parms[0] to the type its test names; as with Math.abs, the most
            // negative long or int comes back unchanged.
            return Math.abs(((Long)parms[0]).longValue());
        } else if (arg.isInteger()) {
            return Math.abs(((Integer)parms[0]).intValue());
        } else if (arg.isFloat()) {
            return Math.abs(((Float)parms[0]).floatValue());
        } else if (arg.isBigDecimal()) {
            return ((BigDecimal)parms[0]).abs();
        } else {
            // Any number not matched above is widened to double, so abs(-3.5) gives 3.5.
            return Math.abs(arg.doubleValue());
        }
    }

}
