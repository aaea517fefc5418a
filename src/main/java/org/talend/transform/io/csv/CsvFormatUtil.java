/*
 * Translates a CsvConfiguration into an Apache Commons CSV CSVFormat, starting from
 * CSVFormat.DEFAULT and overriding delimiter, quoting, comments, escaping, whitespace, separator,
 * null-string and header options.
 */
package org.talend.transform.io.csv;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.QuoteMode;
import org.talend.transform.common.utils.StringUtils;

public class CsvFormatUtil {

    public static CSVFormat getCSVFormatForReading(CsvConfiguration config) {
        return getCSVFormat(config).builder().setSkipHeaderRecord(config.isSkipHeaderWriting()).build();
    }

    public static CSVFormat getCSVFormatForWriting(CsvConfiguration config) {
        return getCSVFormat(config).builder().setSkipHeaderRecord(config.isSkipHeaderWriting()).build();
    }

    private static CSVFormat getCSVFormat(CsvConfiguration config) {
        return CSVFormat.DEFAULT.builder().setDelimiter(getDelimiter(config)).setQuote(config.getQuoteChar())
                .setQuoteMode(getQuoteMode(config)).setCommentMarker(getCommentCharacter(config)).setEscape(config.getEscape())
                .setIgnoreSurroundingSpaces(config.isIgnoreSurroundingSpaces()).setIgnoreEmptyLines(config.isIgnoreEmptyLines())
                .setRecordSeparator(config.getRecordSeparator()).setNullString(config.getNullString())
                .setAllowMissingColumnNames(config.isAllowMissingColumnNames()).setIgnoreHeaderCase(config.isIgnoreHeaderCase())
                .setTrim(config.isTrim()).setTrailingDelimiter(config.isTrailingDelimiter()).build();
    }

    /**
     * The delimiter stays a String after StringUtils.unescapeAll and setDelimiter accepts a
     * String, so a delimiter longer than one character is passed on as a whole.
     */
    protected static String getDelimiter(CsvConfiguration config) {
        return StringUtils.unescapeAll(config.getDelimiter());
    }

    /**
     * A null marker turns comment recognition off in Commons CSV, so comment lines are treated as
     * comments only when skipComment is set.
     */
    protected static Character getCommentCharacter(CsvConfiguration config) {
        return config.isSkipComment() ? config.getCommentStart() : null;
    }

    /**
     * Maps the configured mode by name, except that NEVER becomes QuoteMode.NONE, while the
     * configuration's NONE, like an unset mode, gives null and leaves the quote mode unset.
     */
    public static QuoteMode getQuoteMode(CsvConfiguration config) {
        CsvQuoteMode quoteMode = config.getQuoteMode();
        if (quoteMode != null) {
            switch (quoteMode) {
            case ALL:
                return QuoteMode.ALL;
            case MINIMAL:
                return QuoteMode.MINIMAL;
            case NON_NUMERIC:
                return QuoteMode.NON_NUMERIC;
            case NEVER:
                return QuoteMode.NONE;
            case NONE:
                return null;
            }
        }
        return null;
    }
}
