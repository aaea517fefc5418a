package org.talend.transform.io.edi.states;

import org.apache.avro.Schema.Field;
import org.talend.transform.io.edi.EdiConfiguration;
import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.MutableEdiDelimiters;
import org.talend.transform.io.edi.states.EdiStates.SegmentState;

/**
 * Writer of the ELEMENT and COMPONENT states: it hands the elements and their values to its
 * composite delegate, which builds the element list of the current segment; the segment writer
 * renders it when the segment ends.
 */
public class EdiElementStateWriter extends EdiStateWriter {

    private EdiCompositeDelegate _compositeDelegate;

    public EdiElementStateWriter(EdiConfiguration config, MutableEdiDelimiters<?> delimiters, EdiResultHandler resultHandler,
            EdiCompositeDelegate compositeDelegate) {
        super(config, delimiters, resultHandler);
        _compositeDelegate = compositeDelegate;
    }

    public EdiCompositeDelegate getCompositeDelegate() {
        return _compositeDelegate;
    }

    public void setCompositeDelegate(EdiCompositeDelegate compositeDelegate) {
        _compositeDelegate = compositeDelegate;
    }

    @Override
    public void startState(Field field, SegmentState state, int sequenceNo) {
        if (!_compositeDelegate.isActivated()) {
            _compositeDelegate.initialize();
        }
        _compositeDelegate.startState(field, state, sequenceNo);
    }

    @Override
    public void endState(Field field, SegmentState state, int sequenceNo) {
        _compositeDelegate.endState(field, state, sequenceNo);
    }

    @Override
    public void writeValue(String value) {
        _compositeDelegate.writeValue(value);
    }
}
