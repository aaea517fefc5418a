/*
 * Implements the expression-language function toDate, which converts its single argument to a date
 * through the expression value's dateValue conversion. The argument-only overload throws, so
 * callers must pass a context.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.LocalDate;
import java.time.OffsetDateTime;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class ToDate extends AbstractExprLangFunction {

    public static final String NAME = "toDate";
    
    public ToDate() {
        
        super(NAME, RESULT_DATE_CLASS, 1, "any");
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.TEMPORAL;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        // Only String, LocalDate and OffsetDateTime arguments reach the conversion.
        checkArgumentClass(parms, 0, String.class, LocalDate.class, OffsetDateTime.class);
        return exprValue(context, parms[0]).dateValue();
    }

    @Override
    public Object call(Object... args) throws ExprLangFunctionException {
        throw new UnsupportedOperationException();
    }
}
