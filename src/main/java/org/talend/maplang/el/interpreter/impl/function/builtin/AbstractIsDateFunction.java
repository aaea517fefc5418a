/*
 * Base for boolean predicates that test a date. It takes one argument, a string, date-time or
 * date, and turns a string into a date value through the expression value conversion. It then
 * hands the result to the subclass's checkDate or checkDateTime. A string that cannot be converted
 * becomes a function-call error naming this function.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.LocalDate;
import java.time.OffsetDateTime;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public abstract class AbstractIsDateFunction extends AbstractExprLangFunction {

    protected AbstractIsDateFunction(String name) {
        // Declares a boolean result and exactly one argument, typed "any".
        super(name, RESULT_BOOLEAN_CLASS, 1, new String[] { "any" });
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        checkArgumentClass(parms, 0, String.class, OffsetDateTime.class, LocalDate.class);

        Object arg = parms[0];
        if (arg instanceof String) {
            try {
                arg = exprValue(context, arg).dateValue();
            } catch (ExprValueException e) {
                throw new ExprLangFunctionException(
                        Messages.getMessage("ExprLangFunction.functionCallError",
                                getName(),
                                e.getMessage()),
                        e);
            }
        }

        // Any value that is not a LocalDate here is passed on as an OffsetDateTime.
        if (arg instanceof LocalDate) {
            return checkDate((LocalDate) arg);
        } else {
            return checkDateTime((OffsetDateTime) arg);
        }
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        // Only the context-taking call is supported, since the string conversion needs the
        // context.
        throw new UnsupportedOperationException();
    }

    protected abstract boolean checkDate(LocalDate date);

    protected abstract boolean checkDateTime(OffsetDateTime dateTime);
}
