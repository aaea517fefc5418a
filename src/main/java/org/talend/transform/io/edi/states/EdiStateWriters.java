package org.talend.transform.io.edi.states;

import java.io.File;
import java.util.Stack;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.edi.EdiConfiguration;
import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.MutableEdiDelimiters;
import org.talend.transform.io.edi.states.EdiStates.ControlNumberGenerateFn;
import org.talend.transform.io.edi.states.EdiStates.EdiSegment;
import org.talend.transform.io.edi.states.EdiStates.EnvelopeState;
import org.talend.transform.io.edi.states.EdiStates.SegmentState;
import org.talend.transform.runtime.common.PropertiesInterpolator;
import org.talend.transform.runtime.common.RuntimeSupport;

/***
 * This is an abstract class for an EDI state for a generic EDI document. <p>
 *  
 * This state keeps a Stack of EdiStackElem <p>
 * 
 * 
 */
public abstract class EdiStateWriters implements EdiStateWriterProvider {

    // Log
    private final static Logger _log = LoggerFactory.getLogger(EdiStateWriters.class);

    private static final String LOOP_PREFIX = "Loop";

    private static final String CN_PATH_DEFAULT = "odtEdiControl.txt";

    // Stack of EdiStackElem
    private Stack<EdiStackElem> _elemStack = new Stack<EdiStackElem>();

    // The state of the top of the Stack
    protected SegmentState _currentStackState;

    private final EdiConfiguration _config;

    private final MutableEdiDelimiters<?> _delimiters;

    protected EdiResultHandler _resultHandler;

    protected EdiSegment _currentSegment;

    protected EdiEnvelopeStateHandler _envelopeStateHandler;

    private static final String SAMPLE_DATA_ROOTNAME = "showRoot";

    private boolean _isWritingSampleData = false; // empirical setting (only for showing data samples)

    private boolean _writeSegment = true;

    /**
     * Constuctor.
     * 
     * @param config the EDI configuration
     * @param delimiters the delimiters to use
     */
    public EdiStateWriters(EdiConfiguration config, MutableEdiDelimiters<?> delimiters) {
        _config = config;
        _delimiters = delimiters;
    }

    /**
     * Retreives the next sequence number for a certain control number.
     * 
     * @param maxNumber - regarding this maximum number as critical case
     * @return the retrieved number
     */
    public static long getFileSequenceNumber(long maxNumber) {
        return RuntimeSupport.getFileSequenceNumber(getControlNumberFilePath(), maxNumber);
    }

    public static String getControlNumberFilePath() {
        // Resolves to <user.home>/odtEdiControl.txt. The same file serves every caller in the
        // process.
        return PropertiesInterpolator.replace("${user.home}" + File.separator + CN_PATH_DEFAULT);
    }

    protected int getSequenceNo(Field field) {
        try {
            String s = field.getProp("talend.field.seqno");
            s = (s == null) ? null : s.trim();
            // Gives -1 when the property is absent, blank or not an integer; for example " 12 "
            // gives 12 and "x" gives -1.
            return (s == null || s.isEmpty()) ? -1 : Integer.parseInt(s);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Identify the segment (field).
     * 
     * @param field
     * 
     * @return the segment or {@code null}
     * */
    protected abstract EdiSegment identifySegment(Field field);

    /**
     * Identify the segment type (envelope state)
     * 
     * @param segment
     * 
     * @return the segment type or {@code null}
     * */
    protected abstract EnvelopeState identifyEnvelopeState(EdiSegment segment);

    /**
     * Test if a segment is an envelope segment
     * 
     * @param segment
     * 
     * @return {@code true} if the segment is an envelope segment, else {@code false}
     */
    protected abstract boolean isEnvelopeSegment(EdiSegment segment);

    /**
     * Initialization.
     */
    public void initialize(EdiResultHandler resultHandler) {
        _currentStackState = SegmentState.START;
        _resultHandler = resultHandler;
        // A new envelope handler is created on every initialize, so envelope tracking does not
        // carry over between runs.
        _envelopeStateHandler = new EdiEnvelopeStateHandler(this, _config);
    }

    /**
     * Terminates the parsing.
     */
    public void terminate() throws Exception {
        // Envelopes are ended before the current state is terminated.
        _envelopeStateHandler.endEnvelopes();
        closeCurrentState();
    }

    private void closeCurrentState() throws Exception {
        if (SegmentState.SEGMENT.isOuterState(_currentStackState)) {
            EdiStateWriter stateWriter = getWriter(_currentStackState);
            if (stateWriter != null) {
                stateWriter.terminateStateOnly();
            }
        }
    }

    /**
     * Starts the state beginning with the given field.
     * 
     * @param schema the schema of the field
     * @param field the field containing the segment
     * @exception if an exception occurred
     */
    public void startState(Schema schema, Field field) throws Exception {
        SegmentState nextState = getNextState(schema, field);

        preStartState(field, nextState);

        // A header's control element absent from input is written before the element after it.
        if (SegmentState.ELEMENT.equals(nextState) && _writeSegment && _currentSegment != null && isEnvelopeSegment(_currentSegment)) {
            _envelopeStateHandler.handleMissingControlElement(_currentSegment, getSequenceNo(field));
        }

        EdiStateWriter stateWriter = getWriter(nextState);
        // _writeSegment keeps the value set by the last SEGMENT start, so every element and
        // component inside that segment is either written or suppressed along with it.
        if (stateWriter != null && _writeSegment) {
            stateWriter.startState(field, nextState, getSequenceNo(field));
        }

        // A null field, such as the root, is never pushed. When it ends, endState finds the stack
        // empty and returns without writing anything.
        if (field != null) {
            _elemStack.push(new EdiStackElem(field, nextState));
            _log.debug("[START]" + _elemStack.peek().toString());
        }

        _currentStackState = nextState;
    }

    /**
     * Handle segments at 'start'. If a sub state will be started a segment
     * will be born. <BR>
     * If there is no current state but sample data ends the current segment
     * with "\n"
     * 
     * @throws Exception
     */
    protected void preStartState(Field field, SegmentState nextState) throws Exception {
        if (SegmentState.SEGMENT.equals(nextState)) {
            _writeSegment = handleSegment(field, true);
        } else if (_isWritingSampleData && _elemStack.isEmpty()) {
            // no known state and writing sample data. A SEGMENT will be closed
            closeCurrentState();
            // In sample-data mode a newline is written after a closed segment, so each sample
            // segment appears on its own line.
            if (SegmentState.SEGMENT.isOuterState(_currentStackState)) {
                _resultHandler.write("\n");
            }
        }
    }

    /**
     * If current field is (not) an envelope segment the envelope segment layout
     * will be created.
     * 
     * @see #postEndState(Field, SegmentState)
     * @see #preStartState(Field, SegmentState)
     * 
     * @param field
     * @param startState
     *            'true' for start, 'false' for end
     * @return begin segment: no segment if field is an envelope.
     * @throws Exception
     */
    private boolean handleSegment(Field field, boolean startState) throws Exception {
        if (field == null) { // e.g. root
            return false;
        }
        _currentSegment = identifySegment(field);

        if (isEnvelopeSegment(_currentSegment)) {
            EnvelopeState envelopeState = identifyEnvelopeState(_currentSegment);
            if (envelopeState != null) {
                return _envelopeStateHandler.handleEnvelopeSegment(envelopeState, _currentSegment, field, startState);
            } else {
                _log.debug("[ENVELOPE " + (startState ? "START" : "END") + "]" + _currentSegment.getSegmentInfo()._name);
            }
            return true;
        }
        if (startState) {
            _envelopeStateHandler.handleGenericSegment();
        }
        return true;
    }

    /**
     * Writes the given element value with the writer found for the current stack state.
     * 
     * @param value - the value to be written
     * @exception if an exception occurred
     */
    public void writeValue(String value) throws Exception {

        boolean written = handleEnvelopeElement(value);

        EdiStateWriter stateWriter = getWriter(_currentStackState);
        if (!written && stateWriter != null && _writeSegment) {
            stateWriter.writeValue(value);
        }

        // This expects a started field on the stack; Stack.peek throws EmptyStackException when it
        // is empty. The flag stops handleEndElement from reporting this element again with a null
        // value.
        EdiStackElem stackTop = _elemStack.peek();
        stackTop._valueWritten = true;

    }

    private boolean handleEnvelopeElement(String value) throws Exception {
        // Elements of an envelope segment go to the envelope handler. A true result stops
        // writeValue from also passing the value to the regular state writer.
        if (_currentSegment != null && isEnvelopeSegment(_currentSegment) && SegmentState.ELEMENT.equals(_currentStackState)) {
            EdiStackElem stackTop = _elemStack.peek();
            return _envelopeStateHandler.handleEnvelopeSegmentElement(stackTop._field, _currentSegment, getSequenceNo(stackTop._field), value);
        }
        return false;
    }

    /**
     * Ends the state. The segment is also closed by an 'end'. <BR/>
     * 
     * @param schema the schema of the field
     * @param field the field (beeing processed). {@code null} for closing
     *            segments
     * @exception if an exception occurred.
     */
    public void endState(Schema schema, Field field) throws Exception {
        if (_elemStack.isEmpty()) {
            return;
        }
        EdiStackElem elem = _elemStack.peek();
        // The closing element's own state drives preEndState, the writer lookup and postEndState,
        // not whatever state was started last. This matters when an element's end follows its
        // start with no inner state opened between them.
        _currentStackState = elem._state; // because element is closed without opening later

        // This runs before the pop so that handleEndElement can still peek this element's
        // _valueWritten flag.
        preEndState(field, _currentStackState);
        _elemStack.pop();

        EdiStateWriter stateWriter = getWriter(_currentStackState);
        if (stateWriter != null && _writeSegment) {
            stateWriter.endState(field, _currentStackState, getSequenceNo(elem._field));
        }

        postEndState(field, _currentStackState);

        _log.debug("[END]" + elem.toString());
    }

    /**
     * Write end of element
     * 
     * @throws Exception
     */
    protected void preEndState(Field field, SegmentState state) throws Exception {
        if (SegmentState.ELEMENT.equals(state)) {
            handleEndElement(field);
        } else if (SegmentState.SEGMENT.equals(state) && _writeSegment && _currentSegment != null && isEnvelopeSegment(_currentSegment)) {
            // ... or at the header's end when no element follows it
            _envelopeStateHandler.handleMissingControlElement(_currentSegment, Integer.MAX_VALUE);
        }
    }

    private void handleEndElement(Field field) throws Exception {
        if (field == null) {
            return; // end of segment ?!
        }
        if (_currentSegment != null && isEnvelopeSegment(_currentSegment)) {
            EdiStackElem stackTop = _elemStack.peek();
            // Only elements that received no value are reported here, with null. Each envelope
            // element therefore reaches the handler exactly once, either from writeValue or from
            // here.
            if (!stackTop._valueWritten) {
                _envelopeStateHandler.handleEnvelopeSegmentElement(field, _currentSegment, getSequenceNo(field), null);
            }
        }
    }

    /**
     * Write SegmentEnd postfix.
     * 
     * @throws Excpetion
     */
    protected void postEndState(Field field, SegmentState state) throws Exception {
        if (SegmentState.SEGMENT.equals(state)) {
            handleSegment(field, false);
        }
    }

    /**
     * Gets the next state to step in.
     * 
     * @param schema the schema of the current field
     * @param field the current field
     * @return the next state
     */
    private SegmentState getNextState(Schema schema, Field field) {
        // Invisible fields are still pushed onto the stack, but with START state, so their
        // contents restart classification from the top.
        if (field != null && AvroSchemaUtils.isInvisible(field)) {
            // invisible fields are ignored
            return SegmentState.START;
        }

        SegmentState nextState = null;

        switch (_currentStackState) {
        case START:
            if (field == null) {
                nextState = SegmentState.START;
                // Sample-data mode is decided only when the null root field starts, from the root
                // schema's name, and it stays set until the next root start.
                _isWritingSampleData = schema.getName().equals(SAMPLE_DATA_ROOTNAME); // empirical setting (only for showing data
                                                                                      // samples)
            } else if (isLoop(field.name())) {
                nextState = SegmentState.LOOP;
            } else if (_isWritingSampleData && field.name().length() > 3) {
                // empirical setting (only for showing data samples)
                nextState = SegmentState.ELEMENT;
            } else {
                nextState = SegmentState.SEGMENT;
            }
            break;
        case LOOP:
        case SEGMENT:
            if (field != null && isLoop(field.name())) {
                nextState = SegmentState.LOOP;
                break;
            }
        // LOOP and SEGMENT fall through to here when the field is not a loop, so they share the
        // stack-based calculation with ELEMENT and COMPONENT.
        case ELEMENT:
        case COMPONENT:
            if (_elemStack.isEmpty()) {
                if (_isWritingSampleData && field.name().length() > 3) {
                    // empirical setting (only for showing data samples)
                    nextState = SegmentState.ELEMENT;
                } else {
                    nextState = SegmentState.SEGMENT;
                }
            } else {
                EdiStackElem lastStackElem = _elemStack.peek();
                nextState = lastStackElem.calculateNextState(field);
            }
            break;
        default:
            nextState = SegmentState.END;
            break;
        }
        return nextState;
    }

    /**
     * Only the first four characters are compared, ignoring case: "LOOP1000" and "loopA" match,
     * while "Loo" is too short and never matches.
     */
    protected static boolean isLoop(String name) {
        if (name.length() < 4)
            return false;
        String prefix = name.substring(0, 4);
        return prefix.equalsIgnoreCase(LOOP_PREFIX);
    }

    public MutableEdiDelimiters<?> getMutableDelimiters() {
        return _delimiters;
    }

    public EdiConfiguration getEdiConfiguration() {
        return _config;
    }

    /**
     * Special GroupGenerateControlFn (without caching)
     * 
     */
    public static class GroupGenerateControlFn extends ControlNumberGenerateFn {

        public GroupGenerateControlFn() {
            // false is passed to disable the caching described for this class.
            super(false);
        }

        @Override
        public String generate(String controlNumberParam, int countParam) {
            // The group control number is just the count, for example 3 becomes "3";
            // controlNumberParam is ignored.
            return Long.toString(countParam);
        }
    }

    /**
     * EDI Stack element
     * 
     */
    class EdiStackElem {

        // The field
        Field _field;

        boolean _valueWritten;

        // The state
        SegmentState _state;

        /**
         * Constructor with field and state.
         * 
         * @param field the field
         * @param state the state
         */
        public EdiStackElem(Field field, SegmentState state) {
            _field = field;
            _state = state;
        }

        /**
         * Calculates the state of the given field relative to this element.
         * 
         * @param field the next field
         * @return the inner, outer or same state, else END
         */
        public SegmentState calculateNextState(Field field) {
            // The checks run in a fixed order: child first, then parent, then a later sibling by
            // sequence number. A field that is unrelated and not later in sequence yields END.
            if (hasChild(_field, field)) {
                return SegmentState.getInnerState(_state);
            } else if (hasChild(field, _field)) {
                return SegmentState.getOuterState(_state);
            } else if (isNext(field)) {
                return _state;
            }
            return SegmentState.END;
        }

        /**
         * Tests if the record schema of {@code parent} contains a field named like {@code field}.
         * 
         * @param parent
         * @param field
         * @return {@code true} if it is a child, else {@code false}
         */
        private boolean hasChild(Field parent, Field field) {
            Schema schema = parent.schema();

            // Optional unions are reduced to their mandatory type. For arrays the item type is
            // searched, so a repeated group is matched by the fields of its elements.
            if (AvroSchemaUtils.isOptional(schema)) {
                schema = AvroSchemaUtils.getMandatorySchema(schema);
            } else if (AvroSchemaUtils.isArray(schema)) {
                schema = AvroSchemaUtils.getMandatorySchema(schema.getElementType());
            }

            switch (schema.getType()) {
            case RECORD:
                // A RECORD without a matching field falls through to default and returns false.
                // Non-record schemas never have children.
                if (AvroSchemaUtils.getFieldByName(schema, field.name()) != null) {
                    return true;
                }
            default:
                return false;
            }
        }

        /**
         * Tests if the given field follows this element by sequence number.
         * 
         * @param field
         * @return {@code true} if the sequence number is greater, else {@code false}
         */
        private boolean isNext(Field field) {
            int sequenceNo = getSequenceNo(field);
            int thisSequenceNo = getSequenceNo(_field);

            // Example: this element has seqno 2, so a field with 3 or more is next, and 2 or less
            // is not. A missing seqno gives -1, so such a field follows only an element that also
            // lacks one (-1 >= 0 is false).
            if (sequenceNo >= thisSequenceNo + 1) {
                return true;
            }
            return false;
        }

        /**
         * Stringification.
         */
        @Override
        public String toString() {
            // An element without a field is printed with an empty name and sequence number 0.
            int sequenceNo = (_field == null ? 0 : getSequenceNo(_field));
            String name = (_field == null ? "" : _field.name());
            StringBuffer sb = new StringBuffer();
            sb.append(name);
            sb.append(" State: " + _state);
            sb.append(" SequenceNo: " + String.valueOf(sequenceNo));
            return sb.toString();
        }
    }
}
