package org.talend.transform.io.edi.edifact;

import org.apache.avro.Schema.Field;
import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.states.EdiStateWriter;
import org.talend.transform.io.edi.states.EdiStates.SegmentState;

/**
 * Writes the UNA segment (service string advice) once: at the start of the document when the
 * configuration asks for it, or where the data has a UNA segment. The values of a UNA segment in
 * the data (component separator, element separator, decimal point, release character, repetition
 * separator, segment terminator, in this order) replace the delimiters used for the rest of the
 * output, unless a UNA segment has already been written.
 */
public class EdifactUnaSegmentStateWriter extends EdiStateWriter {

    private static final String UNA = "UNA"; //$NON-NLS-1$

    private boolean _written;

    private int _valueIndex;

    public EdifactUnaSegmentStateWriter(EdifactConfiguration config, EdifactMutableDelimiters delimiters,
            EdiResultHandler resultHandler) {
        super(config, delimiters, resultHandler);
    }

    @Override
    public EdifactMutableDelimiters getMutableDelimiters() {
        return (EdifactMutableDelimiters) super.getMutableDelimiters();
    }

    @Override
    public EdifactConfiguration getEdiConfiguration() {
        return (EdifactConfiguration) super.getEdiConfiguration();
    }

    @Override
    public void startState(Field field, SegmentState state, int sequenceNo) throws Exception {
        if (SegmentState.START.equals(state)) {
            if (field == null && getEdiConfiguration().isEmitUnaSegment()) {
                writeUna();
            }
        } else if (SegmentState.SEGMENT.equals(state)) {
            _valueIndex = 0;
        }
    }

    @Override
    public void writeValue(String value) {
        if (_written || value == null || value.length() != 1) {
            _valueIndex++;
            return;
        }
        char c = value.charAt(0);
        EdifactMutableDelimiters delimiters = getMutableDelimiters();
        switch (_valueIndex++) {
        case 0:
            delimiters.setComponentSeparator(c);
            break;
        case 1:
            delimiters.setElementSeparator(c);
            break;
        case 2:
            delimiters.setDecimalPoint(c);
            break;
        case 3:
            delimiters.setReleaseChar(c);
            break;
        case 4:
            if (c != ' ') {
                delimiters.setRepetitionSeparator(c);
            }
            break;
        case 5:
            delimiters.setSegmentTerminator(c);
            break;
        default:
            break;
        }
    }

    @Override
    public void endState(Field field, SegmentState state, int sequenceNo) throws Exception {
        if (SegmentState.SEGMENT.equals(state)) {
            writeUna();
        }
    }

    private void writeUna() throws Exception {
        if (_written) {
            return;
        }
        _written = true;
        EdifactMutableDelimiters d = getMutableDelimiters();
        char repetition = d.getRepetitionSeparator() == '\0' ? ' ' : d.getRepetitionSeparator();
        _resultHandler.write(UNA + d.getComponentSeparator() + d.getElementSeparator() + d.getDecimalPoint()
                + d.getReleaseChar() + repetition + d.getSegmentTerminator());
    }
}
