/*
 * Holds the EDIFACT settings used to read and write: the shared delimiters plus a release
 * character and decimal point, a flag to emit a UNA segment, and six flags naming envelope
 * segments to leave out. Setters return this so calls can be chained, and self() makes the
 * inherited setters return this class too. The constructor presets the EDIFACT default delimiters.
 * EdifactMutableDelimiters copies these values, so changes made here after a copy don't reach it.
 */
package org.talend.transform.io.edi.edifact;

import org.talend.transform.io.edi.EdiConfigurationBase;
import org.talend.transform.io.edi.edifact.parser.EdifactDelimiters;

/**
 * EDIFACT reader and writer configuration: delimiters (with release character and decimal point),
 * whether the writer emits a UNA segment, and which envelope segments it leaves out.
 */
public class EdifactConfiguration extends EdiConfigurationBase<EdifactConfiguration> implements EdifactDelimiters {

    private static final long serialVersionUID = 1L;

    /**
     * Escapes a following delimiter inside a value; '?' by default.
     */
    private char _releaseChar;

    /**
     * Decimal mark of numeric values; '.' by default.
     */
    private char _decimalPoint;

    /**
     * Read by the UNA writer: when true, a UNA segment is written at the start of the document
     * even if the data has none.
     */
    private boolean _emitUnaSegment;

    /**
     * All six exclusion flags default to false.
     */
    private boolean _excludeUnbSegment;

    private boolean _excludeUnzSegment;

    private boolean _excludeUngSegment;

    private boolean _excludeUneSegment;

    private boolean _excludeUnhSegment;

    private boolean _excludeUntSegment;

    /**
     * Default EDIFACT delimiters (UNA:+.? ' with '*' for repetitions).
     */
    public EdifactConfiguration() {
        setSegmentTerminator('\'');
        setElementSeparator('+');
        setComponentSeparator(':');
        // Set to '*' rather than left '\0', so isRepetitionSeparator matches it by default; '\0'
        // would turn repetitions off.
        setRepetitionSeparator('*');
        _releaseChar = '?';
        _decimalPoint = '.';
    }

    /**
     * Returning this makes inherited setters such as setSegmentTerminator return an
     * EdifactConfiguration, so a chain can go on with the EDIFACT setters.
     */
    @Override
    public EdifactConfiguration self() {
        return this;
    }

    /**
     * Declared by EdifactDelimiters, so code that holds only that interface can read the release
     * character from this configuration.
     */
    @Override
    public char getReleaseChar() {
        return _releaseChar;
    }

    public EdifactConfiguration setReleaseChar(char releaseChar) {
        _releaseChar = releaseChar;
        return this;
    }

    @Override
    public char getDecimalPoint() {
        return _decimalPoint;
    }

    public EdifactConfiguration setDecimalPoint(char decimalPoint) {
        _decimalPoint = decimalPoint;
        return this;
    }

    public boolean isEmitUnaSegment() {
        return _emitUnaSegment;
    }

    public EdifactConfiguration setEmitUnaSegment(boolean emitUnaSegment) {
        _emitUnaSegment = emitUnaSegment;
        return this;
    }

    public boolean isExcludeUnbSegment() {
        return _excludeUnbSegment;
    }

    public EdifactConfiguration setExcludeUnbSegment(boolean excludeUnbSegment) {
        _excludeUnbSegment = excludeUnbSegment;
        return this;
    }

    public boolean isExcludeUnzSegment() {
        return _excludeUnzSegment;
    }

    public EdifactConfiguration setExcludeUnzSegment(boolean excludeUnzSegment) {
        _excludeUnzSegment = excludeUnzSegment;
        return this;
    }

    public boolean isExcludeUngSegment() {
        return _excludeUngSegment;
    }

    public EdifactConfiguration setExcludeUngSegment(boolean excludeUngSegment) {
        _excludeUngSegment = excludeUngSegment;
        return this;
    }

    public boolean isExcludeUneSegment() {
        return _excludeUneSegment;
    }

    public EdifactConfiguration setExcludeUneSegment(boolean excludeUneSegment) {
        _excludeUneSegment = excludeUneSegment;
        return this;
    }

    public boolean isExcludeUnhSegment() {
        return _excludeUnhSegment;
    }

    public EdifactConfiguration setExcludeUnhSegment(boolean excludeUnhSegment) {
        _excludeUnhSegment = excludeUnhSegment;
        return this;
    }

    public boolean isExcludeUntSegment() {
        return _excludeUntSegment;
    }

    public EdifactConfiguration setExcludeUntSegment(boolean excludeUntSegment) {
        _excludeUntSegment = excludeUntSegment;
        return this;
    }
}
