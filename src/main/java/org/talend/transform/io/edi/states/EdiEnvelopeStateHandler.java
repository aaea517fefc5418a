/*
 * Tracks nested EDI envelopes, ordered by EnvelopeState ordinal, while segments are written, and
 * fills the control numbers and segment counts in their header and trailer segments.
 * handleEnvelopeSegment runs when a segment starts and when it ends. It first closes envelopes
 * deeper than the incoming one, then pushes a stack entry for a header or pops one for a trailer.
 * It returns whether the segment should be written, as decided by the configured exclusion
 * predicates. handleEnvelopeSegmentElement and handleMissingControlElement fill header and trailer
 * control elements, either from input or by generating them from the enclosing envelope's number
 * and count. handleGenericSegment adds ordinary segments to the nearest counting envelope, and
 * endEnvelopes closes whatever is still open.
 */
package org.talend.transform.io.edi.states;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.avro.Schema.Field;
import org.talend.transform.io.edi.EdiConfiguration;
import org.talend.transform.io.edi.states.EdiStates.ControlNumberGenerateFn;
import org.talend.transform.io.edi.states.EdiStates.EdiSegment;
import org.talend.transform.io.edi.states.EdiStates.EnvelopeSegmentInfo;
import org.talend.transform.io.edi.states.EdiStates.EnvelopeState;
import org.talend.transform.io.edi.states.EdiStates.SegmentState;

public class EdiEnvelopeStateHandler {
    /**
     * Open envelopes, innermost on top; the entry just below an envelope serves as its parent when
     * a control number is generated.
     */
    Stack<EnvelopeStackElem> _envelopeStack = new Stack<EnvelopeStackElem>();
    /**
     * Filled by generateControlNumber with whether a number came out for each state, kept in
     * insertion order.
     */
    Map<EnvelopeState, Boolean> _envelopeStateControlStatus;
    private EdiStateWriterProvider _writerProvider;
    private EdiConfiguration _config;

    /**
     * Per open envelope: its control number, a running segment count, and flags so that each
     * control value is written at most once and the trailer is started only once.
     */
    class EnvelopeStackElem {
        EnvelopeState _state;
        String _controlNumber;
        int _controlCount;
        boolean _endSegmentStartCalled = false;
        boolean _startControlNumberWritten = false;
        boolean _endControlNumberWritten = false;
        boolean _controlCountWritten = false;

        public EnvelopeStackElem(EnvelopeState state) {
            _state = state;
            _controlCount = 0;
        }
    }

    public EdiEnvelopeStateHandler(EdiStateWriterProvider writerProvider, EdiConfiguration config) {
        _writerProvider = writerProvider;
        _envelopeStateControlStatus = new LinkedHashMap<EnvelopeState, Boolean>();
        _config = config;
    }

    private void startEnvelope(EnvelopeState state, Field field) {
        EnvelopeStackElem newEnvelope = new EnvelopeStackElem(state);
        EnvelopeStackElem topCountingEnvelope = getTopCountingEnvelope();
        // A nested envelope inside a counting one adds 2 to the outer count when its own trailer
        // has no count element, and 1 otherwise.
        if (topCountingEnvelope != null && state.isInnerState(topCountingEnvelope._state)) {
            EnvelopeSegmentInfo endSegmentInfo = state.getEndSegmentInfo();
            if (endSegmentInfo._envCountElementSeqNo == -1) {
                topCountingEnvelope._controlCount += 2;
            } else {
                topCountingEnvelope._controlCount += 1;
            }
        }
        // An envelope that counts its control segments starts at 2, one each for its header and
        // its trailer.
        if (state._countControlSegments) {
            newEnvelope._controlCount = newEnvelope._controlCount + 2;
        }
        _envelopeStack.push(newEnvelope);
    }

    public boolean handleEnvelopeSegment(EnvelopeState envelopeState, EdiSegment segment, Field currentComponent, boolean startState) throws Exception {
        if (startState) {
            // Starting any segment first writes trailers for open envelopes of higher ordinal, so
            // a new outer header closes all open inner levels.
            closePreviousEnvelopes(envelopeState);
            if (envelopeState.isEnvelopeStart(segment)) {
                startEnvelope(envelopeState, currentComponent);
                // True means the header segment should be written; the exclusion predicate for the
                // configuration turns it off.
                return !envelopeState._excludeStartSegmentPredicate.test(_config);
            } else {
                // A starting segment that is not a header is taken as the top envelope's trailer,
                // and the flag stops writeEndSegment from starting it a second time.
                _envelopeStack.peek()._endSegmentStartCalled = true;
                return !envelopeState._excludeEndSegmentPredicate.test(_config);
            }
        } else {
            if (envelopeState.isEnvelopeEnd(segment) && !startState) {
                endEnvelope(envelopeState, currentComponent);
                return !envelopeState._excludeEndSegmentPredicate.test(_config);
            }
        }
        return true;
    }

    private void closePreviousEnvelopes(EnvelopeState envelopeState) throws Exception {
        if (_envelopeStack.isEmpty()) {
            return;
        }
        EnvelopeStackElem topEnvelope = _envelopeStack.peek();
        // Stops when the stack is emptied, as when an outer envelope starts while only inner ones
        // are open.
        while (envelopeState.getOrdinal() < topEnvelope._state.getOrdinal()) {
            // The trailer is written before the pop, because number generation finds its parent by
            // looking the entry up on the stack.
            writeEndSegment(topEnvelope, null);

            _envelopeStack.pop();
            if (_envelopeStack.isEmpty()) {
                return;
            }
            topEnvelope = _envelopeStack.peek();
        }
    }

    public boolean handleEnvelopeSegmentElement(Field containerField, EdiSegment segment, int elementSeqNo, String value)
            throws Exception {
        // Needs an open envelope, as peek throws on an empty stack; true means this handler wrote,
        // or chose to drop, the element's value.
        EnvelopeStackElem topEnvelope = _envelopeStack.peek();
        if (topEnvelope._state.isEnvelopeStart(segment)) {
            return handleEnvelopeStartSegment(containerField, topEnvelope, elementSeqNo, value, false);
        } else if (topEnvelope._state.isEnvelopeEnd(segment)) {
            return handleEnvelopeEndSegment(containerField, topEnvelope, elementSeqNo, value, false);
        }
        return false;
    }

    private boolean handleEnvelopeStartSegment(Field containerField, EnvelopeStackElem envelopeInfo, int elementSeqNo, String value,
            boolean forceSegmentWrite) throws Exception {
        int envControlElementPos = envelopeInfo._state.getStartSegmentInfo()._envControlElementSeqNo;
        // Elements before the control position pass through untouched.
        if (elementSeqNo < envControlElementPos) {
            return false;
        } else if (!envelopeInfo._startControlNumberWritten) {
            // The control number is fixed even when the header is excluded, so the trailer can
            // still reuse it.
            envelopeInfo._controlNumber = getControlNumber(envelopeInfo, value, true);
            if (envelopeInfo._state._excludeStartSegmentPredicate.test(_config)) {
                return true;
            }
            // The written flag follows the writer's result, so it stays unset when no ELEMENT
            // writer is available.
            return envelopeInfo._startControlNumberWritten = writeMandatoryValue(containerField, SegmentState.ELEMENT, envControlElementPos,
                    envelopeInfo._controlNumber, forceSegmentWrite);
        }
        return false;
    }

    /**
     * Writes a generated control number when the header segment's control element is missing from
     * input: called before an element past the control position starts, and when the segment ends.
     */
    public void handleMissingControlElement(EdiSegment segment, int elementSeqNo) throws Exception {
        if (!_envelopeStack.isEmpty() && _envelopeStack.peek()._state.isEnvelopeStart(segment)
                && elementSeqNo > _envelopeStack.peek()._state.getStartSegmentInfo()._envControlElementSeqNo) {
            // Forced write with a null value, so a number is generated and placed at the control
            // position even though input skipped that element.
            handleEnvelopeStartSegment(null, _envelopeStack.peek(), elementSeqNo, null, true);
        }
    }

    private String getControlNumber(EnvelopeStackElem envelopeInfo, String value, boolean start) {
        String envelopeControlId = null;
        if (value == null || value.isEmpty()) {
            // Empty input: a header, or a trailer whose header number was never written, gets a
            // fresh number; otherwise the trailer reuses the header's, for example "17" in both.
            if (start || !envelopeInfo._startControlNumberWritten) {
                envelopeControlId = generateControlNumber(envelopeInfo);
            } else {
                envelopeControlId = envelopeInfo._controlNumber;
            }
        } else {
            envelopeControlId = value;
        }
        return envelopeControlId;
    }

    private String generateControlNumber(EnvelopeStackElem envelopeInfo) {
        ControlNumberGenerateFn generateFn = envelopeInfo._state._controlGenerateFn;
        if (generateFn == null) {
            return null;
        }
        // An outermost envelope is generated against parent number "0" and count 0.
        String upperLevelControlNum = "0";
        int upperLevelCount = 0;
        int index = _envelopeStack.indexOf(envelopeInfo);
        if (index > 0) {
            EnvelopeStackElem prevEnvelopeInfo = _envelopeStack.get(index - 1);
            upperLevelControlNum = prevEnvelopeInfo._controlNumber;
            upperLevelCount = prevEnvelopeInfo._controlCount;
        }

        String controlNumber = generateFn.generate(upperLevelControlNum, upperLevelCount);
        _envelopeStateControlStatus.put(envelopeInfo._state, controlNumber != null);
        return controlNumber;
    }

    private boolean handleEnvelopeEndSegment(Field containerField, EnvelopeStackElem envelopeInfo, int elementSeqNo, String value, boolean forceWrite)
            throws Exception {
        EnvelopeSegmentInfo endSegment = envelopeInfo._state.getEndSegmentInfo();
        boolean written = false;
        // The trailer control element is filled once, at the first element at or past its
        // position.
        if (elementSeqNo >= endSegment._envControlElementSeqNo && !envelopeInfo._endControlNumberWritten) {
            String controlNumber = getControlNumber(envelopeInfo, value, false);
            written = envelopeInfo._endControlNumberWritten = writeMandatoryValue(containerField, SegmentState.ELEMENT,
                    endSegment._envControlElementSeqNo, controlNumber, forceWrite);
        }
        // A count position of -1 means the trailer has no count; empty input takes the running
        // count, for example 5 after three ordinary segments in an envelope that started at 2.
        if (endSegment._envCountElementSeqNo != -1 && elementSeqNo >= endSegment._envCountElementSeqNo && !envelopeInfo._controlCountWritten) {
            written = envelopeInfo._controlCountWritten = writeMandatoryValue(containerField, SegmentState.ELEMENT, endSegment._envCountElementSeqNo,
                    (value == null || value.isEmpty()) ? String.valueOf(envelopeInfo._controlCount) : value, forceWrite);
        }
        return written;
    }

    private boolean writeMandatoryValue(Field containerField, SegmentState state, int elementSeqNo, String envelopeControlId, boolean forceWrite)
            throws Exception {
        EdiStateWriter stateWriter = _writerProvider.getWriter(state);
        if (stateWriter == null) {
            // Without a writer for the state nothing is written and false returns, so the caller's
            // flags stay unset.
            return false;
        }
        // Forced writes wrap the value in its own start and end, so it lands at the given sequence
        // number even where the input had no element.
        if (forceWrite) {
            stateWriter.startState(containerField, state, elementSeqNo);
        }
        stateWriter.writeValue(envelopeControlId);
        if (forceWrite) {
            stateWriter.endState(containerField, state, elementSeqNo);
        }
        return true;
    }

    public void handleGenericSegment() {
        if (_envelopeStack.isEmpty()) {
            return;
        }
        EnvelopeStackElem topCountingEnvelope = getTopCountingEnvelope();
        if (topCountingEnvelope != null) {
            // Each ordinary segment adds one to the nearest enclosing envelope whose trailer
            // carries a count.
            topCountingEnvelope._controlCount++;
        }
    }

    private EnvelopeStackElem getTopCountingEnvelope() {
        EnvelopeStackElem topCountingEnvelope = null;
        // Scans from the top down and skips envelopes whose trailer has no count element.
        for (int i = _envelopeStack.size() - 1; i >= 0; i--) {
            EnvelopeStackElem stackElem = _envelopeStack.get(i);
            EnvelopeSegmentInfo endSegmentInfo = (EnvelopeSegmentInfo) stackElem._state._endSegment.getSegmentInfo();
            if (endSegmentInfo._envCountElementSeqNo != -1) {
                topCountingEnvelope = stackElem;
                break;
            }
        }
        return topCountingEnvelope;
    }

    private void endEnvelope(EnvelopeState state, Field containerField) throws Exception {
        EnvelopeStackElem topEnvelope = _envelopeStack.peek();
        // Closing previous envelopes in case of different envelope types
        if (!topEnvelope._state.equals(state)) {
            closePreviousEnvelopes(state);
        }

        writeEndSegment(topEnvelope, containerField);
        _envelopeStack.pop();
    }

    private void writeEndSegment(EnvelopeStackElem topEnvelope, Field containerField) throws Exception {
        // Nothing to do when the input trailer already carried the control number, or when the
        // configuration excludes the trailer.
        if (topEnvelope._endControlNumberWritten || (topEnvelope._state._excludeEndSegmentPredicate != null
                && topEnvelope._state._excludeEndSegmentPredicate.test(_config))) {
            return;
        }
        EdiSegmentStateWriter segmentStateWriter = (EdiSegmentStateWriter) _writerProvider.getWriter(SegmentState.SEGMENT);
        if (segmentStateWriter != null) {
            // Start the end segment if it has not been started yet
            if (!topEnvelope._endSegmentStartCalled) {
                String endSegmentName = topEnvelope._state._endSegment.getSegmentInfo()._name;
                segmentStateWriter.startState(endSegmentName);
            }
            EdiSegment endSegment = topEnvelope._state._endSegment;
            EnvelopeSegmentInfo envSegmentInfo = (EnvelopeSegmentInfo) endSegment.getSegmentInfo();
            // The count goes first, then the control number; empty values make both fall back to
            // the running count and the kept or generated number.
            handleEnvelopeEndSegment(containerField, topEnvelope, envSegmentInfo._envCountElementSeqNo, "", true);
            handleEnvelopeEndSegment(containerField, topEnvelope, envSegmentInfo._envControlElementSeqNo, "", true);
            // Closes the trailer segment that was opened or continued above.
            segmentStateWriter.endState(containerField, SegmentState.SEGMENT, 0);
        }
    }

    public void endEnvelopes() throws Exception {
        // Trailers are written innermost first, and each entry stays on the stack until its
        // trailer is done.
        while (!_envelopeStack.isEmpty()) {
            EnvelopeStackElem topEnvelope = _envelopeStack.peek();
            writeEndSegment(topEnvelope, null);
            _envelopeStack.pop();
        }
    }
}
