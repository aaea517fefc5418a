/*
 * Implements the function "startsWith". It converts both non-null arguments to strings with
 * stringValue and tests the prefix with String.startsWith. Strings, numbers, byte arrays and
 * booleans are all accepted as either argument.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * Check if a string begins with the specified prefix.
 *
 *
 */

public class StartsWith extends AbstractExprLangFunction {
    public static final String NAME = "startsWith";

    public StartsWith() {
        super(NAME, RESULT_BOOLEAN_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 2);
        checkArgumentsNotNull(parms);
        checkArgumentClass(parms, 0, String.class, Number.class, byte[].class, Boolean.class);
        checkArgumentClass(parms, 1, String.class, Number.class, byte[].class, Boolean.class);
        String s = stringValue(parms[0]);
        String prefix = stringValue(parms[1]);
        // When the first argument is a byte array, isBytesOrHexString checks the second argument
        // first. The first two characters of both string forms are then dropped, and the prefix is
        // upper-cased before the comparison.
        if (parms[0] instanceof byte[]) {
            isBytesOrHexString(parms, 1);
            s = s.substring(2);
            prefix = prefix.substring(2).toUpperCase();
        }
        return s.startsWith(prefix);
    }

}
