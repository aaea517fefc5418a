/*
 * Answers whether a value falls on the current day. A plain date is compared with today's date in
 * the JVM default zone. An offset date-time is first converted to that zone, so the comparison
 * uses the local calendar day.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.TimeZone;

public class IsToday extends AbstractIsDateFunction {

    public static final String NAME = "isToday";

    public IsToday() {
        super(NAME);
    }

    @Override
    protected boolean checkDate(LocalDate date) {
        return LocalDate.now().compareTo(date) == 0;
    }

    @Override
    protected boolean checkDateTime(OffsetDateTime dateTime) {
        TimeZone tz = Calendar.getInstance().getTimeZone();
        // Moving the instant into the local zone can change the day: 23:30 at offset -05:00 is
        // 04:30 on the next day in a UTC zone.
        LocalDateTime ldt = LocalDateTime.ofInstant(dateTime.toInstant(), tz.toZoneId());
        return ldt.toLocalDate().compareTo(LocalDate.now(tz.toZoneId())) == 0;
    }
}
