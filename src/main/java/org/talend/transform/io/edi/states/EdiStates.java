package org.talend.transform.io.edi.states;

import java.util.function.Predicate;

import org.talend.transform.io.edi.EdiConfiguration;

/**
 * Types of the EDI writer state machine: the nesting states of the written fields, the segments
 * known to a standard and its envelopes.
 */
public class EdiStates {

    private EdiStates() {
    }

    /**
     * Nesting of the written fields, from the outside in: loops, segments, elements, components.
     * START is the document (and invisible wrappers), END a field that fits nowhere.
     */
    public enum SegmentState {
        START, LOOP, SEGMENT, ELEMENT, COMPONENT, END;

        /**
         * True when this state encloses (or is) the given one; e.g. SEGMENT encloses SEGMENT,
         * ELEMENT and COMPONENT.
         */
        public boolean isOuterState(SegmentState state) {
            return state != null && state != END && this != END && state.ordinal() >= ordinal();
        }

        /**
         * The state of the fields inside one of the given state; COMPONENT is the innermost.
         */
        public static SegmentState getInnerState(SegmentState state) {
            switch (state) {
            case START:
            case LOOP:
                return SEGMENT;
            case SEGMENT:
                return ELEMENT;
            case ELEMENT:
            case COMPONENT:
                return COMPONENT;
            default:
                return END;
            }
        }

        /**
         * The state of the field enclosing one of the given state.
         */
        public static SegmentState getOuterState(SegmentState state) {
            switch (state) {
            case COMPONENT:
                return ELEMENT;
            case ELEMENT:
                return SEGMENT;
            case SEGMENT:
            case LOOP:
                return LOOP;
            case START:
                return START;
            default:
                return END;
            }
        }
    }

    /**
     * A segment known to a standard (usually an enum constant).
     */
    public interface EdiSegment {
        SegmentInfo getSegmentInfo();
    }

    public static class SegmentInfo {
        public final String _name;

        public SegmentInfo(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }
    }

    /**
     * An envelope header or trailer: the sequence numbers of its control number element and of its
     * count element (-1 for none).
     */
    public static class EnvelopeSegmentInfo extends SegmentInfo {
        public final int _envControlElementSeqNo;
        public final int _envCountElementSeqNo;

        public EnvelopeSegmentInfo(String name, int envControlElementSeqNo, int envCountElementSeqNo) {
            super(name);
            _envControlElementSeqNo = envControlElementSeqNo;
            _envCountElementSeqNo = envCountElementSeqNo;
        }
    }

    /**
     * An envelope: its header and trailer segments, its nesting level (1 outermost) and whether its
     * count includes its own header and trailer. Without a control number generator the control
     * number stays empty unless given; the exclusion predicates default to "never exclude".
     */
    public static class EnvelopeState {
        public final EdiSegment _startSegment;
        public final EdiSegment _endSegment;
        public final int _ordinal;
        public final boolean _countControlSegments;
        public ControlNumberGenerateFn _controlGenerateFn;
        public Predicate<EdiConfiguration> _excludeStartSegmentPredicate = c -> false;
        public Predicate<EdiConfiguration> _excludeEndSegmentPredicate = c -> false;

        public EnvelopeState(EdiSegment startSegment, EdiSegment endSegment, int ordinal, boolean countControlSegments) {
            _startSegment = startSegment;
            _endSegment = endSegment;
            _ordinal = ordinal;
            _countControlSegments = countControlSegments;
        }

        public boolean isEnvelopeStart(EdiSegment segment) {
            return _startSegment.equals(segment);
        }

        public boolean isEnvelopeEnd(EdiSegment segment) {
            return _endSegment.equals(segment);
        }

        /**
         * True when this envelope nests inside the given one.
         */
        public boolean isInnerState(EnvelopeState state) {
            return _ordinal > state._ordinal;
        }

        public int getOrdinal() {
            return _ordinal;
        }

        public EnvelopeSegmentInfo getStartSegmentInfo() {
            return (EnvelopeSegmentInfo) _startSegment.getSegmentInfo();
        }

        public EnvelopeSegmentInfo getEndSegmentInfo() {
            return (EnvelopeSegmentInfo) _endSegment.getSegmentInfo();
        }

        @Override
        public String toString() {
            return _startSegment.getSegmentInfo() + "/" + _endSegment.getSegmentInfo(); //$NON-NLS-1$
        }
    }

    /**
     * Makes the control number of an envelope from the control number and count of the enclosing
     * envelope ("0" and 0 for the outermost one).
     */
    public abstract static class ControlNumberGenerateFn {
        private final boolean _caching;

        public ControlNumberGenerateFn(boolean caching) {
            _caching = caching;
        }

        public boolean isCaching() {
            return _caching;
        }

        public abstract String generate(String controlNumberParam, int countParam);
    }
}
