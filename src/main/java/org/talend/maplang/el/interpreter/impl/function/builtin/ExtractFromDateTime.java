/*
 * Extracts one part of a date-time. The first argument, a date-time, date or String, is turned
 * into an OffsetDateTime, and the second names the part, which DateTimeConstantType.getType maps
 * to a type. The result type depends on the part: LocalDate, LocalTime, Integer, Long or String.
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
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class ExtractFromDateTime extends AbstractExprLangFunction {

    public static final String NAME = "extractFromDateTime";
    
    private static final Class<?>[] RESULT_CLASSES = 
            new Class<?>[]{RESULT_DATE_CLASS,RESULT_TIME_CLASS,RESULT_INTEGER_CLASS, RESULT_LONG_CLASS, RESULT_STRING_CLASS};
    
    public ExtractFromDateTime() {
        super(NAME, RESULT_CLASSES);
    }
    
    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 2);
        checkArgumentClass(parms, 0, OffsetDateTime.class, String.class, LocalDate.class);
        checkArgumentClass(parms, 1, String.class);
        
        String what = (String)parms[1];
        OffsetDateTime datetime = exprValue(parms[0]).dateTimeValue();
        
        ExprInterpreterConstants.DateTimeConstantType valueWhat = ExprInterpreterConstants.DateTimeConstantType.getType(what);
        // Week numbers use the default locale's first day of the week and its minimal days, so
        // WEEK and WEEK_OF_YEAR can differ between locales for the same date.
        WeekFields weekFields = WeekFields.of(Locale.getDefault());
        // An unknown part name is reported as such, before the generic failure handling below.
        if (valueWhat == null) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprValue.NotSupportedDateTimeType", what));
        }
        
        try {
            switch (valueWhat) {
            case DATE:
                return datetime.toLocalDate();
            case TIME:
                return datetime.toLocalTime();
            case YEAR:
                return datetime.getYear();
            case MONTH:
                // MONTH is 1-based, so January gives 1.
                return datetime.getMonthValue();
            case HOUR:
                return datetime.getHour();
            case MINUTE:
                return datetime.getMinute();
            case SECOND:
                return datetime.getSecond();
            case MILLISECOND:
            {
                // nanoseconds scaled down by 10^6 give milliseconds
                BigInteger nano = BigInteger.valueOf(datetime.getNano());
                BigDecimal bd = new BigDecimal(nano, 6);
                // intValue drops the fraction: 123_456_789 nanos give 123.456789, so the result is
                // 123 milliseconds.
                return bd.intValue();
            }
            case EPOCHSECOND:
                // Seconds since the epoch, returned as a long rather than an int.
                return datetime.toEpochSecond();
            case TIMEZONE:
                // The offset id, such as "+02:00", or "Z" for a zero offset.
                return datetime.getOffset().getId();
            case DAY:
                // DAY is the day of the month, from 1 to 31, while DAY_OF_YEAR runs from 1 to 366.
                return datetime.getDayOfMonth();
            case DAY_OF_YEAR:
                return datetime.getDayOfYear();
            case DAY_OF_WEEK:
                // Uses ISO numbering, Monday 1 to Sunday 7, whatever the locale.
                return datetime.getDayOfWeek().getValue();
            case WEEK_OF_YEAR:
                // Near a year boundary this is the week of the week-based year, so early January
                // can give the last week of the previous year.
                return datetime.get(weekFields.weekOfWeekBasedYear());
            case WEEK:
                return datetime.get(weekFields.weekOfMonth());
            default:
                throw new ExprLangFunctionException(
                        Messages.getMessage("ExprValue.NotSupportedDateTimeType", what));
            }
        } catch (Exception ex) {
            // Failures while extracting are reported with this generic message.
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidDateTimeOperation"));
        }
    }

}
