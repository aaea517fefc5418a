package org.talend.maplang.el.parser;

import org.talend.maplang.el.parser.model.ELNode;

public class DSLException extends RuntimeException {

    /**
     * Serialization UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Location range of exception.
     */
    private Range range = null;

    /**
     * Original DSL content.
     */
    private DslContent dslContent;

    /**
     * Element path name.
     */
    private String elementPath;

    /**
     * Severity level of exception.
     */
    private SeverityLevel severityLevel;

    /**
     * Space character.
     */
    protected static final String SPACE = " ";

    /**
     * Messages properties prefix.
     */
    protected static final String MSG_PTIES_PREFIX = "DSL.";

    /**
     * New line character.
     */
    protected static final String NEW_LINE = "\n";

    /**
     * Default constructor.
     */
    public DSLException() {
        super();
    }

    public DSLException(final String msg, final Throwable cause) {
        super(msg, cause);
        // Copying range and content from a DSL cause keeps the source location when the exception
        // is wrapped.
        if (cause instanceof DSLException) {
            DSLException dslException = (DSLException) cause;
            setRangeAndDslContent(dslException.getRange(), dslException.getDslContent());
        }
    }

    public DSLException(final String msg, final Throwable cause, final DslContent dslContent, final Range range) {
        super(msg, cause);
        Range theRange = range;
        // An explicit range wins, and the cause's range is used only when none is given. The
        // content is always the one passed here, never the cause's.
        if (range == null && cause instanceof DSLException) {
            theRange = ((DSLException) cause).getRange();
        }
        setRangeAndDslContent(theRange, dslContent);
    }

    /**
     * Create new exception with a specific message.
     * 
     * @param msg The message
     */
    public DSLException(final String msg) {
        super(msg);
    }

    /**
     * Create new exception with a specific message and source location.
     *
     * @param msg The message the error
     * @param dslContent The original DSL content
     * @param range The location range of the error
     */
    public DSLException(final String msg, final DslContent dslContent, final Range range) {
        super(msg);
        setRangeAndDslContent(range, dslContent);
    }

    /**
     * Create new exception with a nested exception.
     * 
     * @param cause The nested exception
     */
    public DSLException(final Throwable cause) {
        super(cause);
    }

    /**
     * Get the severity level of exception.
     * 
     * @return the severity level of exception.
     */
    public SeverityLevel getSeverityLevel() {
        // With no level set the default is ERROR. A higher level found anywhere down the cause
        // chain is reported instead, for example WARN over a FATAL cause gives FATAL.
        SeverityLevel effectiveSeverityLevel = severityLevel != null ? severityLevel : SeverityLevel.ERROR;
        if (getCause() instanceof DSLException && ((DSLException) getCause()).getSeverityLevel().isGreaterThan(effectiveSeverityLevel)) {
            effectiveSeverityLevel = ((DSLException) getCause()).getSeverityLevel();
        }
        return effectiveSeverityLevel;
    }

    /**
     * Set the severity level of exception.
     * 
     * @param severityLevel the severity level of exception
     */
    public void setSeverityLevel(final SeverityLevel severityLevel) {
        this.severityLevel = severityLevel;
    }

    /**
     * Set the severity level of exception to WARN.
     */
    public void setWarn() {
        setSeverityLevel(SeverityLevel.WARN);
    }

    /**
     * Set the severity level of exception to ERROR.
     */
    public void setError() {
        setSeverityLevel(SeverityLevel.ERROR);
    }

    /**
     * Set the severity level of exception to FATAL.
     */
    public void setFatal() {
        setSeverityLevel(SeverityLevel.FATAL);
    }

    /**
     * Check if the severity level is FATAL.
     * 
     * @return true if FATAL level, false otherwise.
     */
    public boolean isFatal() {
        // This uses the effective level, so it is true when any nested DSL cause is fatal.
        return this.getSeverityLevel() == SeverityLevel.FATAL;
    }

    /**
     * Update the severity level of exception. Update only if no current exception severity level is set ot if the new
     * severity level is greater than the current one.
     *
     * @param severityLevel the severity level of exception
     */
    public void updateSeverityLevel(final SeverityLevel severityLevel) {
        // This only ever raises the level and never lowers one that is already set.
        if (this.severityLevel == null || this.severityLevel.isLessThan(severityLevel)) {
            this.severityLevel = severityLevel;
        }
    }

    /**
     * Update the severity level of exception to WARN.
     */
    public void updateWarn() {
        updateSeverityLevel(SeverityLevel.WARN);
    }

    /**
     * Update the severity level of exception to ERROR.
     */
    public void updateError() {
        updateSeverityLevel(SeverityLevel.ERROR);
    }

    /**
     * Update the severity level of exception to FATAL.
     */
    public void updateFatal() {
        updateSeverityLevel(SeverityLevel.FATAL);
    }

    /**
     * Sets the Location range and the original expression content.
     * 
     * @param range The Location range where the exception occured
     * @param dslContent DslContent used to adapt content
     */
    public void setRangeAndDslContent(final Range range, final DslContent dslContent) {
        // The content must be set before the range, because setRange adapts locations through it.
        this.dslContent = dslContent;
        setRange(range);
    }

    /**
     * Set the range if not already defined.
     * 
     * @param node the node to get range.
     */
    public void updateRange(final ELNode node) {
        // The first range set is kept. This node range is stored as is, without the escape
        // adaptation that setRange applies.
        if (range == null && node.hasRange()) {
            this.range = node.getRange();
        }
    }

    /**
     * Sets the range.
     * 
     * @param range The range to set
     */
    protected final void setRange(final Range range) {
        // A null range, or either end missing after adaptation, leaves the current range
        // unchanged.
        if (range != null) {
            Location beginLocation = getLocation(range.getBeginLocation());
            Location endLocation = getLocation(range.getEndLocation());
            if (beginLocation != null && endLocation != null) {
                int beginLine = beginLocation.getLine();
                int beginColumn = beginLocation.getColumn();
                int endLine = endLocation.getLine();
                int endColumn = endLocation.getColumn();
                // On a single line, an end before the begin is clamped, for example (3,10)-(3,4)
                // becomes (3,10)-(3,10). Lines are never reordered.
                if (beginLine == endLine && beginColumn > endColumn) {
                    endColumn = beginColumn;
                }
                this.range = new Range(beginLine, beginColumn, endLine, endColumn);
            }
        }
    }

    /**
     * Indicates if the range is available.
     * 
     * @return <code>true</code> if the range is available, <code>false</code> otherwise
     */
    public boolean hasRange() {
        return this.range != null;
    }

    /**
     * Gets the range that caused this exception.
     * 
     * @return The range or <code>null</code> if unknown
     */
    public Range getRange() {
        return range;
    }

    /**
     * Get the initial DSL content.
     * 
     * @return the initial DSL content
     */
    public DslContent getDslContent() {
        return dslContent;
    }

    @Override
    public String getMessage() {
        // The plain message omits the location, while getFullMessage includes it.
        return getErrorMessage(false);
    }

    /**
     * Get the full error message.
     *
     * @return the full error message
     */
    public String getFullMessage() {
        return this.getErrorMessage(true);
    }

    /**
     * Get the full error message.
     *
     * @param locationAdapter Adapter for error location
     * @return the full error message
     */
    public String getFullMessage(final LocationAdapter locationAdapter) {
        return this.getErrorMessage(true, locationAdapter);
    }

    /**
     * Method that consolidates the exception message.
     *
     * @param withLocations Specify if information related to the source location must be provided.
     * @return the exception message
     */
    public String getErrorMessage(final boolean withLocations) {
        return this.getErrorMessage(withLocations, null);
    }

    /**
     * Method that consolidates the exception message.
     *
     * @param withLocations Specify if information related to the source location must be provided.
     * @param locationAdapter Adapter for error location
     * @return the exception message
     */
    public String getErrorMessage(final boolean withLocations, final LocationAdapter locationAdapter) {
        StringBuilder buf = new StringBuilder();
        // The location prefix appears only when a range is known. The element path comes next,
        // then the unescaped message text.
        if (withLocations && range != null) {
            handleErrorLocation(buf, locationAdapter);
        }
        if (elementPath != null) {
            buf.append(Messages.getMessage(MSG_PTIES_PREFIX + "elementPath", elementPath));
            buf.append(SPACE);
        }
        // If no message was given, the StringBuilder appends the text "null".
        String errorMsg = super.getMessage();
        if (errorMsg != null && DslEscapeUtils.isEscaped(errorMsg)) {
            errorMsg = DslEscapeUtils.unescape(errorMsg);
        }
        buf.append(errorMsg);
        return buf.toString();
    }

    /**
     * Get the exception not enhanced message.
     *
     * @return the exception message
     */
    public String getOriginalMessage() {
        String errorMsg = super.getMessage();
        if (errorMsg != null && DslEscapeUtils.isEscaped(errorMsg)) {
            errorMsg = DslEscapeUtils.unescape(errorMsg);
        }
        return errorMsg;
    }

    private void handleErrorLocation(final StringBuilder buf, final LocationAdapter locationAdapter) {
        // Only the begin location is reported. The adapter changes the displayed line and column,
        // but the excerpt is still cut at the unadapted location.
        Location beginLocation = range.getBeginLocation();
        if (beginLocation != null) {
            Location errorLocation = beginLocation;
            if (locationAdapter != null) {
                errorLocation = locationAdapter.adapt(errorLocation);
            }
            buf.append(Messages.getMessage(MSG_PTIES_PREFIX + "errorLocation",
                    errorLocation.getLine(), errorLocation.getColumn()));
            buf.append(SPACE);
            if (dslContent != null) {
                String invalidExpression = dslContent.getOriginalContent();
                String lastValidReadCharacters = extract(invalidExpression, beginLocation);
                if (!lastValidReadCharacters.isEmpty()) {
                    buf.append(Messages.getMessage(MSG_PTIES_PREFIX + "lastValidReadCharacters", lastValidReadCharacters));
                    buf.append(SPACE);
                }
            }
        }
    }

    /**
     * Line and column are 1-based and must fall inside the text, otherwise indexing or substring
     * throws. For "a+b\nc*" at (2,2) the result is "a+b c", which is the previous line, a space,
     * then the text before the column.
     */
    private String extract(final String expression, final Location location) {
        int lineIndex = location.getLine();
        int colIndex = location.getColumn();
        // The limit -1 keeps trailing empty lines, so a location on a final empty line can still
        // be indexed.
        String[] exprLines = expression.split(NEW_LINE, -1);
        StringBuilder buf = new StringBuilder();
        if (lineIndex > 1) {
            buf.append(exprLines[lineIndex - 2]);
            buf.append(SPACE);
        }
        buf.append(exprLines[lineIndex - 1].substring(0, colIndex - 1));
        return buf.toString();
    }

    private Location getLocation(final Location location) {
        Location loc = location;
        // Locations are mapped only when they are valid and the content is escaped. Otherwise they
        // are returned unchanged, including null.
        if (loc != null && loc.isValid() && dslContent != null && dslContent.isEscaped()) {
            loc = dslContent.adapt(loc);
        }
        return loc;
    }

    /**
     * Get the element path.
     * 
     * @return the element path
     */
    public String getElementPath() {
        return elementPath;
    }

    /**
     * Set the element path.
     * 
     * @param elementPath The element path
     */
    public void setElementPath(final String elementPath) {
        this.elementPath = elementPath;
    }

    /**
     * Adapter for location offset.
     */
    public interface LocationAdapter {

        /**
         * Called to adapt the location offset.
         *
         * @param location the location to adapt
         * @return the adapted location
         */
        Location adapt(final Location location);
    }

}
