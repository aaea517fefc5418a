/*
 * Tells the generic EDI writer how EDIFACT output is laid out. Schema fields are matched by name
 * to segment kinds. The UNB/UNZ, UNG/UNE and UNH/UNT pairs are bound to three envelope states,
 * each with a control-number generator and configuration switches for leaving out its start or end
 * segment. The writer for each segment state is built on first request and reused after that,
 * while the UNA segment is sent to its own writer whatever the state. Sequence numbers from the
 * schema are divided by ten.
 */
package org.talend.transform.io.edi.edifact;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.avro.Schema;
import org.talend.transform.io.edi.EdiConfiguration;
import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.states.EdiElementStateWriter;
import org.talend.transform.io.edi.states.EdiSegmentStateWriter;
import org.talend.transform.io.edi.states.EdiStateWriter;
import org.talend.transform.io.edi.states.EdiStateWriters;
import org.talend.transform.io.edi.states.EdiStates;

public class EdifactStateWriters extends EdiStateWriters {

	static final String UNA_SEGMENT = "UNA";
	static final String UNB_SEGMENT = "UNB";
	static final String UNZ_SEGMENT = "UNZ";
	static final String UNG_SEGMENT = "UNG";
	static final String UNE_SEGMENT = "UNE";
	static final String UNH_SEGMENT = "UNH";
	static final String UNT_SEGMENT = "UNT";

	/**
	 * Start segments pass -1 as their last number and end segments pass 1, and both numbers go
	 * unchanged into EnvelopeSegmentInfo; UNA and the generic kind carry only a name.
	 */
	public enum EdifactSegment implements EdiStates.EdiSegment {
		UNA(UNA_SEGMENT), INTERCHANGE_START(UNB_SEGMENT, 5, -1), INTERCHANGE_END(UNZ_SEGMENT, 2, 1),
		FUNCTIONALGROUP_START(UNG_SEGMENT, 5, -1), FUNCTIONALGROUP_END(UNE_SEGMENT, 2, 1),
		MESSAGE_START(UNH_SEGMENT, 1, -1), MESSAGE_END(UNT_SEGMENT, 2, 1),
		GENERIC_SEGMENT("");
		EdiStates.SegmentInfo _segmentInfo;

		private EdifactSegment(String name) {
			_segmentInfo = new EdiStates.SegmentInfo(name);
		}

		private EdifactSegment(String name, int ctrlElementSeqNo, int countElementSeqNo) {
			_segmentInfo = new EdiStates.EnvelopeSegmentInfo(name, ctrlElementSeqNo, countElementSeqNo);
		}

		/**
		 * A name matching none of the seven segment names gives GENERIC_SEGMENT, as does an empty
		 * name, which equals that constant's own name.
		 */
		static EdifactSegment get(String name) {
			for (EdifactSegment value : values()) {
				if (value._segmentInfo._name.equals(name))
					return value;
			}
			return GENERIC_SEGMENT;
		}

		@Override
		public EdiStates.SegmentInfo getSegmentInfo() {
			return _segmentInfo;
		}

	}

	static class EdifactInterchangeControlFn extends EdiStates.ControlNumberGenerateFn {

		public EdifactInterchangeControlFn() {
			super(true);
		}

		@Override
		public String generate(String controlNumberParam, int countParam) {
			// Both parameters are ignored; the number comes from getFileSequenceNumber, called
			// with 99999999999999, and is written in decimal.
			final long controlNumber = EdiStateWriters.getFileSequenceNumber(99999999999999L);
			return Long.toString(controlNumber);
		}
	}

	// the message reference number is the message count
	static class MessageReferenceGenerateFn extends EdiStates.ControlNumberGenerateFn {

		public MessageReferenceGenerateFn() {
			super(true);
		}

		@Override
		public String generate(String controlNumberParam, int countParam) {
			// Only the count is used; the control number parameter is ignored.
			return Long.toString(countParam);
		}
	}

	public enum EdifactEnvelopeStates {
		/**
		 * Ordinals run from 1 to 3, from interchange to message, and only the message envelope
		 * passes true for countControlSegments. Each predicate casts to EdifactConfiguration, so
		 * another configuration type throws ClassCastException when the predicate is evaluated.
		 */
		INTERCHANGE_ENV(EdifactSegment.INTERCHANGE_START, EdifactSegment.INTERCHANGE_END, 1,
				false, new EdifactInterchangeControlFn(), 
				(EdiConfiguration c) -> { return ((EdifactConfiguration)c).isExcludeUnbSegment(); },
				(EdiConfiguration c) -> { return ((EdifactConfiguration)c).isExcludeUnzSegment(); }),

		FUNCTIONALGROUP_ENV(EdifactSegment.FUNCTIONALGROUP_START, EdifactSegment.FUNCTIONALGROUP_END, 2,
				false, new EdiStateWriters.GroupGenerateControlFn(), 
				(EdiConfiguration c) -> { return ((EdifactConfiguration)c).isExcludeUngSegment(); },
				(EdiConfiguration c) -> { return ((EdifactConfiguration)c).isExcludeUneSegment(); }),

		MESSAGE_ENV(EdifactSegment.MESSAGE_START, EdifactSegment.MESSAGE_END, 3, true,
				new MessageReferenceGenerateFn(), 
				(EdiConfiguration c) -> { return ((EdifactConfiguration)c).isExcludeUnhSegment(); },
				(EdiConfiguration c) -> { return ((EdifactConfiguration)c).isExcludeUntSegment(); });

		EdiStates.EnvelopeState _envelopeState;

		private EdifactEnvelopeStates(EdiStates.EdiSegment startSegment, EdiStates.EdiSegment endSegment, int ordinal,
				boolean countControlSegments, EdiStates.ControlNumberGenerateFn generateFn, Predicate<EdiConfiguration> excludeStartSegmentPredicate,
				Predicate<EdiConfiguration> excludeEndSegmentPredicate) {
			_envelopeState = new EdiStates.EnvelopeState(startSegment, endSegment, ordinal, countControlSegments);
			_envelopeState._controlGenerateFn = generateFn;
			_envelopeState._excludeStartSegmentPredicate = excludeStartSegmentPredicate;
			_envelopeState._excludeEndSegmentPredicate = excludeEndSegmentPredicate;
		}

		static EdiStates.EnvelopeState get(EdiStates.EdiSegment segment) {
			for (EdifactEnvelopeStates value : values()) {
				// Matching either the start or the end segment returns the same envelope state;
				// UNA, GENERIC_SEGMENT and any segment from outside this enum give null.
				if (value._envelopeState.isEnvelopeStart(segment) || value._envelopeState.isEnvelopeEnd(segment))
					return value._envelopeState;
			}
			return null;
		}
	}

	private Map<EdiStates.SegmentState, EdiStateWriter> _stateWriters;
	private EdifactUnaSegmentStateWriter _unaSegmentWriter;

	public EdifactStateWriters(EdifactConfiguration config, EdifactMutableDelimiters delimiters) {
		super(config, delimiters);
	}

	@Override
	public void initialize(EdiResultHandler resultHandler) {
		super.initialize(resultHandler);
	}

	@Override
	protected EdiStates.EdiSegment identifySegment(Schema.Field field) {
		return EdifactSegment.get(field.name());
	}

	@Override
	protected EdiStates.EnvelopeState identifyEnvelopeState(EdiStates.EdiSegment segment) {
		return EdifactEnvelopeStates.get(segment);
	}

	@Override
	protected boolean isEnvelopeSegment(EdiStates.EdiSegment segment) {

		// Every segment other than GENERIC_SEGMENT and UNA counts as an envelope segment, which
		// among this enum's values means the six UN* start and end segments.
		if (!EdifactSegment.GENERIC_SEGMENT.equals(segment) && !EdifactSegment.UNA.equals(segment))
			return true;
		return false;
	}

	private EdifactUnaSegmentStateWriter getUnaSegmentWriter() {
		if (_unaSegmentWriter == null) {
			_unaSegmentWriter = new EdifactUnaSegmentStateWriter(getEdiConfiguration(), getMutableDelimiters(),
					_resultHandler);
		}
		return _unaSegmentWriter;
	}

	private Map<EdiStates.SegmentState, EdiStateWriter> getStateWriters() {
		// The writers are built once, on the first call, and capture _resultHandler as it is at
		// that moment, so a call before initialize would build them with whatever it holds then.
		if (_stateWriters == null) {
			_stateWriters = new LinkedHashMap<EdiStates.SegmentState, EdiStateWriter>();

			// START is served by the same UNA writer instance that getWriter returns while the
			// current segment is UNA.
			_stateWriters.put(EdiStates.SegmentState.START, getUnaSegmentWriter());

			// One element writer serves both ELEMENT and COMPONENT and is also passed to the
			// segment writer, so all three share one EdifactCompositeStateWriter and the same
			// delimiters.
			EdiElementStateWriter elementWriter = new EdiElementStateWriter(getEdiConfiguration(),
					getMutableDelimiters(), _resultHandler,
					new EdifactCompositeStateWriter(getEdiConfiguration(), getMutableDelimiters(), _resultHandler));
			_stateWriters.put(EdiStates.SegmentState.ELEMENT, elementWriter);
			_stateWriters.put(EdiStates.SegmentState.COMPONENT, elementWriter);

			_stateWriters.put(EdiStates.SegmentState.SEGMENT, new EdiSegmentStateWriter(getEdiConfiguration(),
					getMutableDelimiters(), _resultHandler, elementWriter));
		}
		return _stateWriters;
	}

	@Override
	protected int getSequenceNo(Schema.Field field) {
		int seqNo = super.getSequenceNo(field);
		// A missing sequence number falls back to the field's position plus one, e.g. position 0
		// gives 1. Otherwise integer division by ten turns both 20 and 25 into 2. A null field
		// with -1 gives -1 / 10, which is 0.
		if (seqNo == -1 && field != null)
			return field.pos() + 1;
		return seqNo / 10;
	}

	@Override
	public EdiStateWriter getWriter(EdiStates.SegmentState state) {
		// While the current segment is UNA, every state uses the UNA writer; otherwise a state
		// missing from the map gives null.
		if (EdifactSegment.UNA.equals(_currentSegment))
			return getUnaSegmentWriter();

		return getStateWriters().get(state);
	}

	@Override
	public EdifactMutableDelimiters getMutableDelimiters() {
		return (EdifactMutableDelimiters) super.getMutableDelimiters();
	}

	@Override
	public EdifactConfiguration getEdiConfiguration() {
		return (EdifactConfiguration) super.getEdiConfiguration();
	}

}
