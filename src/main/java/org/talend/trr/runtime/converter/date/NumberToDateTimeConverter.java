/*
 * Converts a number into a date, a time or a date-time by trying each configured ValueFormat in
 * order and keeping the first non-null result. Each subclass null-checks the value and passes
 * doConvert a function that maps one format to a result, or to null for formats it does not
 * handle; if none yields a value, an UnableToConvertException without a message is thrown.
 * withFormats ignores a null or empty list and keeps the MILLIS_SINCE_EPOCH default.
 */
package org.talend.trr.runtime.converter.date;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.talend.trr.runtime.converter.Converter;
import org.talend.trr.runtime.converter.UnableToConvertException;
import org.talend.trr.runtime.converter.ValueFormat;

public abstract class NumberToDateTimeConverter<T> implements Converter<Number, T> {

    protected List<ValueFormat> formats = Collections.singletonList(ValueFormat.MILLIS_SINCE_EPOCH);

    public Converter<Number, T> withFormats(List<ValueFormat> formats) {
        if (!CollectionUtils.isEmpty(formats)) {
            this.formats = formats;
        }

        return this;
    }

    protected void checkFormats() throws UnableToConvertException {
        if (CollectionUtils.isEmpty(formats)) {
            throw new UnableToConvertException("at least one format must be provided");
        }
    }

    protected void checkValue(Object value) throws UnableToConvertException {
        if (value == null) {
            throw new UnableToConvertException("empty value");
        }
    }

    /**
     * The stream is lazy, so later formats are tried only after earlier ones return null; a
     * DateTimeException from an out-of-range value is not caught and ends the search.
     */
    protected T doConvert(final Function<ValueFormat, T> convertFct) throws UnableToConvertException {
        return formats.stream()
                .map(convertFct)
                .filter(Objects::nonNull)
                .findFirst()
                .orElseThrow(UnableToConvertException::new);
    }


    public static class NumberToDate extends NumberToDateTimeConverter<LocalDate> {

        @Override
        public LocalDate convert(Number value) throws UnableToConvertException {
            checkValue(value);

            // Every format other than DAYS_SINCE_EPOCH reads the number as epoch milliseconds, so
            // the first format always decides: 19000 gives 2022-01-08 as days but 1970-01-01 as
            // milliseconds.
            return doConvert(format -> {
                if (format == ValueFormat.DAYS_SINCE_EPOCH) {
                    return LocalDate.ofEpochDay(value.longValue());
                }

                return Instant.ofEpochMilli(value.longValue()).atOffset(ZoneOffset.UTC).toLocalDate();
            });
        }
    }

    public static class NumberToTime extends NumberToDateTimeConverter<LocalTime> {

        @Override
        public LocalTime convert(Number value) throws UnableToConvertException {
            checkFormats();
            checkValue(value);

            // The default MILLIS_SINCE_EPOCH format matches neither branch, so unless the list
            // holds MILLIS_SINCE_DAYS_START or SECONDS_SINCE_DAYS_START, every value fails.
            return doConvert(format -> {
                if (format == ValueFormat.MILLIS_SINCE_DAYS_START) {
                    // Milliseconds become nanoseconds, e.g. 3600000 gives 01:00; a value of
                    // 86400000 or more is out of range.
                    return LocalTime.ofNanoOfDay(value.longValue() * 1_000_000);
                }
                if (format == ValueFormat.SECONDS_SINCE_DAYS_START) {
                    return LocalTime.ofSecondOfDay(value.longValue());
                }

                return null;
            });
        }
    }

    public static class NumberToDateTime extends NumberToDateTimeConverter<OffsetDateTime> {

        @Override
        public OffsetDateTime convert(Number value) throws UnableToConvertException {
            checkFormats();
            checkValue(value);

            return doConvert(format -> {
                // Read at UTC, e.g. 0 gives 1970-01-01T00:00Z.
                if (format == ValueFormat.MILLIS_SINCE_EPOCH) {
                    return OffsetDateTime.ofInstant(Instant.ofEpochMilli(value.longValue()), ZoneOffset.UTC);
                }

                return null;
            });
        }
    }
}
