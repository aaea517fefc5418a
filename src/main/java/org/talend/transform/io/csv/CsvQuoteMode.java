package org.talend.transform.io.csv;

/**
 * Quoting policy of CSV values written, see {@link CsvFormatUtil#getQuoteMode(CsvConfiguration)}.
 */
public enum CsvQuoteMode {
    /** every value is quoted */
    ALL,
    /** only values holding the delimiter, the quote character or a line break are quoted */
    MINIMAL,
    /** every non-numeric value is quoted */
    NON_NUMERIC,
    /** no value is quoted; special characters are escaped */
    NEVER,
    /** no mode set (commons-csv default) */
    NONE
}
