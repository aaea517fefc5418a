/*
 * Base for boolean tests on a date: call accepts exactly one String, OffsetDateTime or LocalDate
 * argument, turns a String into a LocalDate, and passes the value to checkDate or checkDateTime,
 * which each subclass implements.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.LocalDate;
import java.time.OffsetDateTime;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.impl.ExprValueException;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public abstract class AbstractIsDateFunction extends AbstractExprLangFunction {

    protected AbstractIsDateFunction(String name) {
        super(name,RESULT_BOOLEAN_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms,1);
        checkArgumentClass(parms,0,String.class, OffsetDateTime.class, LocalDate.class);
        Object arg = parms[0];
        if (arg instanceof String) {
            LocalDate dateValue = null;
            try {
                // A String that does not parse as a date raises ExprValueException, which is
                // reported with this function's name; a parsed String always goes to checkDate,
                // never to checkDateTime.
                dateValue = exprValue(arg).dateValue();
                arg = dateValue;
            } catch (ExprValueException e) {
              throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.functionCallError", getName(), e.getMessage()));
            }
        }
        if (arg instanceof LocalDate) {
            return checkDate((LocalDate)arg);
        } else {
            // Any argument that is neither a String nor a LocalDate is cast to OffsetDateTime
            // here.
            return checkDateTime((OffsetDateTime)arg);
        }
    }
    
    protected abstract boolean checkDate(LocalDate date) ;
    
    protected abstract boolean checkDateTime(OffsetDateTime datetime) ;

}
