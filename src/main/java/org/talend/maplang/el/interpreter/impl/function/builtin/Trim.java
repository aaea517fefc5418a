/*
 * Implements trim for a single String argument and returns its text with leading and trailing
 * whitespace removed. String.trim strips every character at or below the space code point,
 * including control characters.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class Trim extends AbstractExprLangFunction {

    public static final String NAME = "trim";

    public Trim() {
        super(NAME, RESULT_STRING_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        checkArgumentClass(parms, 0, String.class);
        return parms[0].toString().trim();
    }
}
