/*
 * Returns e raised to one numeric argument as a Double, computed on its double value: exp(0) gives
 * 1.0, and large inputs overflow to Infinity as Math.exp does.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class Exp extends AbstractExprLangFunction {

    public static final String NAME = "exp";

    public Exp() {
        super(NAME, RESULT_DOUBLE_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms,1);        
        checkArgumentClass(parms,0,Number.class);
        return Math.exp(exprValue(parms[0]).doubleValue());
    }

}
