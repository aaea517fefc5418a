package org.talend.maplang.el.parser;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * Base exception to throw during AST generation from a dynamic expression.
 */
public class DSLException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** Range of the error */
    private Range range = null;

    /** content of the expression in DSL */
    private DslContent dslContent;

    /** Path to identify the node containing the DSL */
    private String elementPath;

    /** Severity level of the exception */
    private SeverityLevel severityLevel;

    protected static final String SPACE = " "; //$NON-NLS-1$

    protected static final String MSG_PTIES_PREFIX = "DSL."; //$NON-NLS-1$

    protected static final String NEW_LINE = "\n"; //$NON-NLS-1$

    public DSLException() {
        super();
    }

    public DSLException(String message, Throwable cause) {
        super(message, cause);
        // Wrapping a DSLException keeps its location. Both the range and the content are copied
        // from the cause.
        if (cause instanceof DSLException) {
            DSLException dslException = (DSLException) cause;
            setRangeAndDslContent(dslException.getRange(), dslException.getDslContent());
        }
    }

    public DSLException(String message, Throwable cause, DslContent dslContent, Range range) {
        super(message, cause);
        Range theRange = range;
        // An explicit range wins, and the cause's range is used only when none is given. The
        // content always comes from the argument, never from the cause.
        if (range == null && cause instanceof DSLException) {
            theRange = ((DSLException) cause).getRange();
        }
        setRangeAndDslContent(theRange, dslContent);
    }

    public DSLException(String message) {
        super(message);
    }

    public DSLException(String message, DslContent dslContent, Range range) {
        super(message);
        setRangeAndDslContent(range, dslContent);
    }

    public DSLException(Throwable cause) {
        super(cause);
    }

    public SeverityLevel getSeverityLevel() {
        // An unset level counts as ERROR. The level then rises to the cause's level when that is
        // higher, recursively down the chain, so own WARN with a FATAL cause reports FATAL.
        SeverityLevel effectiveSeverityLevel = severityLevel != null ? severityLevel : SeverityLevel.ERROR;
        if (getCause() instanceof DSLException
                && ((DSLException) getCause()).getSeverityLevel().isGreaterThan(effectiveSeverityLevel)) {
            effectiveSeverityLevel = ((DSLException) getCause()).getSeverityLevel();
        }
        return effectiveSeverityLevel;
    }

    public void setSeverityLevel(SeverityLevel severityLevel) {
        this.severityLevel = severityLevel;
    }

    /**
     * Set {@link SeverityLevel#WARN} for this exception.
     */
    public void setWarn() {
        setSeverityLevel(SeverityLevel.WARN);
    }

    /**
     * Set {@link SeverityLevel#ERROR} for this exception.
     */
    public void setError() {
        setSeverityLevel(SeverityLevel.ERROR);
    }

    /**
     * Set {@link SeverityLevel#FATAL} for this exception.
     */
    public void setFatal() {
        setSeverityLevel(SeverityLevel.FATAL);
    }

    /**
     * Returns true if the severity is {@link SeverityLevel#FATAL}.
     */
    public boolean isFatal() {
        return getSeverityLevel() == SeverityLevel.FATAL;
    }

    /**
     * Updates severity level, if greater than current severity.
     */
    public void updateSeverityLevel(SeverityLevel severityLevel) {
        // Only raises an explicitly set level, and an unset (null) level is always replaced. This
        // compares the stored field, not the ERROR default used by getSeverityLevel.
        if (this.severityLevel == null || this.severityLevel.isLessThan(severityLevel)) {
            this.severityLevel = severityLevel;
        }
    }

    /**
     * Updates severity level if current severity is less than {@link SeverityLevel#WARN}.
     */
    public void updateWarn() {
        updateSeverityLevel(SeverityLevel.WARN);
    }

    /**
     * Updates severity level if current severity is less than {@link SeverityLevel#ERROR}.
     */
    public void updateError() {
        updateSeverityLevel(SeverityLevel.ERROR);
    }

    /**
     * Updates severity level if current severity is less than {@link SeverityLevel#FATAL}.
     */
    public void updateFatal() {
        updateSeverityLevel(SeverityLevel.FATAL);
    }

    public void setRangeAndDslContent(Range range, DslContent dslContent) {
        // The content must be stored before setRange, because getLocation uses it to adapt
        // locations in escaped content.
        this.dslContent = dslContent;
        setRange(range);
    }

    public void updateRange(ELNode node) {
        // Keeps the first range found, so an inner node's range is not overwritten by an outer
        // one. The node range is stored as is, with no adaptation or clamping.
        if (range == null && node.hasRange()) {
            range = node.getRange();
        }
    }

    private void setRange(Range range) {
        // A null range, or one whose ends cannot be located, leaves the current range untouched.
        if (range != null) {
            Location beginLocation = getLocation(range.getBeginLocation());
            Location endLocation = getLocation(range.getEndLocation());
            if (beginLocation != null && endLocation != null) {
                int beginLine = beginLocation.getLine();
                int beginColumn = beginLocation.getColumn();

                int endLine = endLocation.getLine();
                int endColumn = endLocation.getColumn();

                // For example, (1,7)-(1,3) becomes (1,7)-(1,7). Ranges that span several lines are
                // kept as they are.
                if (beginLine == endLine && beginColumn > endColumn) {
                    endColumn = beginColumn; // avoid an end column before the begin column
                }

                this.range = new Range(beginLine, beginColumn, endLine, endColumn);
            }
        }
    }

    public Range getRange() {
        return range;
    }

    public DslContent getDslContent() {
        return dslContent;
    }

    @Override
    public String getMessage() {
        // The plain message omits the location; getFullMessage adds it.
        return getErrorMessage(false);
    }

    public String getFullMessage() {
        return getErrorMessage(true);
    }

    public String getErrorMessage(boolean withLocations) {
        StringBuilder buf = new StringBuilder();

        if (withLocations && range != null) {
            handleErrorLocation(buf);
        }

        if (elementPath != null) {
            buf.append(Messages.getMessage(MSG_PTIES_PREFIX + "elementPath", elementPath)); //$NON-NLS-1$
            buf.append(SPACE);
        }

        String errorMsg = super.getMessage();
        // Only text detected as escaped is unescaped, so a plain message is appended unchanged.
        if (errorMsg != null && DslEscapeUtils.isEscaped(errorMsg)) {
            errorMsg = DslEscapeUtils.unescape(errorMsg);
        }
        buf.append(errorMsg);
        return buf.toString();
    }

    private void handleErrorLocation(StringBuilder buf) {
        // location
        Location beginLocation = range.getBeginLocation();
        if (beginLocation != null) {
            buf.append(Messages.getMessage(MSG_PTIES_PREFIX + "errorLocation", beginLocation.getLine(), //$NON-NLS-1$
                    beginLocation.getColumn()));
            buf.append(SPACE);

            // last read valid characters
            if (dslContent != null) {
                String invalidExpression = dslContent.getOriginalContent();
                String lastValidReadCharacters = extract(invalidExpression, beginLocation);
                buf.append(Messages.getMessage(MSG_PTIES_PREFIX + "lastValidReadCharacters", lastValidReadCharacters)); //$NON-NLS-1$

                buf.append(SPACE);
            }
        }
    }

    /**
     * Extract valid characters from the location (line and columns) in the expression.
     *
     * @param expression the expression to extract from
     * @param location line and colums in the expression to extract from
     * @return valid characters
     */
    private String extract(String expression, Location location) {
        // location
        int lineIndex = location.getLine(); // starts from 1
        int colIndex = location.getColumn(); // starts from 1

        // The -1 limit keeps trailing empty lines, so a location on an empty last line still has
        // an entry; for example "a\n" gives ["a", ""].
        String[] exprLines = expression.split(NEW_LINE, -1);
        StringBuilder buf = new StringBuilder();
        // Adds the preceding line, then the current line up to but excluding the column. For line
        // 2, column 4 of "x+1\nab(c", the result is "x+1 ab(".
        if (lineIndex > 1) {
            // line before
            buf.append(exprLines[lineIndex - 2]);
            buf.append(SPACE);
        }
        // Column 1 yields an empty string for this line. Line and column must lie within the
        // expression, or indexing throws.
        buf.append(exprLines[lineIndex - 1].substring(0, colIndex - 1));
        return buf.toString();
    }

    private Location getLocation(Location location) {
        Location loc = location;
        // Only valid locations in escaped content are mapped back onto the original text; all
        // others pass through unchanged.
        if (loc != null && loc.isValid() && dslContent != null && dslContent.isEscaped()) {
            loc = dslContent.adapt(loc);
        }
        return loc;
    }

    public String getElementPath() {
        return elementPath;
    }

    public void setElementPath(String elementPath) {
        this.elementPath = elementPath;
    }
}
