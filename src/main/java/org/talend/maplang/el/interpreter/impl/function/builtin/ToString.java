/*
 * Implements toString, which renders a value as a string or formats a temporal value with a
 * DateTimeFormatter pattern. checkArguments allows at most two arguments; with two, it requires a
 * Temporal first and a non-empty String pattern. call then chooses the path, and
 * getDateTimeStringValue does the formatting.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAccessor;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class ToString extends AbstractExprLangFunction {

    public static final String NAME = "toString";

    public ToString() {
        super(NAME, RESULT_STRING_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkArguments(parms);
        if (exprValue(parms[0]).isTemporal() && parms.length == 2) {
            checkArgumentClass(parms, 1, String.class);
            try {
                return getDateTimeStringValue(parms);
            } catch (Exception e) {
                throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.unsupportedPattern",
                                                                        getName(), e.getMessage()));
            }
        } else {
            return stringValue(parms[0]);
        }
    }

    private void checkArguments(Object... parms) {
        checkMaximalNbrOfArguments(parms, 2);

        if (parms.length == 2) {
            checkArgumentClass(parms, 0, Temporal.class);
            checkArgumentClass(parms, 1, String.class);
            checkArgumentNotNullEmptyByIndex(parms, 1);
        }
    }

    private String getDateTimeStringValue(Object... parms) {
        String pattern = (String) parms[1];
        DateTimeFormatter outputFormat = DateTimeFormatter.ofPattern(pattern);

        // A date has no time fields, so unless the pattern prints only time fields, the date is
        // widened to a date-time first. That lets hour and minute letters be filled instead of
        // failing.
        if (exprValue(parms[0]).isDate() && !isSimpleTimeFormat(outputFormat)) {
            return outputFormat.format(exprValue(parms[0]).dateTimeValue());
        } else {
            return outputFormat.format((TemporalAccessor) parms[0]);
        }
    }

    private boolean isSimpleTimeFormat(DateTimeFormatter outputFormat) {
        // Probes the pattern by formatting the current offset time. The probe fails as soon as the
        // pattern asks for a field that an offset time lacks, such as a date field.
        OffsetTime time = OffsetTime.now();
        try {
            outputFormat.format(time);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
