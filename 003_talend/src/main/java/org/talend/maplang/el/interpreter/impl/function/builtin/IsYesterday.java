/*
 * Answers whether a value falls on the day before today. A plain date is compared with today minus
 * one day. An offset date-time is first brought into the JVM default zone before its calendar day
 * is compared.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.TimeZone;

public class IsYesterday extends AbstractIsDateFunction {

    public static final String NAME = "isYesterday";

    public IsYesterday() {
        super(NAME);
    }

    @Override
    protected boolean checkDate(LocalDate date) {
        return LocalDate.now().minusDays(1).compareTo(date) == 0;
    }

    @Override
    protected boolean checkDateTime(OffsetDateTime dateTime) {
        TimeZone tz = Calendar.getInstance().getTimeZone();
        LocalDateTime ldt = LocalDateTime.ofInstant(dateTime.toInstant(), tz.toZoneId());
        // Only the calendar day is compared. With a UTC default zone, 01:00 at offset +02:00 is
        // 23:00 on the previous local day and is judged by that day.
        return ldt.toLocalDate().compareTo(LocalDate.now(tz.toZoneId()).minusDays(1)) == 0;
    }
}
