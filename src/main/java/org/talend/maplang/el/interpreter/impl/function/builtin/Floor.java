/*
 * Rounds one numeric argument down through its double value, giving a Double: floor(2) is 2.0 and
 * floor(-1.5) is -2.0, as Math.floor does.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class Floor extends AbstractExprLangFunction {

    public static final String NAME = "floor";

    public Floor() {
        super(NAME, RESULT_DOUBLE_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms,1);        
        checkArgumentClass(parms,0,Number.class);
        return Math.floor(exprValue(parms[0]).doubleValue());
    }

}
