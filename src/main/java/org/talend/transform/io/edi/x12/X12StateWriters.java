/*
 * Supplies the X12-specific parts of the EDI writer state machine. It maps field names to segment
 * kinds and segments to envelope states, and it chooses a composite delegate for each segment.
 * Envelopes nest ISA/IEA, GS/GE, ST/SE and LS/LE, each with a depth and, except LS/LE, a
 * control-number generator. HL loops are tracked on a stack: entering a loop whose name ends in HL
 * pushes an HlSegment numbered from a running counter, with the enclosing HL as its parent, and
 * leaving the loop pops it. Before each segment starts, the shared element writer's composite
 * delegate is swapped to the ISA, HL or default one.
 */
package org.talend.transform.io.edi.x12;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.avro.Schema;
import org.talend.transform.io.edi.MutableEdiDelimiters;
import org.talend.transform.io.edi.states.EdiCompositeDelegate;
import org.talend.transform.io.edi.states.EdiElementStateWriter;
import org.talend.transform.io.edi.states.EdiSegmentStateWriter;
import org.talend.transform.io.edi.states.EdiStateWriter;
import org.talend.transform.io.edi.states.EdiStateWriters;
import org.talend.transform.io.edi.states.EdiStates;
import org.talend.transform.runtime.common.RuntimeSupport;

public class X12StateWriters extends EdiStateWriters{
	private static final String ISA_SEGMENT = "ISA";
	private static final String IEA_SEGMENT = "IEA";
	private static final String GS_SEGMENT = "GS";
	private static final String GE_SEGMENT = "GE";
	private static final String ST_SEGMENT = "ST";
	private static final String SE_SEGMENT = "SE";
    private static final String LS_SEGMENT = "LS";
    private static final String LE_SEGMENT = "LE";
    private static final String HL_SEGMENT = "HL";

	private Map<EdiStates.SegmentState, EdiStateWriter> _stateWriters;
    private EdiCompositeDelegate _isaCompositeDelegate;
	private EdiCompositeDelegate _defaultCompositeDelegate;
	private EdiCompositeDelegate _hlCompositeDelegate;
	private Stack<HlSegment> _hlStack;

	// Envelopes definitions
	public enum X12EnvelopeStates {
		/**
		 * The third argument is the nesting depth. Only the transaction set counts control
		 * segments, and the loop envelope has no control-number generator.
		 */
		INTERCHANGE_ENV(X12Segments.INTERCHANGE_START, X12Segments.INTERCHANGE_END, 1, false, new X12InterchangeGenerateControlFn()),
		FUNCTIONALGRP_ENV(X12Segments.FUNCTIONALGRP_START, X12Segments.FUNCTIONALGRP_END, 2, false, new EdiStateWriters.GroupGenerateControlFn()),
		TRANSACTIONSET_ENV(X12Segments.TRANSACTIONSET_START, X12Segments.TRANSACTIONSET_END, 3, true, new TransactionControlGenerateFn()),
		LOOPCONTROL_ENV(X12Segments.LOOP_START, X12Segments.LOOP_END, 4, false);

		EdiStates.EnvelopeState _envelopeState;
		
		X12EnvelopeStates(EdiStates.EdiSegment startSegment, EdiStates.EdiSegment endSegment, final int ordinal, final boolean countControlSegments){
			_envelopeState= new EdiStates.EnvelopeState(startSegment, endSegment, ordinal,  countControlSegments);
		}
		
		X12EnvelopeStates(EdiStates.EdiSegment startSegment, EdiStates.EdiSegment endSegment, final int ordinal, final boolean countControlSegments, EdiStates.ControlNumberGenerateFn generateFn){
			_envelopeState = new EdiStates.EnvelopeState(startSegment, endSegment, ordinal, countControlSegments);
			_envelopeState._controlGenerateFn = generateFn;
		}

		/**
		 * Returns the envelope that the segment opens or closes, or null for HL and detail
		 * segments.
		 */
		static EdiStates.EnvelopeState get(EdiStates.EdiSegment segment) {
			for (X12EnvelopeStates value : values()) {
				if (value._envelopeState.isEnvelopeStart(segment) || value._envelopeState.isEnvelopeEnd(segment)) {
					return value._envelopeState;
				}
			}
			return null;
		}
	}

	// Segments definitions
	public enum X12Segments implements EdiStates.EdiSegment {
		/**
		 * The two numbers are the element positions of the control number and of the count, with
		 * -1 meaning none. For example, IEA carries the control number in element 2 and the count
		 * in element 1.
		 */
		INTERCHANGE_START(ISA_SEGMENT, 13, -1),
		INTERCHANGE_END(IEA_SEGMENT, 2, 1),
		FUNCTIONALGRP_START(GS_SEGMENT, 6, -1),
		FUNCTIONALGRP_END(GE_SEGMENT, 2, 1),
		TRANSACTIONSET_START(ST_SEGMENT, 2, -1),
		TRANSACTIONSET_END(SE_SEGMENT, 2, 1),
		LOOP_START(LS_SEGMENT, 1, -1),
		LOOP_END(LE_SEGMENT, 1, -1),
	    HL(HL_SEGMENT),
        DETAIL_SEGMENT("");
		
		EdiStates.SegmentInfo _segmentInfo;

		X12Segments(String name){
			_segmentInfo = new EdiStates.SegmentInfo(name);	
		}

		X12Segments(String name, int ctrlElementSequenceNo, int countElementSequenceNo){
			_segmentInfo = new EdiStates.EnvelopeSegmentInfo(name, ctrlElementSequenceNo,countElementSequenceNo);
		}

		/**
		 * Any unlisted name maps to DETAIL_SEGMENT, so callers never get null.
		 */
		static X12Segments get(String name) {
			for (X12Segments value : values()) {
				if (value._segmentInfo._name.equals(name)) {
					return value;
				}
			}

			return DETAIL_SEGMENT;
		}
		
		@Override
		public EdiStates.SegmentInfo getSegmentInfo(){
			return _segmentInfo;
		}
	}

	static class X12InterchangeGenerateControlFn extends EdiStates.ControlNumberGenerateFn{
		public X12InterchangeGenerateControlFn() {
			super(true);
		}

		@Override
		public String generate(String controlNumberParam, int countParam) {
			try {
				// Both parameters are ignored. The number comes from the inherited file sequence
				// bounded by 999999999 and is formatted to nine digits. A ParseException yields an
				// empty control number.
				long controlNumber = getFileSequenceNumber(999999999L);

				return RuntimeSupport.formatNumber(9, "000000000", Long.toString(controlNumber));
			} catch (ParseException e) {
				return "";
			}
		}
	}	

	static class TransactionControlGenerateFn extends EdiStates.ControlNumberGenerateFn  {
		public TransactionControlGenerateFn() {
			super(false);
		}

		@Override
		public String generate(String controlNumberParam, int countParam) {
			try {
				// A count of 0 is written as 1, and any other count is used as is, formatted to
				// four digits.
				long transactionIndex = ((countParam == 0) ? 1 : countParam);

				return RuntimeSupport.formatNumber(4, "0000", Long.toString(transactionIndex));
			} catch (ParseException e) {
				return "";
			}
		}
	}	

	/**
	 * Position of one open HL loop, where a parent number of 0 means it has no parent HL.
	 */
	class HlSegment {
		int _sequenceNumber ;
		int _parentSequenceNumber;

		HlSegment() {
			_sequenceNumber = 1;
			_parentSequenceNumber = 0;
		}

		HlSegment(int sequenceNo, int parentSequenceNo) {
			_sequenceNumber = sequenceNo;
			_parentSequenceNumber = parentSequenceNo;
		}
	}

	/**
	 * Running HL number shared by all HL loops until it is reset in preStartState.
	 */
	private int _nextHlSequenceNo = 1;
	private int _currentParentHlSequenceNo = 0;

	public X12StateWriters(X12Configuration config, MutableEdiDelimiters<?> delimiters) {
		super(config, delimiters);
	}

    @Override
    protected EdiStates.EdiSegment identifySegment(Schema.Field field) {
        return X12Segments.get(field.name());
    }

    @Override
    protected EdiStates.EnvelopeState identifyEnvelopeState(EdiStates.EdiSegment segment) {
        return X12EnvelopeStates.get(segment);
    }

    @Override
    protected boolean isEnvelopeSegment(EdiStates.EdiSegment segment) {
        // Everything except HL and detail segments, including LS and LE, counts as an envelope
        // segment.
        if(!X12Segments.DETAIL_SEGMENT.equals(segment) && !X12Segments.HL.equals(segment)){
            return true;
        }
        return false;
    }

    /**
     * ELEMENT and COMPONENT share one element writer, and the segment writer wraps that same
     * instance. A delegate set through the segment writer therefore affects element and component
     * writing alike.
     */
    private Map<EdiStates.SegmentState, EdiStateWriter> getStateWriters(){
        if(_stateWriters == null){
            _stateWriters = new LinkedHashMap<EdiStates.SegmentState, EdiStateWriter>();
            EdiElementStateWriter elementWriter = new EdiElementStateWriter(getEdiConfiguration(), getMutableDelimiters(), _resultHandler, getDefaultCompositeWriter());
            _stateWriters.put(EdiStates.SegmentState.ELEMENT, elementWriter);
            _stateWriters.put(EdiStates.SegmentState.COMPONENT, elementWriter);
            _stateWriters.put(EdiStates.SegmentState.SEGMENT, new EdiSegmentStateWriter(getEdiConfiguration(), getMutableDelimiters(), _resultHandler, elementWriter));
        }
        return _stateWriters;
    }

	private EdiCompositeDelegate getDefaultCompositeWriter() {
		if (_defaultCompositeDelegate == null) {
			_defaultCompositeDelegate= new X12CompositeStateWriter(getEdiConfiguration(), getMutableDelimiters(), _resultHandler);
		}

		return _defaultCompositeDelegate;
	}

	private EdiCompositeDelegate getIsaCompositeWriter() {
		if (_isaCompositeDelegate == null) {
			_isaCompositeDelegate = new X12IsaCompositeStateWriter(getEdiConfiguration(), getMutableDelimiters(), _resultHandler);
		}	

		return _isaCompositeDelegate;
	}

	private EdiCompositeDelegate getHlCompositeWriter() {
		if (_hlCompositeDelegate == null) {
			_hlCompositeDelegate = new X12HlCompositeStateWriter(getEdiConfiguration(), getMutableDelimiters(), _resultHandler, _hlStack.peek());
		}

		return _hlCompositeDelegate;
	}

	@Override
	public EdiStateWriter getWriter(EdiStates.SegmentState state){
		return getStateWriters().get(state);
	}

    @Override
    protected void preStartState(Schema.Field field, EdiStates.SegmentState nextState) throws Exception {
        super.preStartState(field, nextState);

        if(EdiStates.SegmentState.SEGMENT.equals(nextState)){
            setupSegmentWriter();
            // The counter resets only once a stack exists and holds no open HL loop, so a segment
            // outside all HL loops makes the next HL loop start again at 1.
            if (_hlStack != null && _hlStack.isEmpty()) {
                _nextHlSequenceNo = 1;
            }
        } else if(EdiStates.SegmentState.LOOP.equals(nextState) && isLoopHl(field)) {
            handleStartHlSegment();
        }
    }

	private static boolean isLoopHl(Schema.Field field) {
		String name = field.name();

		// isLoop is inherited. A field qualifies only when it passes isLoop and its name ends with
		// "HL".
		if (isLoop(name) && name.endsWith(HL_SEGMENT)) {
			return true;
		}
		return false;
	}

	/**
	 * For example, the first HL loop pushes (1,0), a loop nested in it pushes (2,1), and after
	 * that one closes a sibling pushes (3,1).
	 */
	private void handleStartHlSegment() {
		if (_hlStack == null) {
			_hlStack = new Stack<>();
		}

		if (_hlStack.isEmpty()) {
			_hlStack.push(new HlSegment(_nextHlSequenceNo, 0));
		} else {
			HlSegment prevSegment = _hlStack.peek();
			_hlStack.push(new HlSegment(_nextHlSequenceNo, prevSegment._sequenceNumber));
		}

		_nextHlSequenceNo++;
	}

    @Override
    protected void postEndState(Schema.Field field, EdiStates.SegmentState state) throws Exception {
        super.postEndState(field, state);
        // The pop runs after the base class finishes the loop, so segments inside it still see
        // their own HlSegment.
        if(EdiStates.SegmentState.LOOP.equals(state) && isLoopHl(field)) {
            _currentParentHlSequenceNo = _hlStack.peek()._sequenceNumber;
            _hlStack.pop();
        }
    }

	private void setupSegmentWriter() {
	    EdiSegmentStateWriter segmentWriter = (EdiSegmentStateWriter) getWriter(EdiStates.SegmentState.SEGMENT);
		EdiElementStateWriter elementStateWriter = segmentWriter.getElementStateDelegate();

		// Runs before every segment, replacing the delegate on the shared element writer so that
		// no segment inherits the previous segment's formatting.
		elementStateWriter.setCompositeDelegate(setupSegmentCompositeWriter());
	}

	private EdiCompositeDelegate setupSegmentCompositeWriter() {
		if (X12Segments.INTERCHANGE_START.equals(_currentSegment)) {
			// A new ISA delegate for each ISA segment means the date state it inherits starts
			// empty.
			_isaCompositeDelegate = new X12IsaCompositeStateWriter(getEdiConfiguration(), getMutableDelimiters(), _resultHandler);
			return _isaCompositeDelegate;
		}
		if (X12Segments.HL.equals(_currentSegment)) {
			if (_hlStack != null && !_hlStack.isEmpty()) {
				// A new HL delegate is bound to the top of the stack so HL01 and HL02 reflect the
				// innermost open loop. An HL segment outside any HL loop falls through to the
				// default writer.
				_hlCompositeDelegate = new X12HlCompositeStateWriter(getEdiConfiguration(), getMutableDelimiters(), _resultHandler, _hlStack.peek());
				return _hlCompositeDelegate;
			}
		}

		return getDefaultCompositeWriter();
	}
}
