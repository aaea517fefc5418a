/*
 * Implements the one-argument hasValue function, which returns false for null or an empty string
 * and true for anything else.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.Objects;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class HasValue extends AbstractExprLangFunction {

    public static final String NAME = "hasValue";

    public HasValue() {
        super(NAME, RESULT_BOOLEAN_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        return hasValue(parms[0]);
    }

    /**
     * Only strings get the emptiness check. Any other non-null object counts as a value, including
     * the number 0, false or an empty byte array.
     */
    protected boolean hasValue(Object value) {
        if (value instanceof String) {
            return ((String) value).isEmpty() ? false : true;
        }
        return Objects.isNull(value) ? false : true;
    }
}
