/*
 * Turns a java.util.Date into its calendar date as seen at UTC rather than in the JVM's zone; a
 * null Date fails with "empty value".
 */
package org.talend.trr.runtime.converter.date;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;

import org.talend.trr.runtime.converter.Converter;
import org.talend.trr.runtime.converter.UnableToConvertException;

public class DateToLocalDateConverter implements Converter<Date, LocalDate> {

    @Override
    public LocalDate convert(Date value) throws UnableToConvertException {
        if (value == null) {
            throw new UnableToConvertException("empty value");
        }

        return value.toInstant().atOffset(ZoneOffset.UTC).toLocalDate();
    }

}
