package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.impl.ExprValue;
import org.talend.maplang.el.interpreter.impl.ExprValueException;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * Registered as a ternary operator, written as value between min and max.
 */
public class Between extends AbstractExprLangFunction implements CustomOpFunction {
    public static final String NAME = "between";

    public Between() {
        super(NAME, RESULT_BOOLEAN_CLASS);
    }

    /**
     * Index 0 comes before the second operand and index 1 before the third; any other position
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] OPERATORS = new String[] {"between", "and"};

    @Override
    public Kind getKind() {
        return Kind.TERNARY;
    }

    @Override
    public String getOperator(int position) {
        return OPERATORS[position];
    }
    
    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        // The argument types are not checked here; comparison errors from ExprValue are rethrown
        // with their message only.
        checkNbrOfArguments(parms, 3);
        Object result = null;
        try {
            result = between(parms[0], parms[1], parms[2]);
        } catch (ExprValueException e) {
            throw new ExprLangFunctionException(e.getMessage());
        }

        return result;
    }

    /**
    * BETWEEN will return true if value is between min and max, including the endpoints.
    *
    * @param value - the value to check
    * @param min - the lower end point of the interval
    * @param max - the upper end point of the interval
    * @return true if value is between min and max
    */         
    public static boolean between(Object value, Object min, Object max) {
        ExprValue val = new ExprValue(value);
        ExprValue minVal = new ExprValue(min);
        ExprValue maxVal = new ExprValue(max);
        
        // Both ends are inclusive. When min is greater than max the result is always false, and
        // the upper bound is not compared once value is below min.
        return val.greaterOrEqual(minVal) && val.lowerOrEqual(maxVal);
    }
    
    @Override
    public boolean isVisible() {
        return true;
    }
    
}
