/*
 * Implements the toDate function. It requires exactly one argument and checks that its class is a
 * String, LocalDate or OffsetDateTime. The conversion itself is delegated to the value wrapper's
 * dateValue.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.LocalDate;
import java.time.OffsetDateTime;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class ToDate extends AbstractExprLangFunction {

    public static final String NAME = "toDate";

    public ToDate() {
        super(NAME, RESULT_DATE_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        checkArgumentClass(parms, 0, String.class, LocalDate.class, OffsetDateTime.class);
        return exprValue(parms[0]).dateValue();
    }
}
