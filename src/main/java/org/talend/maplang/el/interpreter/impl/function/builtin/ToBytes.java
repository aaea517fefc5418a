/*
 * Implements toBytes. After checking that exactly one argument was passed, it delegates to the
 * value wrapper's bytesValue, which decides which inputs are accepted and how they become bytes.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class ToBytes extends AbstractExprLangFunction {

    public static final String NAME = "toBytes";

    public ToBytes() {
        super(NAME, RESULT_BYTES_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        return exprValue(parms[0]).bytesValue();
    }
}
