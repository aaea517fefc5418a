/*
 * Mutable position record: line, column and character offset as longs, plus public and system ids.
 * The int getters required by the SAX Locator interface are capped for values beyond the int
 * range.
 */
package org.talend.transform.io.edi.parser;

/**
 * Plain holder of an EDI position.
 */
public class EdiLocatorImpl implements EdiLocator {

    private String _publicId;

    private String _systemId;

    private long _line;

    private long _column;

    private long _offset;

    /**
     * All positions start at 0 and the ids at null; callers such as the lexer set the starting
     * line and column themselves.
     */
    public EdiLocatorImpl() {
    }

    /**
     * A copy of the given position.
     */
    public EdiLocatorImpl(EdiLocator location) {
        // Takes a snapshot, so later moves of the source position do not change this copy; this is
        // how a parsed segment keeps its start position.
        _publicId = location.getPublicId();
        _systemId = location.getSystemId();
        _line = location.getLongLine();
        _column = location.getLongColumn();
        _offset = location.getOffset();
    }

    @Override
    public String getPublicId() {
        return _publicId;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }

    @Override
    public int getLineNumber() {
        // A line of 3000000000 is reported here as 2147483647, while getLongLine keeps the exact
        // value.
        return (int) Math.min(_line, Integer.MAX_VALUE);
    }

    @Override
    public int getColumnNumber() {
        return (int) Math.min(_column, Integer.MAX_VALUE);
    }

    @Override
    public long getLongLine() {
        return _line;
    }

    @Override
    public long getLongColumn() {
        return _column;
    }

    @Override
    public void setLongLine(long line) {
        _line = line;
    }

    @Override
    public void setLongColumn(long column) {
        _column = column;
    }

    @Override
    public long getOffset() {
        return _offset;
    }

    @Override
    public void setOffset(long offset) {
        _offset = offset;
    }

    @Override
    public void setSystemId(String systemId) {
        _systemId = systemId;
    }

    @Override
    public void setPublicId(String publicId) {
        _publicId = publicId;
    }

    @Override
    public String asString() {
        return "line " + _line + ", column " + _column + ", offset " + _offset; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    public String toString() {
        return asString();
    }
}
