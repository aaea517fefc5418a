/*
 * Base for comparing two values: call orders the first argument against the second with
 * ExprValue.compareTo, optionally treating them as equal within a tolerance given as a third
 * argument. It then passes the int to check, which each subclass turns into the boolean result.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNodeType;

public abstract class AbstractCompare extends AbstractExprLangFunction {

    protected AbstractCompare(String name) {
        super(name,RESULT_BOOLEAN_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkMinimalNbrOfArguments(parms,2);
        checkMaximalNbrOfArguments(parms,3);
        int compareResult;
        if (parms.length > 2) {
            // A third argument must be a Double or Float: the tolerance under which both values
            // are equal; otherwise the plain compareTo gives the order.
            checkArgumentClass(parms,2,Double.class, Float.class);
            try {
                ExprValue value = exprValue(parms[0]);
                // If the EQUAL test within the tolerance holds, the result is 0; otherwise the
                // plain compareTo gives the sign. A close pair therefore counts as equal for
                // Equals and GreaterOrEqual but never as greater.
                compareResult = value.compareTo(ELNodeType.EQUAL, exprValue(parms[1]), exprValue(parms[2])) ? 0
                        : value.compareTo(exprValue(parms[1]));
            } catch (ExprValueException e) {
                // Value errors from either comparison are rethrown with only their message.
                throw new ExprLangFunctionException(e.getMessage());
            }
        } else {
            try {
                compareResult = exprValue(parms[0]).compareTo(exprValue(parms[1]));
            } catch (ExprValueException e) {
                throw new ExprLangFunctionException(e.getMessage());
            }
        }

        return check(compareResult);
    }

    protected abstract boolean check(int compareResult) ;
    
}
