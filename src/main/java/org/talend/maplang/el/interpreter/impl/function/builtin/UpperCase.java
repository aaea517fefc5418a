/*
 * Implements upperCase for a single String argument. The result comes from String.toUpperCase,
 * which uses the default locale, so some letters, such as a lowercase i, may map differently under
 * some locales.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class UpperCase extends AbstractExprLangFunction {

    public static final String NAME = "upperCase";

    public UpperCase() {
        super(NAME, RESULT_STRING_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        checkArgumentClass(parms, 0, String.class);
        return parms[0].toString().toUpperCase();
    }
}
