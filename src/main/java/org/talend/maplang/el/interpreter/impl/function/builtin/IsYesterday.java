/*
 * Date predicate built on AbstractIsDateFunction that answers whether a value falls on the day
 * before the current one. A LocalDate is compared with today minus one day from the system clock.
 * An OffsetDateTime is first moved to the default Calendar time zone through its instant, so its
 * local date is compared with yesterday in that same zone.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;

public class IsYesterday extends AbstractIsDateFunction {

    public static final String NAME = "isYesterday";

    public IsYesterday() {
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
        // Yesterday is taken from today in the system default zone, so the date that qualifies
        // changes at local midnight.
        return LocalDate.now().minusDays(1).compareTo(date) == 0;
    }

    /* (non-Javadoc)
     * @see org.talend.maplang.el.interpreter.impl.function.builtin.AbstractIsDateFunction#checkDateTime(java.time.OffsetDateTime)
     */
    @Override
    protected boolean checkDateTime(OffsetDateTime dateTime) {
        TimeZone tz = Calendar.getInstance().getTimeZone();
        // Going through the instant means the input's own offset does not decide the day. The date
        // it shows once shifted into the local zone is what gets compared.
        LocalDateTime ldt = LocalDateTime.ofInstant(dateTime.toInstant(), tz.toZoneId());
        return ldt.toLocalDate().compareTo(LocalDate.now(tz.toZoneId()).minusDays(1)) == 0;
    }

}
