/*
 * Holds the EDIFACT release character and decimal point on top of the shared delimiter settings.
 * Each setter returns this instance so calls can be chained, and the two is-tests compare a
 * character read from input.
 */
package org.talend.transform.io.edi.edifact.parser;

import org.talend.transform.io.edi.EdiDelimitersBase;

/**
 * Settable EDIFACT delimiters, with the release character and decimal point.
 */
public class EdifactDelimitersImpl extends EdiDelimitersBase<EdifactDelimitersImpl> implements EdifactDelimiters {

    private static final long serialVersionUID = 1L;

    private char _releaseChar;

    private char _decimalPoint;

    /**
     * Returns this instance typed as this class, which is the type argument given to the base.
     */
    @Override
    public EdifactDelimitersImpl self() {
        return this;
    }

    @Override
    public char getReleaseChar() {
        return _releaseChar;
    }

    public EdifactDelimitersImpl setReleaseChar(char releaseChar) {
        _releaseChar = releaseChar;
        return this;
    }

    @Override
    public char getDecimalPoint() {
        return _decimalPoint;
    }

    public EdifactDelimitersImpl setDecimalPoint(char decimalPoint) {
        _decimalPoint = decimalPoint;
        return this;
    }

    /**
     * Takes an int so reader output can be passed in directly; the end-of-input value -1 never
     * equals a char.
     */
    public boolean isReleaseChar(int c) {
        return c == _releaseChar;
    }

    public boolean isDecimalPoint(int c) {
        return c == _decimalPoint;
    }
}
