/*
 * Implements the expression-language function toDateTime, which turns a date, date-time or string
 * into an OffsetDateTime. With one argument the value's own dateTimeValue conversion is used. With
 * a second, time argument, a date or date string is joined with that time and given the offset
 * that ExprValueUtils.getOffset chooses for it. Conversion errors from the expression values are
 * rethrown as ExprLangFunctionException.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class ToDateTime extends AbstractExprLangFunction {

    public static final String NAME = "toDateTime";
    
    /**
     * Declared argument types by position: the first accepts any type, the optional second a time.
     */
    private static final String[] ARGS_TYPES = new String[] {"any", "time"};

    
    public ToDateTime() {
        
        // Accepts one or two arguments.
        super(NAME, RESULT_DATETIME_CLASS, 1, 2, ARGS_TYPES);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.TEMPORAL;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        checkMinimalNbrOfArguments(parms, 1);
        checkMaximalNbrOfArguments(parms, 2);
        checkArgumentClass(parms, 0, String.class, LocalDate.class, OffsetDateTime.class);
        ExprValue value = exprValue(context, parms[0]);
        if (parms.length > 1) {
            checkArgumentClass(parms, 1, String.class, LocalTime.class);
            LocalTime specifiedLocalTime;
            try {
            	// The time argument is converted first, so a time that cannot be converted fails
            	// the call even if the date part is valid.
            	specifiedLocalTime = exprValue(context, parms[1]).timeValue();
			} catch (ExprValueException e) {
				throw new ExprLangFunctionException(e.getMessage(), e);
			}
            // A date value is taken straight from the raw argument, which the class check above
            // limits to LocalDate among the date types.
            if (value.isDate()) {
            	LocalDate date = (LocalDate) parms[0];
                return getOffsetDateTime(date, specifiedLocalTime);
            } else if (value.isString()) {
            	// If the string does not parse as a date, the error is ignored and control falls
            	// through to dateTimeValue below. A full date-time string is therefore still
            	// accepted, but the time argument is not applied to it.
            	try {
                	LocalDate date = value.dateValue();
                	return getOffsetDateTime(date, specifiedLocalTime);
				} catch (ExprValueException e) {
					// ignore
				}
            }
        }
        // Also reached with a second argument when the first is neither a date nor a string, in
        // which case the time argument has no effect.
        try {
            return value.dateTimeValue();
        } catch (ExprValueException e) {
			throw new ExprLangFunctionException(e.getMessage(), e);
		}
    }

    @Override
    public Object call(Object... args) throws ExprLangFunctionException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Takes the offset from ExprValueUtils.getOffset for the given date and time, then joins date
     * and time at that offset.
     */
    private OffsetDateTime getOffsetDateTime(LocalDate date, LocalTime specifiedLocalTime) {
		ZoneOffset offset = ExprValueUtils.getOffset(date, specifiedLocalTime);
		LocalDateTime time = date.atTime(specifiedLocalTime);
		return OffsetDateTime.of(time, offset);
	}
    
	@Override
	public boolean isSupportedArgumentType(int nbrOfArgs, int position, String argType) {
		checkNumberOfArgumentsAndPosition(nbrOfArgs, position);
		if (position == 0) {
			return isOneOfArgTypes(argType, "string", "date", "datetime");
		} else {
			return isOneOfArgTypes(argType, "string", "time");
		}
	}

}
