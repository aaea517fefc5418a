/*
 * Runtime exception for expression-language errors that can carry the position of the error in the
 * source text and the DslContent it came from. getMessage builds its text on each call from the
 * current location and content, so a later setLocationAndDslContent changes what it reports.
 */
package org.talend.maplang.el.parser;

public class DSLException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private Location location = null;

    private DslContent dslContent;

    protected static final String SPACE = " ";

    /**
     * Joined with a key to look up message text through Messages, as with "DSL.errorLocation" in
     * getErrorMessage.
     */
    protected static final String MSG_PTIES_PREFIX = "DSL.";

    public DSLException() {}

    public DSLException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public DSLException(String msg) {
        super(msg);
    }

    public DSLException(String msg, DslContent dslContent, Location location) {
        super(msg);
        this.dslContent = dslContent;
        this.location = location;
    }

    public DSLException(Throwable cause) {
        super(cause);
    }

    /**
     * Replaces both values together; either may be null, which drops the location prefix or skips
     * the position adaptation in getErrorMessage.
     */
    public void setLocationAndDslContent(Location location, DslContent dslContent) {
        this.location = location;
        this.dslContent = dslContent;
    }

    /**
     * getter for location.
     *
     * @return the location
     */
    public Location getLocation() {
        return this.location;
    }

    public DslContent getDslContent() {
        return dslContent;
    }

    /**
     * getMessage.
     *
     * {@inheritDoc}
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
        return getErrorMessage(super.getMessage());
    }

    protected String getErrorMessage(String exceptionMsg) {
        final StringBuilder buf = new StringBuilder();
        if (location != null) {
            Location loc = location;
            if(dslContent != null && dslContent.isEscaped()) {
                loc = dslContent.adapt(loc);
            }
            buf.append(Messages.getMessage(MSG_PTIES_PREFIX + "errorLocation",
                    loc.getLine(),
                    loc.getColumn()));
            buf.append(SPACE);
        }
        String errorMsg = exceptionMsg;
        if(errorMsg != null && DslEscapeUtils.isEscaped(errorMsg)) {
            errorMsg = DslEscapeUtils.unescape(errorMsg);
        }
        buf.append(errorMsg);
        return buf.toString();
    }



}
