package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * Converts characters from a string to lower case.
 *
 *
 */
public class LowerCase extends AbstractExprLangFunction {

    public static final String NAME = "lowerCase";

    public LowerCase() {
        super(NAME, RESULT_STRING_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        // Exactly one argument, and it must be a string.
        checkNbrOfArguments(parms, 1);
        checkArgumentClass(parms, 0, String.class);
        // Case is mapped by String.toLowerCase without a locale argument, so "ABC" gives "abc".
        return parms[0].toString().toLowerCase();
    }
}
