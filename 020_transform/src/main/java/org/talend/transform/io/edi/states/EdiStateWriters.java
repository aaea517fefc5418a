/*
 * Tracks an EDI document being written by walking Avro schema fields, giving each open field a
 * segment state (loop, segment, element or component) and passing delimiter output to the state
 * writer that getWriter returns for that state. startState works out the next state from the
 * current state and the top of a field stack, then pushes the field; endState pops it and restores
 * its state. Subclasses identify segments and envelope kinds, and envelope segments and their
 * elements go through an EdiEnvelopeStateHandler. That handler can suppress a whole segment
 * through the _writeSegment flag. initialize must run before any start, value or end call, and
 * terminate ends the envelopes before closing the open segment.
 */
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

/**
 *
 * Edi State manager responsible for appropriate delimiters writing.
 *
 */
public abstract class EdiStateWriters implements EdiStateWriterProvider {

	private static final Logger _log = LoggerFactory.getLogger(EdiStateWriters.class);
	/**
	 * A field whose name begins with this prefix, in any letter case, is treated as a loop.
	 */
	private static final String LOOP_PREFIX = "Loop";
	/**
	 * File name, placed in the user's home directory, that holds control numbers.
	 */
	private static final String CN_PATH_DEFAULT = "odtEdiControl.txt";

	/**
	 * Open fields, innermost on top; a null root field is never pushed, so the stack can be empty
	 * while the root is open.
	 */
	private Stack<EdiStackElem> _elemStack = new Stack<EdiStackElem>();
	/**
	 * State of the field most recently started, or of the field most recently ended.
	 */
	protected SegmentState _currentStackState;
	private final EdiConfiguration _config;
	private final MutableEdiDelimiters<?> _delimiters;
	protected EdiResultHandler _resultHandler;
	protected EdiSegment _currentSegment;
	protected EdiEnvelopeStateHandler _envelopeStateHandler;
	private static final String SAMPLE_DATA_ROOTNAME = "showRoot";
	/**
	 * Set when a null field starts a root schema named SAMPLE_DATA_ROOTNAME, and reset on each
	 * such root start.
	 */
	private boolean _isWritingSampleData = false;
	/**
	 * Set each time a segment starts; while false, the state writer receives no start, value or
	 * end calls until the next segment starts.
	 */
	private boolean _writeSegment = true;

	public EdiStateWriters(final EdiConfiguration config, final MutableEdiDelimiters<?> delimiters) {
		_config = config;
		_delimiters = delimiters;
	}

	public static long getFileSequenceNumber(final long maxNumber) {
		// Uses the default control number file path, bounded by maxNumber.
		return RuntimeSupport.getFileSequenceNumber(getControlNumberFilePath(), maxNumber);
	}

	/**
	 * Default control number file path
	 */
	public static String getControlNumberFilePath() {
		// The ${user.home} placeholder is resolved by PropertiesInterpolator and joined with the
		// file name using the platform separator.
		return PropertiesInterpolator.replace("${user.home}" + File.separator + CN_PATH_DEFAULT);
	}

	protected int getSequenceNo(final Field field) {
		try {
			String s = field.getProp("talend.field.seqno");
			s = s == null ? null : s.trim();
			// Blank, missing or unparsable values give -1, so " 12 " yields 12 and "x1" yields -1.
			return s != null && !s.isEmpty() ? Integer.parseInt(s) : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	protected abstract EdiSegment identifySegment(Field field);

	protected abstract EnvelopeState identifyEnvelopeState(EdiSegment segment);

	protected abstract boolean isEnvelopeSegment(EdiSegment segment);

	@Override
	public void initialize(final EdiResultHandler resultHandler) {
		_currentStackState = SegmentState.START;
		_resultHandler = resultHandler;
		_envelopeStateHandler = new EdiEnvelopeStateHandler(this, _config);
	}

	@Override
	public void terminate() throws Exception {
		_envelopeStateHandler.endEnvelopes();
		closeCurrentState();
	}

	private void closeCurrentState() throws Exception {
		// The segment writer is closed without any wider teardown, and only when
		// SegmentState.isOuterState accepts the current state.
		if (SegmentState.SEGMENT.isOuterState(_currentStackState)) {
			// Close current segment
			final EdiStateWriter stateWriter = getWriter(_currentStackState);
			if (stateWriter != null) {
				stateWriter.terminateStateOnly();
			}
		}
	}

	@Override
	public void startState(final Schema schema, final Field field) throws Exception {
		// The next state is computed before preStartState so that the segment check can set
		// _writeSegment before this field's own start is written.
		final SegmentState nextState = getNextState(schema, field);
		preStartState(field, nextState);
		final EdiStateWriter stateWriter = getWriter(nextState);
		if (stateWriter != null && _writeSegment) {
			stateWriter.startState(field, nextState, getSequenceNo(field));
		}
		// A null root field is not pushed, so its matching endState finds an empty stack and does
		// nothing.
		if (field != null) {
			_elemStack.push(new EdiStackElem(field, nextState));
			_log.debug("[START]" + _elemStack.peek().toString());
		}
		_currentStackState = nextState;
	}

	protected void preStartState(final Field field, final SegmentState nextState) throws Exception {
		if (SegmentState.SEGMENT.equals(nextState)) {
			_writeSegment = handleSegment(field, true);
		} else if (_isWritingSampleData && _elemStack.isEmpty()) {
			closeCurrentState();
			if (SegmentState.SEGMENT.isOuterState(_currentStackState)) {
				_resultHandler.write("\n");
			}
		}
	}

	/**
	 * Returns whether the segment should be written, and false for a null field. Plain segments
	 * notify the handler only on start, envelope segments of a known kind defer to the handler,
	 * and envelope segments of an unknown kind are logged and written.
	 */
	private boolean handleSegment(final Field field, final boolean startState) throws Exception {
		if (field == null) {
			return false;
		}
		_currentSegment = identifySegment(field);
		if (!isEnvelopeSegment(_currentSegment)) {
			if (startState) {
				_envelopeStateHandler.handleGenericSegment();
			}
		} else {
			final EnvelopeState envelopeState = identifyEnvelopeState(_currentSegment);
			if (envelopeState != null) {
				return _envelopeStateHandler.handleEnvelopeSegment(envelopeState, _currentSegment, field, startState);
			}
			_log.debug("[ENVELOPE " + (startState ? "START" : "END") + "]" + _currentSegment.getSegmentInfo()._name);
		}
		return true;
	}

	@Override
	public void writeValue(final String value) throws Exception {
		// An envelope element value that the handler consumes is not passed on to the state
		// writer.
		final boolean written = handleEnvelopeElement(value);
		final EdiStateWriter stateWriter = getWriter(_currentStackState);
		if (!written && stateWriter != null && _writeSegment) {
			stateWriter.writeValue(value);
		}
		// Marks the open field as having a value so that handleEndElement does not report it as
		// empty; a field must have been started first.
		final EdiStackElem stackTop = _elemStack.peek();
		stackTop._valueWritten = true;
	}

	private boolean handleEnvelopeElement(final String value) throws Exception {
		if (_currentSegment != null && isEnvelopeSegment(_currentSegment)
				&& SegmentState.ELEMENT.equals(_currentStackState)) {
			final EdiStackElem stackTop = _elemStack.peek();
			return _envelopeStateHandler.handleEnvelopeSegmentElement(stackTop._field, _currentSegment,
					getSequenceNo(stackTop._field), value);
		}
		return false;
	}

	@Override
	public void endState(final Schema schema, final Field field) throws Exception {
		if (_elemStack.isEmpty()) {
			return;
		}
		final EdiStackElem elem = _elemStack.peek();
		// The popped field's own state is restored because the current state may still belong to a
		// deeper child.
		_currentStackState = elem._state;
		// This runs before the pop so that handleEndElement reads this field's _valueWritten flag.
		preEndState(field, _currentStackState);
		_elemStack.pop();
		final EdiStateWriter stateWriter = getWriter(_currentStackState);
		if (stateWriter != null && _writeSegment) {
			stateWriter.endState(field, _currentStackState, getSequenceNo(elem._field));
		}
		// Envelope handling for a segment end runs after the writer has closed the segment.
		postEndState(field, _currentStackState);
		_log.debug("[END]" + elem.toString());
	}

	protected void preEndState(final Field field, final SegmentState state) throws Exception {
		if (SegmentState.ELEMENT.equals(state)) {
			handleEndElement(field);
		}
	}

	private void handleEndElement(final Field field) throws Exception {
		if (field == null) {
			return;
		}
		// An envelope element that received no value is reported to the handler with a null value.
		if (_currentSegment != null && isEnvelopeSegment(_currentSegment) && !_elemStack.peek()._valueWritten) {
			_envelopeStateHandler.handleEnvelopeSegmentElement(field, _currentSegment, getSequenceNo(field), null);
		}
	}

	protected void postEndState(final Field field, final SegmentState state) throws Exception {
		if (SegmentState.SEGMENT.equals(state)) {
			handleSegment(field, false);
		}
	}

	private SegmentState getNextState(final Schema schema, final Field field) {
		// Invisible fields reset to START wherever they occur.
		if (field != null && AvroSchemaUtils.isInvisible(field)) {
			return SegmentState.START;
		}
		SegmentState nextState = null;
		switch (_currentStackState) {
		case START:
			if (field == null) {
				nextState = SegmentState.START;
				// A null field starts the root, and its schema name decides whether this is sample
				// data.
				_isWritingSampleData = schema.getName().equals(SAMPLE_DATA_ROOTNAME);
			} else if (isLoop(field.name())) {
				nextState = SegmentState.LOOP;
			} else if (_isWritingSampleData && field.name().length() > 3) {
				nextState = SegmentState.ELEMENT;
			} else {
				nextState = SegmentState.SEGMENT;
			}
			break;
		case LOOP:
		case SEGMENT:
			// Non-loop fields fall through to the stack-based rule below.
			if (field != null && isLoop(field.name())) {
				nextState = SegmentState.LOOP;
				break;
			}
		case ELEMENT:
		case COMPONENT:
			if (_elemStack.isEmpty()) {
				if (_isWritingSampleData && field.name().length() > 3) {
					nextState = SegmentState.ELEMENT;
				} else {
					nextState = SegmentState.SEGMENT;
				}
			} else {
				final EdiStackElem lastStackElem = _elemStack.peek();
				nextState = lastStackElem.calculateNextState(field);
			}
			break;
		default:
			nextState = SegmentState.END;
		}
		return nextState;
	}

	protected static boolean isLoop(final String name) {
		// For example, "LoopN1" and "LOOP_2000" are loops, while "Lop" is not.
		if (name.length() < 4) {
			return false;
		} else {
			final String prefix = name.substring(0, 4);

			return prefix.equalsIgnoreCase(LOOP_PREFIX);
		}
	}

	public MutableEdiDelimiters<?> getMutableDelimiters() {
		return _delimiters;
	}

	public EdiConfiguration getEdiConfiguration() {
		return _config;
	}

	/**
	 * One open field, with the state it was started in and whether a value was written while it
	 * was on top.
	 */
	class EdiStackElem {

		Field _field;
		boolean _valueWritten;
		SegmentState _state;

		public EdiStackElem(final Field field, final SegmentState state) {
			_field = field;
			_state = state;
		}

		/**
		 * Next state can be computed based on the current state (element on the stack) and the following field.
		 * Depending on the fact that the following field is a child closer to leaf, it means that the current field
		 * has a subsequence navigate from state to its next state which is the inner state... If the following field is
		 * its parent, it means the current state is completed, and the next state is completed and should be completion
		 * of the current state... If no parent-child relation ships, then next will be in the same state, but then it's
		 * necessary to check sequence numbers...
		 */
		public SegmentState calculateNextState(final Field field) {
			if (hasChild(_field, field)) {
				return SegmentState.getInnerState(_state);
			}
			if (hasChild(field, _field)) {
				return SegmentState.getOuterState(_state);
			}

			// Siblings continue only when the sequence number grows: seqno 3 followed by 4 keeps
			// the state, while 3 followed by 3, or a missing -1 after 2, gives END.
			if (isNext(field)) {
				return _state;
			} else {
				return SegmentState.END;
			}
		}

		private boolean hasChild(final Field parent, final Field field) {
			Schema schema = parent.schema();
			// An optional schema or an array element type is reduced to its mandatory schema
			// before the record test.
			if (AvroSchemaUtils.isOptional(schema)) {
				schema = AvroSchemaUtils.getMandatorySchema(schema);
			} else if (AvroSchemaUtils.isArray(schema)) {
				schema = AvroSchemaUtils.getMandatorySchema(schema.getElementType());
			}

			switch (schema.getType()) {
			case RECORD:
				// A RECORD with no field of that name falls through to false.
				if (AvroSchemaUtils.getFieldByName(schema, field.name()) != null) {
					return true;
				}
			default:
				return false;
			}
		}

		private boolean isNext(final Field field) {
			final int sequenceNo = getSequenceNo(field);
			final int thisSequenceNo = getSequenceNo(_field);
			// Two fields that both lack a seqno give -1 >= 0, which is false.
			if (sequenceNo >= thisSequenceNo + 1) {
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			// A null field prints an empty name and sequence number 0.
			final int sequenceNo = _field == null ? 0 : getSequenceNo(_field);
			final String name = _field == null ? "" : _field.name();
			final StringBuffer sb = new StringBuffer();
			sb.append(name);
			sb.append(" State: " + _state);
			sb.append(" SequenceNo: " + String.valueOf(sequenceNo));
			return sb.toString();
		}
	}

	public static class GroupGenerateControlFn extends ControlNumberGenerateFn {
		public GroupGenerateControlFn() {
			super(false);
		}

		@Override
		public String generate(final String controlNor, final int group) {
			// Ignores controlNor and returns the group number in decimal, so group 7 yields "7".
			return Long.toString(group);
		}
	}
}
