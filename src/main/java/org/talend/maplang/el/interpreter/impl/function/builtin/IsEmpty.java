/*
 * Implements the one-argument isEmpty function: null counts as empty, a string counts as empty
 * only when its length is zero, and every other value is non-empty.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class IsEmpty extends AbstractExprLangFunction {

    public static final String NAME = "isEmpty";

    public IsEmpty() {
        super(NAME, RESULT_BOOLEAN_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        Object input = parms[0];
        // Null is checked first, so the string cast below never sees a null value.
        if (input == null) {
            return Boolean.valueOf(true);
        } else if (input instanceof String) {
            return ((String) parms[0]).isEmpty();
        } else {
            // Non-string values such as 0 or an empty byte array are reported as not empty.
            return Boolean.valueOf(false);
        }
    }

}
