package org.talend.transform.io.edi.states;

import java.util.Arrays;

import org.apache.avro.Schema.Field;
import org.talend.transform.io.edi.EdiConfiguration;
import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.MutableEdiDelimiters;
import org.talend.transform.io.edi.states.EdiStates.SegmentState;

/**
 * Writes the fields of one state (segment, element, component...).
 */
public abstract class EdiStateWriter {

    private final EdiConfiguration _config;

    private final MutableEdiDelimiters<?> _delimiters;

    protected final EdiResultHandler _resultHandler;

    public EdiStateWriter(EdiConfiguration config, MutableEdiDelimiters<?> delimiters, EdiResultHandler resultHandler) {
        _config = config;
        _delimiters = delimiters;
        _resultHandler = resultHandler;
    }

    public void initialize() {
    }

    public abstract void startState(Field field, SegmentState state, int sequenceNo) throws Exception;

    public abstract void endState(Field field, SegmentState state, int sequenceNo) throws Exception;

    public abstract void writeValue(String value) throws Exception;

    /**
     * Ends what the state left open when the output ends. Nothing by default.
     */
    public void terminateStateOnly() throws Exception {
    }

    /**
     * The delimiter written before a field of the state: the segment terminator for SEGMENT, the
     * element separator for ELEMENT (and outer states), the component separator for COMPONENT.
     */
    public char getDelimiter(SegmentState state) {
        switch (state) {
        case SEGMENT:
            return _delimiters.getSegmentTerminator();
        case COMPONENT:
            return _delimiters.getComponentSeparator();
        default:
            return _delimiters.getElementSeparator();
        }
    }

    public char getRepetitionSeparator() {
        return _delimiters.getRepetitionSeparator();
    }

    /**
     * count times the delimiter ("" for a count of 0 or less).
     */
    public String createDelimiters(char delimiter, int count) {
        if (count <= 0) {
            return ""; //$NON-NLS-1$
        }
        char[] chars = new char[count];
        Arrays.fill(chars, delimiter);
        return new String(chars);
    }

    public MutableEdiDelimiters<?> getMutableDelimiters() {
        return _delimiters;
    }

    public EdiConfiguration getEdiConfiguration() {
        return _config;
    }

    public EdiResultHandler getResultHandler() {
        return _resultHandler;
    }
}
