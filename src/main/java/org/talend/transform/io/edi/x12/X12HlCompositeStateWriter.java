/*
 * Fills in HL segment elements on output. An empty HL01 takes the current HL sequence number and
 * an empty HL02 takes the parent number, both from the HlSegment given at construction, and every
 * other value passes through. getValuesForEmptySequence applies the same rule to the positions
 * skipped between written components, so an omitted HL01 or HL02 is still produced.
 */
package org.talend.transform.io.edi.x12;

import java.util.List;

import org.talend.transform.io.edi.EdiConfiguration;
import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.MutableEdiDelimiters;
import org.talend.transform.io.edi.states.EdiCompositeDelegate;

public class X12HlCompositeStateWriter extends EdiCompositeDelegate {
	private X12StateWriters.HlSegment _hlSegment;
    int _previousSequenceNo = 0;

	private final static int HL01_SEQNO = 1;
	private final static int HL02_SEQNO = 2;

	public X12HlCompositeStateWriter(EdiConfiguration config, MutableEdiDelimiters<?> delimiters, EdiResultHandler resultHandler, X12StateWriters.HlSegment hlSegment) {
		super(config, delimiters, resultHandler);
		_hlSegment = hlSegment;
	}

	@Override
	protected String getComponentValue(List<EdiComponent> composites, int index) {
        EdiComponent ediComponent = composites.get(index);
		String actualValue = ediComponent._value;
		int sequenceNo = ediComponent._sequenceNo;

		return getComponentValue(sequenceNo, actualValue);
	}

	private String getComponentValue(int sequenceNo, String actualValue) {
		// A value supplied by the data always wins over the computed HL numbers.
		if (actualValue != null && !actualValue.isEmpty()) {
			return actualValue;
		}

		//Check if we need to set the HL Segment values for HL01 and HL02
		switch (sequenceNo) {
			case HL01_SEQNO:
				return String.valueOf(_hlSegment._sequenceNumber);

			case HL02_SEQNO:
				// A parent number of 0 marks a top-level HL, so HL02 is left empty.
				if (_hlSegment._parentSequenceNumber > 0) {
					return String.valueOf(_hlSegment._parentSequenceNumber);
				}
				break;

			default:
				break;
		}
		return actualValue;
	}

	@Override
	protected boolean areCompositesValueCreated() {
		return false;
	}

    /**
     * For example, with delimiter '*', previous 0, current 3, sequence 5 and parent 2, this
     * returns "*5*2*". When current is not above previous, it returns an empty string.
     */
    @Override
    protected String getValuesForEmptySequence(final char delimiter, final int previousSequenceId,
            final int currentSequenceId){
        StringBuffer values = new StringBuffer();

        if(currentSequenceId > previousSequenceId){
        	values.append(delimiter);
        }
        
        for(int emptySeqNo = previousSequenceId + 1; emptySeqNo < currentSequenceId; emptySeqNo++){
        	String computedValue = getComponentValue(emptySeqNo, null);
        	
        	if (computedValue !=null){
        		values.append(computedValue);
        	}
        	values.append(delimiter);
        }
        return values.toString();
    }
 }
