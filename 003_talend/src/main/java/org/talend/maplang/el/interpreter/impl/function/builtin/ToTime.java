/*
 * Implements toTime. Exactly one argument, limited by class to a String, LocalTime or
 * OffsetDateTime, is converted through the value wrapper's timeValue, which decides how each kind
 * becomes a time.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.LocalTime;
import java.time.OffsetDateTime;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class ToTime extends AbstractExprLangFunction {

    public static final String NAME = "toTime";

    public ToTime() {
        super(NAME, RESULT_TIME_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        checkArgumentClass(parms, 0, String.class, LocalTime.class, OffsetDateTime.class);

        return exprValue(parms[0]).timeValue();
    }
}
