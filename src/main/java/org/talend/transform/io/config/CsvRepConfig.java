package org.talend.transform.io.config;

import org.talend.transform.org.json.JSONObject;

/**
 * JSON-backed CSV representation settings (representation CSV). Besides the keys of
 * {@link CharRepConfigBase} ("encoding", the charset of byte input and output):
 * <ul>
 * <li>"delimiter" (default ","; escapes such as "\\t" are resolved), "quoteChar" (default "\"",
 * "" for none), "escapeChar" (default none), "quoteMode" (ALL, MINIMAL, NON_NUMERIC, NEVER, NONE;
 * default MINIMAL), "recordSeparator" (default "\r\n"), "nullString" (default none);</li>
 * <li>"skipComment" (default false) with "commentStart" (default "#");</li>
 * <li>"ignoreEmptyLines" (default true), "ignoreSurroundingSpaces", "trim", "trailingDelimiter",
 * "allowMissingColumnNames", "ignoreHeaderCase" (default false);</li>
 * <li>"skipHeaderReading": the first record read is a header and is skipped (default false);
 * "skipHeaderWriting": no header record is written (default false);</li>
 * <li>"generateDefaultHeader" with "defaultHeader": header names "defaultHeader_1",
 * "defaultHeader_2"... (default false).</li>
 * </ul>
 * The class is its own builder.
 */
public class CsvRepConfig extends CharRepConfigBase<CsvRepConfig> {

    public static final String REP_NAME = "Csv";

    /**
     * Must equal this class's fully qualified name.
     */
    public static final String CLASSNAME = "org.talend.transform.io.config." + REP_NAME + "RepConfig";

    private static final String DELIMITER = "delimiter";

    private static final String QUOTE_CHAR = "quoteChar";

    private static final String ESCAPE_CHAR = "escapeChar";

    private static final String QUOTE_MODE = "quoteMode";

    private static final String RECORD_SEPARATOR = "recordSeparator";

    private static final String NULL_STRING = "nullString";

    private static final String SKIP_COMMENT = "skipComment";

    private static final String COMMENT_START = "commentStart";

    private static final String IGNORE_EMPTY_LINES = "ignoreEmptyLines";

    private static final String IGNORE_SURROUNDING_SPACES = "ignoreSurroundingSpaces";

    private static final String TRIM = "trim";

    private static final String TRAILING_DELIMITER = "trailingDelimiter";

    private static final String ALLOW_MISSING_COLUMN_NAMES = "allowMissingColumnNames";

    private static final String IGNORE_HEADER_CASE = "ignoreHeaderCase";

    private static final String SKIP_HEADER_READING = "skipHeaderReading";

    private static final String SKIP_HEADER_WRITING = "skipHeaderWriting";

    private static final String GENERATE_DEFAULT_HEADER = "generateDefaultHeader";

    private static final String DEFAULT_HEADER = "defaultHeader";

    public CsvRepConfig() {
        super(REP_NAME);
    }

    public CsvRepConfig(JSONObject jo) {
        super(jo);
    }

    @Override
    public String getClassName() {
        return CLASSNAME;
    }

    @Override
    public CsvRepConfig self() {
        return this;
    }

    public static CsvRepConfig newBuilder() {
        return new CsvRepConfig();
    }

    /**
     * Returns the same instance; the builder and the result are one object.
     */
    public CsvRepConfig build() {
        return this;
    }

    public String getDelimiter() {
        return optString(DELIMITER, ",");
    }

    public CsvRepConfig setDelimiter(String delimiter) {
        put(DELIMITER, delimiter);
        return this;
    }

    /**
     * The quote character, null when set to "".
     */
    public Character getQuoteChar() {
        return toChar(optString(QUOTE_CHAR, "\""));
    }

    public CsvRepConfig setQuoteChar(String quoteChar) {
        put(QUOTE_CHAR, quoteChar);
        return this;
    }

    /**
     * The escape character, null when none.
     */
    public Character getEscapeChar() {
        return toChar(optString(ESCAPE_CHAR));
    }

    public CsvRepConfig setEscapeChar(String escapeChar) {
        put(ESCAPE_CHAR, escapeChar);
        return this;
    }

    /**
     * The name of a CsvQuoteMode constant, "MINIMAL" when none is stored.
     */
    public String getQuoteMode() {
        return optString(QUOTE_MODE, "MINIMAL").toUpperCase();
    }

    public CsvRepConfig setQuoteMode(String quoteMode) {
        put(QUOTE_MODE, quoteMode);
        return this;
    }

    public String getRecordSeparator() {
        return optString(RECORD_SEPARATOR, "\r\n");
    }

    public CsvRepConfig setRecordSeparator(String recordSeparator) {
        put(RECORD_SEPARATOR, recordSeparator);
        return this;
    }

    /**
     * Null when none is stored.
     */
    public String getNullString() {
        return optString(NULL_STRING, null);
    }

    public CsvRepConfig setNullString(String nullString) {
        put(NULL_STRING, nullString);
        return this;
    }

    public boolean isSkipComment() {
        return optBoolean(SKIP_COMMENT);
    }

    public CsvRepConfig setSkipComment(boolean skipComment) {
        put(SKIP_COMMENT, skipComment);
        return this;
    }

    public Character getCommentStart() {
        return toChar(optString(COMMENT_START, "#"));
    }

    public CsvRepConfig setCommentStart(String commentStart) {
        put(COMMENT_START, commentStart);
        return this;
    }

    /**
     * True when nothing is stored.
     */
    public boolean isIgnoreEmptyLines() {
        return Boolean.parseBoolean(optString(IGNORE_EMPTY_LINES, "true"));
    }

    public CsvRepConfig setIgnoreEmptyLines(boolean ignoreEmptyLines) {
        put(IGNORE_EMPTY_LINES, ignoreEmptyLines);
        return this;
    }

    public boolean isIgnoreSurroundingSpaces() {
        return optBoolean(IGNORE_SURROUNDING_SPACES);
    }

    public CsvRepConfig setIgnoreSurroundingSpaces(boolean ignoreSurroundingSpaces) {
        put(IGNORE_SURROUNDING_SPACES, ignoreSurroundingSpaces);
        return this;
    }

    public boolean isTrim() {
        return optBoolean(TRIM);
    }

    public CsvRepConfig setTrim(boolean trim) {
        put(TRIM, trim);
        return this;
    }

    public boolean isTrailingDelimiter() {
        return optBoolean(TRAILING_DELIMITER);
    }

    public CsvRepConfig setTrailingDelimiter(boolean trailingDelimiter) {
        put(TRAILING_DELIMITER, trailingDelimiter);
        return this;
    }

    public boolean isAllowMissingColumnNames() {
        return optBoolean(ALLOW_MISSING_COLUMN_NAMES);
    }

    public CsvRepConfig setAllowMissingColumnNames(boolean allowMissingColumnNames) {
        put(ALLOW_MISSING_COLUMN_NAMES, allowMissingColumnNames);
        return this;
    }

    public boolean isIgnoreHeaderCase() {
        return optBoolean(IGNORE_HEADER_CASE);
    }

    public CsvRepConfig setIgnoreHeaderCase(boolean ignoreHeaderCase) {
        put(IGNORE_HEADER_CASE, ignoreHeaderCase);
        return this;
    }

    public boolean isSkipHeaderReading() {
        return optBoolean(SKIP_HEADER_READING);
    }

    public CsvRepConfig setSkipHeaderReading(boolean skipHeaderReading) {
        put(SKIP_HEADER_READING, skipHeaderReading);
        return this;
    }

    public boolean isSkipHeaderWriting() {
        return optBoolean(SKIP_HEADER_WRITING);
    }

    public CsvRepConfig setSkipHeaderWriting(boolean skipHeaderWriting) {
        put(SKIP_HEADER_WRITING, skipHeaderWriting);
        return this;
    }

    public boolean isGenerateDefaultHeader() {
        return optBoolean(GENERATE_DEFAULT_HEADER);
    }

    public CsvRepConfig setGenerateDefaultHeader(boolean generateDefaultHeader) {
        put(GENERATE_DEFAULT_HEADER, generateDefaultHeader);
        return this;
    }

    /**
     * Null when none is stored.
     */
    public String getDefaultHeader() {
        return optString(DEFAULT_HEADER, null);
    }

    public CsvRepConfig setDefaultHeader(String defaultHeader) {
        put(DEFAULT_HEADER, defaultHeader);
        return this;
    }

    private static Character toChar(String s) {
        return s == null || s.isEmpty() ? null : s.charAt(0);
    }
}
