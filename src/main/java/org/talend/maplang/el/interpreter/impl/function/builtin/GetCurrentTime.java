/*
 * Exposes a zero-argument expression-language function that returns the current LocalTime in the
 * default time zone, dropping both the date and the offset.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class GetCurrentTime extends AbstractExprLangFunction {

    private static final String NAME = "getCurrentTime";

    public GetCurrentTime() {
        super(NAME, RESULT_LOCALTIME_CLASS, 0, new String[0]);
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
        final TimeZone tz = Calendar.getInstance().getTimeZone();
        // Reading the offset-aware now and then taking its local time gives the wall-clock time in
        // that zone; at 14:30 UTC, a host whose default zone is UTC+2 gets 16:30.
        return OffsetDateTime.now(tz.toZoneId()).toLocalTime();
    }

    @Override
    public boolean isPureFunction() {
        // False because the result changes with every call, even though no arguments are given.
        return false;
    }

}
