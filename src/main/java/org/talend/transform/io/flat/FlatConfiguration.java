/*
 * Holds the settings for the flat representation, built through chainable setters that each return
 * this. It also holds the parsed root element and the parse tree cache. Two values are derived and
 * cached lazily: the newline string and the output delimiter. Each setter that feeds a derived
 * value clears its cache to null, so the next getter recomputes it. Without that reset, a changed
 * newline type or delimiter would keep returning the stale value.
 */
package org.talend.transform.io.flat;

import java.nio.ByteOrder;
import java.nio.charset.Charset;

import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.cache.ParseTreeCache;
import org.talend.transform.io.config.NewLineType;

/**
 * The parsed configuration for the flat rep type and the top level cached parsed data.
 */
public class FlatConfiguration
        implements RepConfiguration {
    /**
     * Used for _byteOrder until setByteOrder replaces it.
     */
    public static final ByteOrder DEFAULT_BYTE_ORDER = ByteOrder.BIG_ENDIAN;

    /**
     * Used when no output delimiter has been set.
     */
    public static final String DEFAULT_OUTPUT_DELIMITER = ",";

    /**
     * Name under which the flat representation is registered by its factory provider.
     */
    public static final String FLAT_REPRESENTATION = "Flat";

    // The "internal" representation of the input at the top level.
    private transient FlatElemNode _rootDelimElem;

    // -----------------------------------------------------------------------
    // Input
    // -----------------------------------------------------------------------

    private String _encoding;

    private boolean _binaryEncodeDecimals;

    private boolean _ignoreAmbiguousInitTerms;

    private boolean _trimInput;

    /**
     * Number of rows to skip at the start of the input
     */
    private int _numRowsSkip;

    // -----------------------------------------------------------------------
    // Flat attributes
    // -----------------------------------------------------------------------

    private String _newLineToUse;

    private boolean _binaryPhysicalEncoding;

    /**
     * Starts big endian, so a configuration that never sets a byte order reads big endian.
     */
    private ByteOrder _byteOrder = DEFAULT_BYTE_ORDER;

    /**
     * PLATFORM uses the JVM line separator, read when getNewLineToUse first computes it.
     */
    private NewLineType _newLineType = NewLineType.PLATFORM;

    /**
     * Only read when the newline type is SPECIFIED.
     */
    private String _userSpecifiedNewLine;

    private boolean _positional;

    private boolean _truncatable;

    private boolean _outputAsDelimited;

    /**
     * Null means the default comma is used by getOutputDelimiterToUse.
     */
    private String _outputDelimiter;

    // Calculated from what is above
    private String _outputDelimiterToUse;

    private boolean _padOutputAsDelimited;

    private boolean _outputDelimitedHeader;

    private boolean _outputDelimitedHeaderUsePathNames;

    private boolean _padOccurs;

    // -----------------------------------------------------------------------
    // Cache
    // -----------------------------------------------------------------------

    private ParseTreeCache _parseTreeCache;

    // -----------------------------------------------------------------------

    public ParseTreeCache getParseTreeCache() {
        return _parseTreeCache;
    }

    /**
     * Returns this so settings can be chained, as the reader factory does.
     */
    public FlatConfiguration setParseTreeCache(final ParseTreeCache cache) {
        _parseTreeCache = cache;
        return this;
    }

    public FlatElemNode getRootDelimElem() {
        return _rootDelimElem;
    }

    public FlatConfiguration setRootDelimElem(final FlatElemNode rootDelimElem) {
        _rootDelimElem = rootDelimElem;
        return this;
    }

    // -----------------------------------------------------------------------
    // Generic
    // -----------------------------------------------------------------------

    public int getNumRowsSkip() {
        return _numRowsSkip;
    }

    public FlatConfiguration setNumRowsSkip(final int numRowsSkip) {
        _numRowsSkip = numRowsSkip;
        return this;
    }

    // -----------------------------------------------------------------------
    // Encoding.
    // -----------------------------------------------------------------------

    public String getEncoding() {
        return _encoding;
    }

    public FlatConfiguration setEncoding(final String encoding) {
        _encoding = encoding;
        return this;
    }

    /**
     * @return encoding or the system default if not specified
     */
    public String getEncodingOrDefault() {
        // With no encoding set, this returns the JVM default charset's name, which varies by
        // platform.
        return (_encoding == null ? Charset.defaultCharset().name() : _encoding);
    }

    public ByteOrder getByteOrder() {
        return _byteOrder;
    }

    public FlatConfiguration setByteOrder(final ByteOrder byteOrder) {
        _byteOrder = byteOrder;
        return this;
    }

    public boolean isBinaryEncodeDecimals() {
        return _binaryEncodeDecimals;
    }

    public FlatConfiguration setBinaryEncodeDecimals(final boolean binaryEncodeDecimals) {
        _binaryEncodeDecimals = binaryEncodeDecimals;
        return this;
    }

    public FlatConfiguration setIgnoreAmbiguousInitTerms(final boolean ignoreAmbiguousInitTerms) {
        _ignoreAmbiguousInitTerms = ignoreAmbiguousInitTerms;
        return this;
    }

    public boolean isIgnoreAmbiguousInitTerms() {
        return _ignoreAmbiguousInitTerms;
    }

    public boolean isBinaryPhysicalEncoding() {
        return _binaryPhysicalEncoding;
    }

    public FlatConfiguration setBinaryPhysicalEncoding(final boolean binaryPhysicalEncoding) {
        _binaryPhysicalEncoding = binaryPhysicalEncoding;
        return this;
    }

    // -----------------------------------------------------------------------
    // "New line"
    // -----------------------------------------------------------------------

    public NewLineType getNewLineType() {
        return _newLineType;
    }

    /**
     * Clearing _newLineToUse forces getNewLineToUse to recompute with the new type.
     */
    public FlatConfiguration setNewLineType(final NewLineType newLineType) {
        _newLineType = newLineType;
        _newLineToUse = null;
        return this;
    }

    public String getUserSpecifiedNewLine() {
        return _userSpecifiedNewLine;
    }

    public FlatConfiguration setUserSpecifiedNewLine(final String userSpecifiedNewLine) {
        _userSpecifiedNewLine = userSpecifiedNewLine;
        // The cache is cleared here too, because a SPECIFIED newline depends on this string.
        _newLineToUse = null;
        return this;
    }

    // -----------------------------------------------------------------------
    // Flat attributes
    // -----------------------------------------------------------------------

    public boolean isPositional() {
        return _positional;
    }

    public FlatConfiguration setPositional(final boolean positional) {
        _positional = positional;
        return this;
    }

    public boolean isTruncatable() {
        return _truncatable;
    }

    public FlatConfiguration setTruncatable(final boolean truncatable) {
        _truncatable = truncatable;
        return this;
    }

    public String getRecordStopLists() {
        // Null until a root element has been set.
        return (_rootDelimElem == null ? null : _rootDelimElem.getRecordStopLists());
    }

    // -----------------------------------------------------------------------

    public boolean isOutputAsDelimited() {
        return _outputAsDelimited;
    }

    public FlatConfiguration setOutputAsDelimited(final boolean outputAsDelimited) {
        _outputAsDelimited = outputAsDelimited;
        return this;
    }

    public String getOutputDelimiter() {
        return _outputDelimiter;
    }

    public FlatConfiguration setOutputDelimiter(final String outputDelimiter) {
        _outputDelimiter = outputDelimiter;
        // Clears the derived delimiter so the next getOutputDelimiterToUse sees the new value.
        _outputDelimiterToUse = null;
        return this;
    }

    public boolean isPadOutputAsDelimited() {
        return _padOutputAsDelimited;
    }

    public FlatConfiguration setPadOutputAsDelimited(final boolean padOutputAsDelimited) {
        _padOutputAsDelimited = padOutputAsDelimited;
        return this;
    }

    public boolean isOutputDelimitedHeader() {
        return _outputDelimitedHeader;
    }

    public FlatConfiguration setOutputDelimitedHeader(final boolean outputDelimitedHeader) {
        _outputDelimitedHeader = outputDelimitedHeader;
        return this;
    }

    public boolean isOutputDelimitedHeaderUsePathNames() {
        return _outputDelimitedHeaderUsePathNames;
    }

    public FlatConfiguration setOutputDelimitedHeaderUsePathNames(final boolean outputDelimitedHeaderUsePathNames) {
        _outputDelimitedHeaderUsePathNames = outputDelimitedHeaderUsePathNames;
        return this;
    }

    public boolean isPadOccurs() {
        return _padOccurs;
    }

    public FlatConfiguration setPadOccurs(final boolean padOccurs) {
        _padOccurs = padOccurs;
        return this;
    }

    // -----------------------------------------------------------------------
    // Calculated attributes
    // -----------------------------------------------------------------------

    public String getNewLineToUse() {
        // Computed on first use and reused until setNewLineType or setUserSpecifiedNewLine clears
        // it.
        if (_newLineToUse == null) {
            _newLineToUse = calculateNewLineToUse();
        }

        return _newLineToUse;
    }

    private String calculateNewLineToUse() {
        // The default branch covers PLATFORM and any constant not listed.
        switch (_newLineType) {
            case SPECIFIED:
                // The user's string is passed through unescapeNewline before use.
                return StringEscapeUtils.unescapeNewline(getUserSpecifiedNewLine());

            case WINDOWS:
                return "\r\n";

            case UNIX:
                return "\n";

            case MAC:
                return "\r";

            default: // PLATFORM:
                return System.getProperty("line.separator");
        }
    }

    public String getOutputDelimiterToUse() {
        if (_outputDelimiterToUse == null) {
            // A null delimiter falls back to "," before being unescaped, and the result is cached
            // until setOutputDelimiter clears it.
            _outputDelimiterToUse = StringEscapeUtils.unescapeDelimiter(
                    _outputDelimiter == null ? DEFAULT_OUTPUT_DELIMITER : _outputDelimiter);
        }

        return _outputDelimiterToUse;
    }

    // -----------------------------------------------------------------------
    // based on input feature
    // -----------------------------------------------------------------------

    @Override
    public void setIgnoreSkipLines(final boolean ignoreSkipLines) {
        // Only true has an effect: it sets the skip count to zero. False leaves whatever count was
        // configured.
        if (ignoreSkipLines) {
            setNumRowsSkip(0);
        }
    }

    // -----------------------------------------------------------------------
    // trim input
    // -----------------------------------------------------------------------

    @Override
    public boolean isTrimInput() {
        return _trimInput;
    }

    public FlatConfiguration setTrimInput(final boolean trimInput) {
        _trimInput = trimInput;
        return this;
    }
}
