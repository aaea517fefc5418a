/*
 * Implements the expression-language function toTime, which converts its single argument to a time
 * through the expression value's timeValue conversion. The argument-only overload throws, so
 * callers must pass a context.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.LocalTime;
import java.time.OffsetDateTime;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class ToTime extends AbstractExprLangFunction {

    public static final String NAME = "toTime";
    
    public ToTime() {
        
        super(NAME, RESULT_TIME_CLASS, 1, "any");
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.TEMPORAL;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        // Only String, LocalTime and OffsetDateTime arguments reach the conversion.
        checkArgumentClass(parms, 0, String.class, LocalTime.class, OffsetDateTime.class);
        return exprValue(context, parms[0]).timeValue();
    }

    @Override
    public Object call(Object... args) throws ExprLangFunctionException {
        throw new UnsupportedOperationException();
    }
}
