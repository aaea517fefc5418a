/*
 * Reports whether the single argument given to the isNull expression function is null, returning a
 * boolean; call checks the argument count, then hands the value to the overridable isNull test.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.Objects;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class IsNull extends AbstractExprLangFunction {

    public static final String NAME = "isNull";

    public IsNull() {
        super(NAME, RESULT_BOOLEAN_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        // The count check comes first, so parms[0] is read only when exactly one argument is
        // present.
        checkNbrOfArguments(parms, 1);
        return isNull(parms[0]);
    }

    /**
     * Only null gives true; unlike isEmpty, "" gives false.
     */
    protected boolean isNull(Object value) {
        return Objects.isNull(value);
    }
}
