/*
 * Rounds one numeric argument up through its double value, so the result is always a Double:
 * ceil(2) gives 2.0 and ceil(-1.5) gives -1.0.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class Ceil extends AbstractExprLangFunction {

    public static final String NAME = "ceil";

    public Ceil() {
        super(NAME, RESULT_DOUBLE_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms,1);        
        checkArgumentClass(parms,0,Number.class);
        return Math.ceil(exprValue(parms[0]).doubleValue());
    }

}
