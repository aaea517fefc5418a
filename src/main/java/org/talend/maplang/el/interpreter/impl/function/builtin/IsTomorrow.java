/*
 * Date predicate built on AbstractIsDateFunction that answers whether a value falls on the day
 * after the current one. A LocalDate is compared with today plus one day from the system clock. An
 * OffsetDateTime is first moved to the default Calendar time zone through its instant, so its
 * local date is compared with tomorrow in that same zone.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;

public class IsTomorrow extends AbstractIsDateFunction {

    public static final String NAME = "isTomorrow";

    /**
     * Constructor.
     */
    public IsTomorrow() {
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
        // Tomorrow is derived from the system default zone's today, so for a given instant it
        // shifts with the JVM's zone.
        return LocalDate.now().plusDays(1).compareTo(date) == 0;
    }

    /* (non-Javadoc)
     * @see org.talend.maplang.el.interpreter.impl.function.builtin.AbstractIsDateFunction#checkDateTime(java.time.OffsetDateTime)
     */
    @Override
    protected boolean checkDateTime(OffsetDateTime dateTime) {
        TimeZone tz = Calendar.getInstance().getTimeZone();
        // The input instant is re-expressed in the local zone before taking its date. A value late
        // on today's date at a far western offset can therefore count as tomorrow here.
        LocalDateTime ldt = LocalDateTime.ofInstant(dateTime.toInstant(), tz.toZoneId());
        return ldt.toLocalDate().compareTo(LocalDate.now(tz.toZoneId()).plusDays(1)) == 0;
    }

}
