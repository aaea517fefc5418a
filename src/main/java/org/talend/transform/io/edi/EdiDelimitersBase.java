package org.talend.transform.io.edi;

import java.io.Serializable;

/**
 * The delimiters shared by X12 and EDIFACT (segment terminator, element, component and repetition
 * separators) and the trim setting. The setters return {@link #self()} so calls can be chained.
 */
public abstract class EdiDelimitersBase<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private char _segmentTerminator;

    private char _elementSeparator;

    private char _componentSeparator;

    private char _repetitionSeparator;

    private boolean _trimInput;

    public abstract T self();

    public char getSegmentTerminator() {
        return _segmentTerminator;
    }

    public T setSegmentTerminator(char segmentTerminator) {
        _segmentTerminator = segmentTerminator;
        return self();
    }

    public char getElementSeparator() {
        return _elementSeparator;
    }

    public T setElementSeparator(char elementSeparator) {
        _elementSeparator = elementSeparator;
        return self();
    }

    public char getComponentSeparator() {
        return _componentSeparator;
    }

    public T setComponentSeparator(char componentSeparator) {
        _componentSeparator = componentSeparator;
        return self();
    }

    /**
     * '\0' means the input has no repetition separator.
     */
    public char getRepetitionSeparator() {
        return _repetitionSeparator;
    }

    public T setRepetitionSeparator(char repetitionSeparator) {
        _repetitionSeparator = repetitionSeparator;
        return self();
    }

    /**
     * True when read values are trimmed of leading and trailing white space.
     */
    public boolean isTrimInput() {
        return _trimInput;
    }

    public T setTrimInput(boolean trimInput) {
        _trimInput = trimInput;
        return self();
    }

    public boolean isSegmentTerminator(int c) {
        return c == _segmentTerminator;
    }

    public boolean isElementSeparator(int c) {
        return c == _elementSeparator;
    }

    public boolean isComponentSeparator(int c) {
        return c == _componentSeparator;
    }

    public boolean isRepetitionSeparator(int c) {
        return _repetitionSeparator != '\0' && c == _repetitionSeparator;
    }
}
