package org.talend.transform.io.config;

import org.talend.transform.org.json.JSONObject;

/**
 * JSON-backed flat (positional and delimited) representation settings. Keys, besides those of
 * {@link CharRepConfigBase}:
 * <ul>
 * <li>"positional": fields are located by their lengths (default false);</li>
 * <li>"numRowsSkip": number of rows (row elements) skipped at the start of the input, e.g. a
 * header line (default 0);</li>
 * <li>"newLineType": PLATFORM (default), WINDOWS, UNIX, MAC or SPECIFIED;
 * "userSpecifiedNewLine": the new line when SPECIFIED, with escapes such as \r\n;</li>
 * <li>"ignoreAmbiguousInitTerms": the first of several equal initiators wins instead of an error
 * (default false);</li>
 * <li>"truncatable", "binaryPhysicalEncoding", "binaryEncodeDecimals", "byteOrder" (BIG_ENDIAN,
 * the default, or LITTLE_ENDIAN);</li>
 * <li>output: "outputAsDelimited" (write fields separated by "outputDelimiter", default ","),
 * "padOutputAsDelimited" (pad delimited fields to their length), "outputDelimitedHeader"
 * (write a header line of field names), "outputDelimitedHeaderUsePathNames" (header names are
 * paths), "padOccurs" (write missing occurrences of fixed arrays as blanks).</li>
 * </ul>
 * The class is its own builder.
 */
public class FlatRepConfig extends CharRepConfigBase<FlatRepConfig> {

    public static final String REP_NAME = "Flat";

    /**
     * Must equal this class's fully qualified name.
     */
    public static final String CLASSNAME = "org.talend.transform.io.config." + REP_NAME + "RepConfig";

    private static final String POSITIONAL = "positional";

    private static final String NUM_ROWS_SKIP = "numRowsSkip";

    private static final String NEW_LINE_TYPE = "newLineType";

    private static final String USER_SPECIFIED_NEW_LINE = "userSpecifiedNewLine";

    private static final String IGNORE_AMBIGUOUS_INIT_TERMS = "ignoreAmbiguousInitTerms";

    private static final String TRUNCATABLE = "truncatable";

    private static final String BINARY_PHYSICAL_ENCODING = "binaryPhysicalEncoding";

    private static final String BINARY_ENCODE_DECIMALS = "binaryEncodeDecimals";

    private static final String BYTE_ORDER = "byteOrder";

    private static final String OUTPUT_AS_DELIMITED = "outputAsDelimited";

    private static final String OUTPUT_DELIMITER = "outputDelimiter";

    private static final String PAD_OUTPUT_AS_DELIMITED = "padOutputAsDelimited";

    private static final String OUTPUT_DELIMITED_HEADER = "outputDelimitedHeader";

    private static final String OUTPUT_DELIMITED_HEADER_USE_PATH_NAMES = "outputDelimitedHeaderUsePathNames";

    private static final String PAD_OCCURS = "padOccurs";

    private static final String DEFAULT_BYTE_ORDER = "BIG_ENDIAN";

    public FlatRepConfig() {
        super(REP_NAME);
    }

    public FlatRepConfig(JSONObject jo) {
        super(jo);
    }

    @Override
    public String getClassName() {
        return CLASSNAME;
    }

    @Override
    public FlatRepConfig self() {
        return this;
    }

    public static FlatRepConfig newBuilder() {
        return new FlatRepConfig();
    }

    /**
     * Returns the same instance; the builder and the result are one object.
     */
    public FlatRepConfig build() {
        return this;
    }

    public boolean getPositional() {
        return optBoolean(POSITIONAL);
    }

    public FlatRepConfig setPositional(boolean positional) {
        put(POSITIONAL, positional);
        return this;
    }

    public int getNumRowsSkip() {
        return getJSONObject().optInt(NUM_ROWS_SKIP, 0);
    }

    public FlatRepConfig setNumRowsSkip(int numRowsSkip) {
        put(NUM_ROWS_SKIP, numRowsSkip);
        return this;
    }

    /**
     * PLATFORM when nothing is stored.
     */
    public NewLineType getNewLineType() {
        String s = optEnum(NEW_LINE_TYPE, "org.talend.transform.io.config.NewLineType");
        return s.isEmpty() ? NewLineType.PLATFORM : NewLineType.valueOf(s);
    }

    public FlatRepConfig setNewLineType(NewLineType newLineType) {
        put(NEW_LINE_TYPE, newLineType == null ? null : newLineType.toString());
        return this;
    }

    public String getUserSpecifiedNewLine() {
        return optString(USER_SPECIFIED_NEW_LINE);
    }

    public FlatRepConfig setUserSpecifiedNewLine(String userSpecifiedNewLine) {
        put(USER_SPECIFIED_NEW_LINE, userSpecifiedNewLine);
        return this;
    }

    public boolean getIgnoreAmbiguousInitTerms() {
        return optBoolean(IGNORE_AMBIGUOUS_INIT_TERMS);
    }

    public FlatRepConfig setIgnoreAmbiguousInitTerms(boolean ignoreAmbiguousInitTerms) {
        put(IGNORE_AMBIGUOUS_INIT_TERMS, ignoreAmbiguousInitTerms);
        return this;
    }

    public boolean getTruncatable() {
        return optBoolean(TRUNCATABLE);
    }

    public FlatRepConfig setTruncatable(boolean truncatable) {
        put(TRUNCATABLE, truncatable);
        return this;
    }

    public boolean getBinaryPhysicalEncoding() {
        return optBoolean(BINARY_PHYSICAL_ENCODING);
    }

    public FlatRepConfig setBinaryPhysicalEncoding(boolean binaryPhysicalEncoding) {
        put(BINARY_PHYSICAL_ENCODING, binaryPhysicalEncoding);
        return this;
    }

    public boolean getBinaryEncodeDecimals() {
        return optBoolean(BINARY_ENCODE_DECIMALS);
    }

    public FlatRepConfig setBinaryEncodeDecimals(boolean binaryEncodeDecimals) {
        put(BINARY_ENCODE_DECIMALS, binaryEncodeDecimals);
        return this;
    }

    /**
     * "BIG_ENDIAN" when nothing is stored.
     */
    public String getByteOrder() {
        return optString(BYTE_ORDER, DEFAULT_BYTE_ORDER);
    }

    public FlatRepConfig setByteOrder(String byteOrder) {
        put(BYTE_ORDER, byteOrder);
        return this;
    }

    public boolean getOutputAsDelimited() {
        return optBoolean(OUTPUT_AS_DELIMITED);
    }

    public FlatRepConfig setOutputAsDelimited(boolean outputAsDelimited) {
        put(OUTPUT_AS_DELIMITED, outputAsDelimited);
        return this;
    }

    /**
     * Null when nothing is stored (the configuration then uses ",").
     */
    public String getOutputDelimiter() {
        String s = optString(OUTPUT_DELIMITER);
        return s.isEmpty() ? null : s;
    }

    public FlatRepConfig setOutputDelimiter(String outputDelimiter) {
        put(OUTPUT_DELIMITER, outputDelimiter);
        return this;
    }

    public boolean getPadOutputAsDelimited() {
        return optBoolean(PAD_OUTPUT_AS_DELIMITED);
    }

    public FlatRepConfig setPadOutputAsDelimited(boolean padOutputAsDelimited) {
        put(PAD_OUTPUT_AS_DELIMITED, padOutputAsDelimited);
        return this;
    }

    public boolean getOutputDelimitedHeader() {
        return optBoolean(OUTPUT_DELIMITED_HEADER);
    }

    public FlatRepConfig setOutputDelimitedHeader(boolean outputDelimitedHeader) {
        put(OUTPUT_DELIMITED_HEADER, outputDelimitedHeader);
        return this;
    }

    public boolean getOutputDelimitedHeaderUsePathNames() {
        return optBoolean(OUTPUT_DELIMITED_HEADER_USE_PATH_NAMES);
    }

    public FlatRepConfig setOutputDelimitedHeaderUsePathNames(boolean outputDelimitedHeaderUsePathNames) {
        put(OUTPUT_DELIMITED_HEADER_USE_PATH_NAMES, outputDelimitedHeaderUsePathNames);
        return this;
    }

    public boolean getPadOccurs() {
        return optBoolean(PAD_OCCURS);
    }

    public FlatRepConfig setPadOccurs(boolean padOccurs) {
        put(PAD_OCCURS, padOccurs);
        return this;
    }
}
