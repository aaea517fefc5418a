/*
 * Exposes a zero-argument expression-language function that returns today's LocalDate in the
 * default time zone. getArgumentsTypes rejects any positive argument count, and call checks the
 * count again before reading the clock.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class GetCurrentDate extends AbstractExprLangFunction {

    private static final String NAME = "getCurrentDate";

    public GetCurrentDate() {
        super(NAME, RESULT_DATE_CLASS, 0, new String[0]);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.TEMPORAL;
    }

    @Override
    public String[] getArgumentsTypes(final int nbrOfArgs) {
        if (nbrOfArgs > 0) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.noArgument", getName()));
        }
        return new String[0];
    }

    @Override
    public Object call(final Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 0);
        // The zone comes from a default Calendar instance, so the date follows the JVM default
        // time zone; just after midnight UTC, a host whose zone is west of UTC still gets the
        // previous day.
        final TimeZone tz = Calendar.getInstance().getTimeZone();
        return OffsetDateTime.now(tz.toZoneId()).toLocalDate();
    }

    @Override
    public boolean isPureFunction() {
        return false;
    }

}
