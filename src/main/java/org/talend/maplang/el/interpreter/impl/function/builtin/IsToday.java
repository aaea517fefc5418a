/*
 * Date predicate built on AbstractIsDateFunction that answers whether a value falls on the current
 * day. A LocalDate is compared with today's date from the system clock. An OffsetDateTime is first
 * moved to the default Calendar time zone through its instant, so its date is the one seen
 * locally.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;

public class IsToday extends AbstractIsDateFunction {

    public static final String NAME = "isToday";

    /**
     * Constructor.
     */
    public IsToday() {
        super(NAME);
    }

    /* (non-Javadoc)
     * @see org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction#getDefaultCategory()
     */
    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.TEMPORAL;
    }

    /* (non-Javadoc)
     * @see org.talend.maplang.el.interpreter.impl.function.builtin.AbstractIsDateFunction#checkDate(java.time.LocalDate)
     */
    @Override
    protected boolean checkDate(LocalDate date) {
        // LocalDate.now uses the system default zone, so around midnight the answer depends on
        // where the JVM runs.
        return LocalDate.now().compareTo(date) == 0;
    }

    /* (non-Javadoc)
     * @see org.talend.maplang.el.interpreter.impl.function.builtin.AbstractIsDateFunction#checkDateTime(java.time.OffsetDateTime)
     */
    @Override
    protected boolean checkDateTime(OffsetDateTime dateTime) {
        TimeZone tz = Calendar.getInstance().getTimeZone();
        // Converting through the instant respects the input's offset. With a UTC default zone,
        // 23:30 at offset -05:00 becomes 04:30 on the following day, and that later date is the
        // one compared.
        LocalDateTime ldt = LocalDateTime.ofInstant(dateTime.toInstant(), tz.toZoneId());
        return ldt.toLocalDate().compareTo(LocalDate.now(tz.toZoneId())) == 0;
    }
}
