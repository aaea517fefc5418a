package org.talend.transform.io.edi.states;

import org.apache.avro.Schema.Field;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.edi.EdiConfiguration;
import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.MutableEdiDelimiters;
import org.talend.transform.io.edi.states.EdiStates.SegmentState;

/**
 * Writer of the SEGMENT state: writes the segment tag when a segment starts and, when it ends, the
 * elements gathered by the element writer's composite delegate. The segment terminator is left
 * pending in the result handler, so that an envelope trailer can still receive its control number
 * and count after its end; it is written before the next output or when the output closes.
 */
public class EdiSegmentStateWriter extends EdiStateWriter {

    private final EdiElementStateWriter _elementStateDelegate;

    /**
     * Highest element sequence number written in the current segment (0 right after the tag).
     */
    private int _lastSequenceNo;

    public EdiSegmentStateWriter(EdiConfiguration config, MutableEdiDelimiters<?> delimiters, EdiResultHandler resultHandler,
            EdiElementStateWriter elementStateDelegate) {
        super(config, delimiters, resultHandler);
        _elementStateDelegate = elementStateDelegate;
    }

    public EdiElementStateWriter getElementStateDelegate() {
        return _elementStateDelegate;
    }

    @Override
    public void startState(Field field, SegmentState state, int sequenceNo) throws Exception {
        startState(field == null ? null : AvroSchemaUtils.getOriginalName(field));
    }

    /**
     * Starts a segment of the given name (the previous one, if any, gets its terminator).
     */
    public void startState(String segmentName) throws Exception {
        _resultHandler.write(segmentName == null ? "" : segmentName); //$NON-NLS-1$
        _lastSequenceNo = 0;
        _elementStateDelegate.getCompositeDelegate().initialize();
    }

    @Override
    public void endState(Field field, SegmentState state, int sequenceNo) throws Exception {
        EdiCompositeDelegate delegate = _elementStateDelegate.getCompositeDelegate();
        // a trailer completed after its end continues before its pending terminator
        _resultHandler.cancelSegmentEnd();
        int firstSequenceNo = -1;
        int lastSequenceNo = _lastSequenceNo;
        if (delegate.isActivated() && !delegate._topComposite._composites.isEmpty()) {
            for (EdiCompositeDelegate.EdiComponent component : delegate._topComposite._composites) {
                if (firstSequenceNo == -1) {
                    firstSequenceNo = component._sequenceNo;
                }
                lastSequenceNo = Math.max(lastSequenceNo, component._sequenceNo);
            }
        }
        String value = delegate.getCompositeValue();
        if (value != null && !value.isEmpty()) {
            // the delegate puts (first sequence number - 1) separators before the first element;
            // one more is needed right after the tag
            if (_lastSequenceNo == 0) {
                _resultHandler.write(String.valueOf(getDelimiter(SegmentState.ELEMENT)));
            } else if (firstSequenceNo > 0) {
                _resultHandler.write(createDelimiters(getDelimiter(SegmentState.ELEMENT), 1 - _lastSequenceNo));
            }
            _resultHandler.write(value);
            _lastSequenceNo = lastSequenceNo;
        }
        delegate.initialize();
        _resultHandler.setSegmentEnd(String.valueOf(getDelimiter(SegmentState.SEGMENT)));
    }

    @Override
    public void writeValue(String value) {
        // a segment has no value of its own
    }
}
