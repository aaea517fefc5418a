/*
 * Adds a signed amount of one date-time unit to a date-time. The first argument names the unit and
 * the second is turned into a long amount. The third, a date, date-time or String, is turned into
 * an OffsetDateTime before the matching plus method is applied.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.LocalDate;
import java.time.OffsetDateTime;

import org.talend.maplang.el.interpreter.ExprInterpreterConstants;
import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class AddToDateTime extends AbstractExprLangFunction {

    public static final String NAME = "addToDateTime";

    public AddToDateTime() {
        super(NAME, RESULT_DATETIME_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 3); 
        checkArgumentClass(parms, 0, String.class);
        checkArgumentClass(parms, 1, String.class, Number.class, byte[].class);
        checkArgumentClass(parms, 2, OffsetDateTime.class, LocalDate.class, String.class);
        
        String what = parms[0].toString();
        Long amount = exprValue(parms[1]).longValue();
        OffsetDateTime dateTime = exprValue(parms[2]).dateTimeValue();
        
        // getType maps the unit name onto a DateTimeConstantType; only YEAR through MILLISECOND
        // are handled below.
        ExprInterpreterConstants.DateTimeConstantType valueWhat = ExprInterpreterConstants.DateTimeConstantType.getType(what);
        try {
            OffsetDateTime time;
            switch (valueWhat) {
            case YEAR:
                return dateTime.plusYears(amount);
            case MONTH:
                // OffsetDateTime arithmetic keeps the offset, and adding months clamps the day, so
                // January 31 plus 1 month gives the last day of February.
                return dateTime.plusMonths(amount);
            case WEEK:
                 return dateTime.plusWeeks(amount);
            case DAY:
                 return dateTime.plusDays(amount);
            case HOUR:
                 return dateTime.plusHours(amount);
            case MINUTE:
                 return dateTime.plusMinutes(amount);
            case SECOND:
                 return dateTime.plusSeconds(amount);
            case MILLISECOND:
                 // Milliseconds become nanoseconds: an amount of 1500 gives 1_500_000_000 ns,
                 // which is 1.5 seconds.
                 long nanos = amount*1_000_000L;
                 time = dateTime.plusNanos(nanos);
                 break;
             default:
                 throw new ExprLangFunctionException(
                         Messages.getMessage("ExprValue.NotSupportedDateTimeType",what));
            }
            
            return time;
        }
        catch (Exception ex) {
            // Any failure inside the switch, such as a result outside the supported date-time
            // range, is reported with this generic message.
            throw new ExprLangFunctionException(Messages.getMessage("ExprFunction.invalidDateTimeOperation"));
        }
    }
}
