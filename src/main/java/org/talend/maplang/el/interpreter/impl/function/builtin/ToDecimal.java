/*
 * Implements the expression-language function toDecimal, which converts its first argument to a
 * BigDecimal. It can optionally rescale the result to a given scale, rounding with a given mode.
 * The rounding mode defaults to FLOOR when only a scale is given. Invalid modes and rounding
 * failures are reported as ExprLangFunctionException.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class ToDecimal extends AbstractExprLangFunction {

    public static final String NAME = "toDecimal";
    
    /**
     * Declared argument types by position: the value, then the scale and the rounding mode.
     */
    public static final String[] ARGS_TYPES = new String[] { "any", "number", "number"}; 
    
    
    public ToDecimal() {
        
        super(NAME, RESULT_DECIMAL_CLASS, 1, 3, ARGS_TYPES);
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        checkMinimalNbrOfArguments(parms, 1);
        checkMaximalNbrOfArguments(parms, 3);
        BigDecimal value = exprValue(context, parms[0]).bigDecimalValue();

        // Without a scale the converted value is returned with its own scale.
        if(parms.length > 1) {
            checkArgumentClass(parms, 1, String.class, Number.class);
            int scale = exprValue(context, parms[1]).intValue();
            // FLOOR rounds toward negative infinity, so 2.567 at scale 2 gives 2.56 and -2.561
            // gives -2.57.
            RoundingMode roundingMode = RoundingMode.FLOOR;
            if(parms.length == 3) {
                checkArgumentClass(parms, 2, String.class, Number.class);
                try {
                    // A string mode is matched by enum name after upper-casing, so "half_up"
                    // selects HALF_UP. A number goes through RoundingMode.valueOf(int), which uses
                    // the legacy BigDecimal constants (4 is HALF_UP). Unknown names or numbers
                    // raise IllegalArgumentException, reported for argument 2.
                    if (String.class.isAssignableFrom(parms[2].getClass())) {
                        String mode = (String) parms[2];
                        roundingMode = RoundingMode.valueOf(mode.toUpperCase());
                    } else {
                        roundingMode = RoundingMode.valueOf(exprValue(context, parms[2]).intValue());
                    }
                } catch (IllegalArgumentException e) {
                    throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidArgumentValues", getName(), 2), e);
                }
            }
            try {
                // setScale throws ArithmeticException when the mode is UNNECESSARY and digits
                // would be lost. For example, 2.567 at scale 2 with UNNECESSARY fails, while
                // HALF_UP gives 2.57.
                value = value.setScale(scale, roundingMode);
            } catch (ArithmeticException e) {
                throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.functionCallError", getName(), e.getMessage()), e);
            }
        }
        return value;
    }

    @Override
    public Object call(Object... args) throws ExprLangFunctionException {
        throw new UnsupportedOperationException();
    }

	@Override
	public boolean isSupportedArgumentType(int nbrOfArgs, int position, String argType) {
		checkNumberOfArgumentsAndPosition(nbrOfArgs, position);
		// The first argument is checked against isOneOfArgTypes with no listed types, while scale
		// and mode accept "string" or "number".
		if (position == 0) {
			return isOneOfArgTypes(argType);
		} else {
			return isOneOfArgTypes(argType, "string", "number");
		}
	}

}
