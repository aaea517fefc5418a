/*
 * Parses text into a date, a time or a date-time by trying each formatter in order and keeping the
 * first that parses. A null or empty string fails with "empty value", and text that no formatter
 * accepts fails without a message. withFormats has to be called before convert, since the
 * formatter list is only set there. Subclasses supply the parse call and the ISO formatter used
 * when no pattern is given.
 */
package org.talend.trr.runtime.converter.date;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.talend.trr.runtime.converter.Converter;
import org.talend.trr.runtime.converter.UnableToConvertException;

public abstract class StringToDateTimeConverter<T> implements Converter<String, T> {

    private List<DateTimeFormatter> formatters;

    /**
     * Given patterns replace the default entirely; each is compiled here, so a malformed pattern
     * fails at setup with IllegalArgumentException rather than during conversion.
     */
    public Converter<String, T> withFormats(List<String> formats) {
        if (!formats.isEmpty()) {
            formatters = formats.stream()
                    .map(DateTimeFormatter::ofPattern)
                    .collect(Collectors.toList());
        } else {
            formatters = Collections.singletonList(getDefaultFormatter());
        }

        return this;
    }

    @Override
    public T convert(String value) throws UnableToConvertException {
        if (StringUtils.isNotEmpty(value)) {
            return formatters.stream()
                    .map(formatter -> {
                        // Only DateTimeParseException marks a formatter as not matching; any other
                        // runtime exception stops the search.
                        try {
                            return parse(value, formatter);
                        } catch (DateTimeParseException e) {
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElseThrow(UnableToConvertException::new);
        } else {
            throw new UnableToConvertException("empty value");
        }
    }

    protected abstract T parse(String value, DateTimeFormatter formatter);

    protected abstract DateTimeFormatter getDefaultFormatter();

    public static class StringToDate extends StringToDateTimeConverter<LocalDate> {

        @Override
        protected LocalDate parse(String value, DateTimeFormatter formatter) {
            return LocalDate.parse(value, formatter);
        }

        @Override
        protected DateTimeFormatter getDefaultFormatter() {
            return DateTimeFormatter.ISO_LOCAL_DATE;
        }
    }

    public static class StringToTime extends StringToDateTimeConverter<LocalTime> {

        @Override
        protected LocalTime parse(String value, DateTimeFormatter formatter) {
            return LocalTime.parse(value, formatter);
        }

        @Override
        protected DateTimeFormatter getDefaultFormatter() {
            return DateTimeFormatter.ISO_LOCAL_TIME;
        }
    }

    public static class StringToDateTime extends StringToDateTimeConverter<OffsetDateTime> {

        @Override
        protected OffsetDateTime parse(String value, DateTimeFormatter formatter) {
            try {
                // A value that carries an offset keeps it, e.g. "2021-03-04T10:15:00+02:00" stays
                // at +02:00 with the ISO default.
                return OffsetDateTime.parse(value, formatter);
            } catch (DateTimeParseException e) {
                // Text without an offset is reparsed as local and pinned to UTC, e.g. "2021-03-04
                // 10:15" with pattern "yyyy-MM-dd HH:mm" gives 2021-03-04T10:15Z; if this parse
                // also fails, convert moves on to the next formatter.
                LocalDateTime localDateTime = LocalDateTime.parse(value, formatter);
                return OffsetDateTime.of(localDateTime, ZoneOffset.UTC);
            }
        }

        @Override
        protected DateTimeFormatter getDefaultFormatter() {
            return DateTimeFormatter.ISO_OFFSET_DATE_TIME;
        }
    }
}
