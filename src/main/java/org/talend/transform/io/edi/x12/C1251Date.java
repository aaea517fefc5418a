/*
 * Holds an X12 date or date range as its raw text with start and end values, given directly or
 * parsed by splitting the text with X12DateConverter's pattern and converting each part.
 */
package org.talend.transform.io.edi.x12;

import java.util.regex.Matcher;

public class C1251Date {
    public final String date;
    public final String endDate;
    public final String string;

    public C1251Date(final String string, final String date, final String endDate) {
        this.date = date;
        this.endDate = endDate;
        this.string = string;
    }

    public C1251Date(final String string, final C1250Format format) {
        // Applies the same format to both the start and the end part.
        this(string, format, format);
    }

    public C1251Date(final String string, final C1250Format format, final C1250Format endFormat) {
        this.string = string;
        final Matcher matcher = X12DateConverter.DATE_OR_RANGE_PATTERN.matcher(string);
        // matches() needs the whole string to fit the pattern, so any extra text leads to the
        // exception.
        if (matcher.matches()) {
            date = X12DateConverter.asLocalDateTimeString(matcher.group(1), format);
            endDate = X12DateConverter.asLocalDateTimeString(matcher.group(2), endFormat);
        } else {
            throw new IllegalArgumentException("Unrecognized date: " + string);
        }
    }
}
