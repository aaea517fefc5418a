/*
 * Zero-argument expression-language function that returns the current moment as an OffsetDateTime.
 * Its offset is the one in effect at this instant in the time zone of a default Calendar instance.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class GetCurrentDateTime extends AbstractExprLangFunction {

    public static final String NAME = "getCurrentDateTime";

    /**
     * Constructor.
     */
    public GetCurrentDateTime() {
        super(NAME, RESULT_DATETIME_CLASS, 0, new String[0]);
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

        // A new Calendar instance carries the JVM default time zone. Converting it to a ZoneId
        // lets the current offset, including any daylight-saving shift, be applied.
        TimeZone tz = Calendar.getInstance().getTimeZone();
        // OffsetDateTime.now reads the system clock at each call, so two calls in one evaluation
        // can differ.
        return OffsetDateTime.now(tz.toZoneId());
    }

}
