/*
 * Implements an expression-language function that returns one component of a date-time, chosen by
 * a selector string. The first argument can be a date-time, a date or a string, and is converted
 * to an OffsetDateTime through exprValue. The second argument is resolved to a
 * DateTimeConstantType, and a switch returns the matching part. Any exception raised inside that
 * switch, including the one for an unsupported selector, is rethrown as an
 * invalid-date-time-operation error. Only the context-taking call works, because the plain call
 * throws UnsupportedOperationException.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.temporal.WeekFields;
import java.util.Locale;

import org.talend.maplang.el.interpreter.ExprInterpreterConstants;
import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class ExtractFromDateTime extends AbstractExprLangFunction {

    public static final String NAME = "extractFromDateTime";
    public static final String[] ARGS_TYPES = { "datetime", "string" };

    /**
     * These are the possible result types, one for each kind of value the switch returns:
     * LocalDate for DATE, LocalTime for TIME, Integer for most fields, Long for EPOCHSECOND and
     * String for TIMEZONE.
     */
    private final static Class<?>[] RESULT_CLASSES = {
            RESULT_DATE_CLASS, RESULT_TIME_CLASS, RESULT_INTEGER_CLASS, RESULT_LONG_CLASS,
            RESULT_STRING_CLASS };

    /**
     * Constructor.
     */
    public ExtractFromDateTime() {
        super(NAME, RESULT_CLASSES, 2, ARGS_TYPES);
    }

    /* (non-Javadoc)
     * @see org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction#getDefaultCategory()
     */
    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.TEMPORAL;
    }

    /* (non-Javadoc)
     * @see org.talend.maplang.el.interpreter.api.ExprLangFunction#call(Object[])
     */
    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Input validation
        checkNbrOfArguments(parms, 2);
        checkArgumentClass(parms, 0, OffsetDateTime.class, String.class, LocalDate.class);
        checkArgumentClass(parms, 1, String.class);

        String what = (String) parms[1];
        // A string or LocalDate argument is turned into an OffsetDateTime here, so every selector
        // below works on the same type.
        OffsetDateTime datetime = exprValue(context, parms[0]).dateTimeValue();

        ExprInterpreterConstants.DateTimeConstantType valueWhat = ExprInterpreterConstants.DateTimeConstantType
                .getType(what);

        // WEEK and WEEK_OF_YEAR use the JVM default locale's first day of week and minimal days,
        // so the same input can give different week numbers on machines with different locales.
        WeekFields weekFields = WeekFields.of(Locale.getDefault());

        try {
            // If getType yields null, switching on it throws NullPointerException, and the catch
            // below turns that into the invalid-operation error.
            switch (valueWhat) {
            case DATE:
                return datetime.toLocalDate();
            case TIME:
                return datetime.toLocalTime();
            case YEAR:
                return datetime.getYear();
            case MONTH:
                return datetime.getMonthValue();
            case HOUR:
                return datetime.getHour();
            case MINUTE:
                return datetime.getMinute();
            case SECOND:
                return datetime.getSecond();
            case MILLISECOND:
                // convert the nanosecond part into a millisecond value.
                BigInteger nano = BigInteger.valueOf(datetime.getNano());
                // This BigDecimal is the nanosecond count scaled by 10^-6, so its value is in
                // milliseconds. For example, 123456789 ns becomes 123.456789, and intValue
                // truncates it to 123.
                BigDecimal bd = new BigDecimal(nano, 6);
                return bd.intValue();
            case EPOCHSECOND:
                // toEpochSecond returns a long, which is why RESULT_LONG_CLASS is among the result
                // classes.
                return datetime.toEpochSecond();
            case TIMEZONE:
                // The offset id is "Z" for a zero offset and otherwise a form such as "+02:00".
                return datetime.getOffset().getId();
            case DAY:
                return datetime.getDayOfMonth();
            case DAY_OF_YEAR:
                return datetime.getDayOfYear();
            case DAY_OF_WEEK:
                // This is ISO numbering from 1 for Monday to 7 for Sunday, independent of the
                // locale used for the week fields.
                return datetime.getDayOfWeek().getValue();
            case WEEK_OF_YEAR:
                // This is the week of the week-based year, so days near a year boundary can fall
                // in week 1 of the next year or the last week of the previous one.
                return datetime.get(weekFields.weekOfWeekBasedYear());
            case WEEK:
                return datetime.get(weekFields.weekOfMonth());
            default:
                // This is thrown inside the try, so the caller receives it only as the cause of
                // the invalid-operation exception below.
                throw new ExprLangFunctionException(
                        Messages.getMessage("ExprValue.NotSupportedDateTimeType", what)); //$NON-NLS-1$
            }
        } catch (Exception ex) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidDateTimeOperation"), ex);
        }
    }

    @Override
    public Object call(Object... arg0) throws ExprLangFunctionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
        checkNumberOfArgumentsAndPosition(nbrOfArgs, position);
        if (position == 0) {
            // Position 0 accepts date, datetime and string types. Every other position accepts
            // string only.
            return isOneOfArgTypes(type, "date", "datetime", "string");
        }
        return isOneOfArgTypes(type, "string");
    }
}
