/*
 * Zero-argument expression-language function that returns the current wall-clock time as a
 * LocalTime. It first takes the current OffsetDateTime in the default Calendar time zone, then
 * keeps only its time of day.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class GetCurrentTime extends AbstractExprLangFunction {

    private static final String NAME = "getCurrentTime";

    /**
     * Constructor.
     */
    public GetCurrentTime() {
        super(NAME, RESULT_TIME_CLASS, 0, new String[0]);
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
    public Object call(Object... parms) throws ExprLangFunctionException {
        // Input validation
        checkNbrOfArguments(parms, 0);

        // The zone comes from a fresh Calendar instance, so the returned time follows the JVM
        // default zone, including any daylight-saving offset in force.
        TimeZone tz = Calendar.getInstance().getTimeZone();
        // toLocalTime drops the date and the offset, so a value such as 14:05:30.123 carries no
        // zone information for later comparisons.
        return OffsetDateTime.now(tz.toZoneId()).toLocalTime();
    }
}
