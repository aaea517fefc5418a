package org.talend.transform.io.csv;

import org.talend.transform.io.RepConfiguration;

/**
 * Settings of the CSV reader and writer, built from the CsvRepConfig of an element by
 * {@link CsvSaxReaderFactory} and {@link CsvSaxWriterFactory}. Every setter returns this so calls
 * can be chained.
 * <p>
 * Defaults: charset UTF-8, delimiter ",", quote character '"', no escape character, quote mode
 * MINIMAL, record separator "\r\n", no null string, comment start '#' (used only when skipComment is
 * set), empty lines ignored, every other flag false.
 */
public class CsvConfiguration implements RepConfiguration {

    private String _charsetName = "UTF-8";

    private String _delimiter = ",";

    private Character _quoteChar = '"';

    private Character _escape;

    private CsvQuoteMode _quoteMode = CsvQuoteMode.MINIMAL;

    private String _recordSeparator = "\r\n";

    private String _nullString;

    private Character _commentStart = '#';

    private boolean _skipComment;

    private boolean _ignoreEmptyLines = true;

    private boolean _ignoreSurroundingSpaces;

    private boolean _trim;

    private boolean _trailingDelimiter;

    private boolean _allowMissingColumnNames;

    private boolean _ignoreHeaderCase;

    private boolean _skipHeaderReading;

    private boolean _skipHeaderWriting;

    private boolean _generateDefaultHeader;

    private String _defaultHeader;

    private CsvHeaderFields _headerFields;

    public CsvConfiguration() {
    }

    /**
     * A copy of the given configuration (the header fields are shared).
     */
    public CsvConfiguration(CsvConfiguration other) {
        _charsetName = other._charsetName;
        _delimiter = other._delimiter;
        _quoteChar = other._quoteChar;
        _escape = other._escape;
        _quoteMode = other._quoteMode;
        _recordSeparator = other._recordSeparator;
        _nullString = other._nullString;
        _commentStart = other._commentStart;
        _skipComment = other._skipComment;
        _ignoreEmptyLines = other._ignoreEmptyLines;
        _ignoreSurroundingSpaces = other._ignoreSurroundingSpaces;
        _trim = other._trim;
        _trailingDelimiter = other._trailingDelimiter;
        _allowMissingColumnNames = other._allowMissingColumnNames;
        _ignoreHeaderCase = other._ignoreHeaderCase;
        _skipHeaderReading = other._skipHeaderReading;
        _skipHeaderWriting = other._skipHeaderWriting;
        _generateDefaultHeader = other._generateDefaultHeader;
        _defaultHeader = other._defaultHeader;
        _headerFields = other._headerFields;
    }

    /**
     * The charset of byte input and output.
     */
    public String getCharsetName() {
        return _charsetName;
    }

    public CsvConfiguration setCharsetName(String charsetName) {
        _charsetName = charsetName;
        return this;
    }

    /**
     * The delimiter between values; escapes such as "\t" are resolved when the format is built.
     */
    public String getDelimiter() {
        return _delimiter;
    }

    public CsvConfiguration setDelimiter(String delimiter) {
        _delimiter = delimiter;
        return this;
    }

    /**
     * The quote character, or null for none.
     */
    public Character getQuoteChar() {
        return _quoteChar;
    }

    public CsvConfiguration setQuoteChar(Character quoteChar) {
        _quoteChar = quoteChar;
        return this;
    }

    /**
     * The escape character, or null for none.
     */
    public Character getEscape() {
        return _escape;
    }

    public CsvConfiguration setEscape(Character escape) {
        _escape = escape;
        return this;
    }

    public CsvQuoteMode getQuoteMode() {
        return _quoteMode;
    }

    public CsvConfiguration setQuoteMode(CsvQuoteMode quoteMode) {
        _quoteMode = quoteMode;
        return this;
    }

    /**
     * The line end written after each record.
     */
    public String getRecordSeparator() {
        return _recordSeparator;
    }

    public CsvConfiguration setRecordSeparator(String recordSeparator) {
        _recordSeparator = recordSeparator;
        return this;
    }

    /**
     * The text read as, and written for, a null value; null for none.
     */
    public String getNullString() {
        return _nullString;
    }

    public CsvConfiguration setNullString(String nullString) {
        _nullString = nullString;
        return this;
    }

    /**
     * The character starting a comment line, used when {@link #isSkipComment()}.
     */
    public Character getCommentStart() {
        return _commentStart;
    }

    public CsvConfiguration setCommentStart(Character commentStart) {
        _commentStart = commentStart;
        return this;
    }

    public boolean isSkipComment() {
        return _skipComment;
    }

    public CsvConfiguration setSkipComment(boolean skipComment) {
        _skipComment = skipComment;
        return this;
    }

    public boolean isIgnoreEmptyLines() {
        return _ignoreEmptyLines;
    }

    public CsvConfiguration setIgnoreEmptyLines(boolean ignoreEmptyLines) {
        _ignoreEmptyLines = ignoreEmptyLines;
        return this;
    }

    public boolean isIgnoreSurroundingSpaces() {
        return _ignoreSurroundingSpaces;
    }

    public CsvConfiguration setIgnoreSurroundingSpaces(boolean ignoreSurroundingSpaces) {
        _ignoreSurroundingSpaces = ignoreSurroundingSpaces;
        return this;
    }

    public boolean isTrim() {
        return _trim;
    }

    public CsvConfiguration setTrim(boolean trim) {
        _trim = trim;
        return this;
    }

    public boolean isTrailingDelimiter() {
        return _trailingDelimiter;
    }

    public CsvConfiguration setTrailingDelimiter(boolean trailingDelimiter) {
        _trailingDelimiter = trailingDelimiter;
        return this;
    }

    public boolean isAllowMissingColumnNames() {
        return _allowMissingColumnNames;
    }

    public CsvConfiguration setAllowMissingColumnNames(boolean allowMissingColumnNames) {
        _allowMissingColumnNames = allowMissingColumnNames;
        return this;
    }

    public boolean isIgnoreHeaderCase() {
        return _ignoreHeaderCase;
    }

    public CsvConfiguration setIgnoreHeaderCase(boolean ignoreHeaderCase) {
        _ignoreHeaderCase = ignoreHeaderCase;
        return this;
    }

    /**
     * True when the first record read is a header and is skipped.
     */
    public boolean isSkipHeaderReading() {
        return _skipHeaderReading;
    }

    public CsvConfiguration setSkipHeaderReading(boolean skipHeaderReading) {
        _skipHeaderReading = skipHeaderReading;
        return this;
    }

    /**
     * True when no header record is written.
     */
    public boolean isSkipHeaderWriting() {
        return _skipHeaderWriting;
    }

    public CsvConfiguration setSkipHeaderWriting(boolean skipHeaderWriting) {
        _skipHeaderWriting = skipHeaderWriting;
        return this;
    }

    public boolean isGenerateDefaultHeader() {
        return _generateDefaultHeader;
    }

    public CsvConfiguration setGenerateDefaultHeader(boolean generateDefaultHeader) {
        _generateDefaultHeader = generateDefaultHeader;
        return this;
    }

    /**
     * The stem of generated header names ("col" gives col_1, col_2, ...).
     */
    public String getDefaultHeader() {
        return _defaultHeader;
    }

    public CsvConfiguration setDefaultHeader(String defaultHeader) {
        _defaultHeader = defaultHeader;
        return this;
    }

    /**
     * The columns, or null to derive them from the schema.
     */
    public CsvHeaderFields getHeaderFields() {
        return _headerFields;
    }

    public CsvConfiguration setHeaderFields(CsvHeaderFields headerFields) {
        _headerFields = headerFields;
        return this;
    }
}
