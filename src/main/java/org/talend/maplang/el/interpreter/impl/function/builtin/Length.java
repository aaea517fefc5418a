/*
 * Implements length(value) for strings, numbers and byte arrays. It returns the byte count of an
 * array, or the character count of the value's string form.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class Length extends AbstractExprLangFunction {

    public static final String NAME = "length";

    public Length() {
        super(NAME, RESULT_INTEGER_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        checkArgumentClass(parms, 0, String.class, Number.class, byte[].class);
        if (parms[0] instanceof byte[]) { // working with byte[]
            return ((byte[]) parms[0]).length;
        } else { // not working with byte[]
            // A number is measured by the length of its string form as produced by stringValue,
            // not by any numeric size.
            return stringValue(parms[0]).length();
        }
    }
}
