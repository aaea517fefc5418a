/*
 * Implements toDateTime, which turns one argument into an offset date-time or combines a date with
 * a separately given time. Argument count (one or two) and the first argument's class are checked
 * before any conversion starts.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class ToDateTime extends AbstractExprLangFunction {

    public static final String NAME = "toDateTime";

    public ToDateTime() {
        super(NAME, RESULT_DATETIME_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkMinimalNbrOfArguments(parms, 1);
        checkMaximalNbrOfArguments(parms, 2);
        checkArgumentClass(parms, 0, String.class, LocalDate.class, OffsetDateTime.class);

        // The combining path is taken only when the first argument counts as a date and a second
        // argument exists. Otherwise any second argument is ignored and the first is converted on
        // its own.
        if (exprValue(parms[0]).isDate() && parms.length > 1) {
            checkArgumentClass(parms, 1, String.class, LocalTime.class);
            LocalDate date = (LocalDate) parms[0];
            LocalTime specifiedLocalTime = exprValue(parms[1]).timeValue();
            // The offset is computed from the date and the time together, then attached to the
            // joined local date-time.
            ZoneOffset offset = ExprValueUtils.getOffset(date, specifiedLocalTime);

            LocalDateTime time = date.atTime(specifiedLocalTime);
            return OffsetDateTime.of(time, offset);
        } else {
            return exprValue(parms[0]).dateTimeValue();
        }
    }

}
