package org.talend.transform.io.expr;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * isPresent(operand): true when the operand was read, even with an empty value (unlike hasValue,
 * for which an empty string is no value).
 */
public class IsPresent extends AbstractExprLangFunction {

    public static final String NAME = "isPresent";

    public IsPresent() {
        super(NAME, RESULT_BOOLEAN_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        return parms[0] != null;
    }
}
