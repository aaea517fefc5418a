/*
 * Implements addToDateTime(unit, amount, datetime). It checks the three argument classes, converts
 * the amount to a long and the third argument to an OffsetDateTime through expression values,
 * resolves the unit name to a date-time constant and adds the amount in that unit. An unknown unit
 * is rejected before any arithmetic. A result outside the supported date range, or a millisecond
 * conversion that overflows, is reported as an invalid date-time operation.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.OffsetDateTime;

import org.talend.maplang.el.interpreter.ExprInterpreterConstants;
import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class AddToDateTime extends AbstractExprLangFunction {

    public static final String NAME = "addToDateTime";

    public static final String[] ARGS_TYPES = { "string", "number", "datetime" };

    public AddToDateTime() {
        super(NAME, RESULT_DATETIME_CLASS, 3, ARGS_TYPES);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.TEMPORAL;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 3);
        checkArgumentClass(parms, 0, String.class);
        // The amount may also arrive as a string or as bytes, which is converted to a long below.
        checkArgumentClass(parms, 1, String.class, Number.class, byte[].class);
        // A date or a string is accepted here and turned into a date-time below.
        checkArgumentClass(parms, 2, OffsetDateTime.class, LocalDate.class, String.class);

        String what = parms[0].toString();
        Long amount = exprValue(context, parms[1]).longValue();
        OffsetDateTime dateTime = exprValue(context, parms[2]).dateTimeValue();

        // An unrecognized unit name gives null and is reported together with the name.
        ExprInterpreterConstants.DateTimeConstantType valueWhat = ExprInterpreterConstants.DateTimeConstantType.getType(what);
        if (valueWhat == null) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprValue.NotSupportedDateTimeType", what));
        }
        try {
            switch (valueWhat) {
            case YEAR:
                return dateTime.plusYears(amount);
            case MONTH:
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
                // Milliseconds are applied as nanoseconds, so 1500 ms becomes 1,500,000,000 ns, or
                // 1.5 s; multiplyExact throws ArithmeticException if the product leaves the long
                // range.
                long nanos = Math.multiplyExact(amount, 1000000L);
                return dateTime.plusNanos(nanos);
            // Reached for unit constants that have no case above.
            default:
                throw new ExprLangFunctionException(Messages.getMessage("ExprValue.NotSupportedDateTimeType", what));
            }
        } catch (DateTimeException | ArithmeticException ex) {
            // Only failures of the date arithmetic (out of range) get the generic message.
            throw new ExprLangFunctionException(Messages.getMessage("ExprFunction.invalidDateTimeOperation"), ex);
        }

    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
        checkNumberOfArgumentsAndPosition(nbrOfArgs, position);
        // Argument-type check at validation time: the unit must be a string, the amount a string,
        // number or bytes, and the third argument a datetime, date or string, matching the class
        // checks in call.
        if (position == 0) { // the supported unit...
            return isOneOfArgTypes(type, "string");
        } else if (position == 1) {
            return isOneOfArgTypes(type, "string", "number", "bytes");
        } else {
            return isOneOfArgTypes(type, "datetime", "date", "string");
        }
    }

}
