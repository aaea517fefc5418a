package org.talend.transform.io.edi;

/**
 * Delimiters that a writer or lexer may change while it works (e.g. from an ISA or UNA segment),
 * starting from a copy of the configured ones so that the configuration itself stays unchanged.
 */
public class MutableEdiDelimiters<T> extends EdiDelimitersBase<T> {

    private static final long serialVersionUID = 1L;

    public MutableEdiDelimiters() {
    }

    /**
     * A copy of the delimiters and trim setting of the given ones.
     */
    public MutableEdiDelimiters(EdiDelimitersBase<?> source) {
        setSegmentTerminator(source.getSegmentTerminator());
        setElementSeparator(source.getElementSeparator());
        setComponentSeparator(source.getComponentSeparator());
        setRepetitionSeparator(source.getRepetitionSeparator());
        setTrimInput(source.isTrimInput());
    }

    @SuppressWarnings("unchecked")
    @Override
    public T self() {
        return (T) this;
    }
}
