/*
 * Copies an EdifactConfiguration's delimiters, release character and decimal point so a writer can
 * change them, e.g. from a UNA segment in the data, without changing the configuration.
 */
package org.talend.transform.io.edi.edifact;

import org.talend.transform.io.edi.MutableEdiDelimiters;

/**
 * EDIFACT delimiters used by the writers, with the release character and decimal point.
 */
public class EdifactMutableDelimiters extends MutableEdiDelimiters<EdifactMutableDelimiters> {

    private static final long serialVersionUID = 1L;

    private char _releaseChar;

    private char _decimalPoint;

    /**
     * A copy of the configured delimiters.
     */
    public EdifactMutableDelimiters(EdifactConfiguration config) {
        // The base constructor copies the four delimiters and the trim flag; the two EDIFACT-only
        // characters are copied here.
        super(config);
        _releaseChar = config.getReleaseChar();
        _decimalPoint = config.getDecimalPoint();
    }

    public char getReleaseChar() {
        return _releaseChar;
    }

    public EdifactMutableDelimiters setReleaseChar(char releaseChar) {
        _releaseChar = releaseChar;
        return this;
    }

    public char getDecimalPoint() {
        return _decimalPoint;
    }

    public EdifactMutableDelimiters setDecimalPoint(char decimalPoint) {
        _decimalPoint = decimalPoint;
        return this;
    }
}
