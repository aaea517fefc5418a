/*
 * Writes the components of the ISA interchange header. ISA11 and ISA16, when empty, default to the
 * configured repetition and component separators. Every other component first goes through the
 * inherited date and time handling and is then right-padded with spaces to its fixed width. A
 * component has a fixed width only when its schema's minimum and maximum lengths are equal.
 */
package org.talend.transform.io.edi.x12;

import java.util.Arrays;
import java.util.List;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.edi.EdiConfiguration;
import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.MutableEdiDelimiters;
import org.talend.transform.io.edi.states.EdiCompositeDelegate;
import org.talend.transform.io.edi.states.EdiStates;

public class X12IsaCompositeStateWriter extends X12CompositeStateWriter {

	private int _currentSequenceNo;
    private Schema.Field _currentFieldInfo;

	private final static char PADDING_CHAR = ' ';
	private final static int REPETITION_SEPARATOR_SEQNO = 11;
	private final static int COMPONENT_SEPARATOR_SEQNO = 16;

	public X12IsaCompositeStateWriter(EdiConfiguration config, MutableEdiDelimiters<?> delimiters, EdiResultHandler resultHandler) {
		super(config, delimiters, resultHandler);
	}

    @Override
    public void startState(Schema.Field field, EdiStates.SegmentState state, int sequenceNo) {
        _currentFieldInfo = field;
        super.startState(field, state, sequenceNo);
    }

	@Override
	protected String getComponentValue(List<EdiComponent> composites, int index) {
		EdiComponent ediComponent = composites.get(index);
		String actualValue = ediComponent._value;
		int sequenceNo = ediComponent._sequenceNo;

		switch (sequenceNo) {
	        // An empty ISA11 is filled with the repetition separator in use, so the header
	        // announces the delimiter actually written.
	        case REPETITION_SEPARATOR_SEQNO:
	            if (actualValue == null || actualValue.isEmpty()) {
	                actualValue = String.valueOf(getRepetitionSeparator());
                }
                break;

            case COMPONENT_SEPARATOR_SEQNO:
                if (actualValue == null || actualValue.isEmpty()) {
                    actualValue = String.valueOf(getDelimiter(EdiStates.SegmentState.COMPONENT));
                }
                break;

			default:
				actualValue = super.getComponentValue(composites, index);
				// Padding follows conversion, so converted date or time text counts toward the
				// fixed width.
				actualValue = addPadding(ediComponent, actualValue);
				break;
		}
		
		return actualValue;
	}

	/**
	 * A null value becomes all spaces at the fixed width, and a value already at or over the width
	 * is returned untruncated. For example, "AB" with width 5 gives "AB   ".
	 */
	private static String addPadding(EdiComponent ediComponent, String value) {
	    StringBuffer actualValue;
	    
	    if (value == null) {
	        actualValue = new StringBuffer();
	    } else {
	        actualValue = new StringBuffer(value);
	    }

	    int paddingLength = getRequiredLength(ediComponent);

	    int valueLen = (value == null ? 0 : value.length());
	    if (paddingLength - valueLen > 0) {
	        char[] pad = new char[paddingLength - valueLen];
	        Arrays.fill(pad, PADDING_CHAR);
	        actualValue.append(pad);
	    }
	    return actualValue.toString();
	}

	private static int getRequiredLength(EdiComponent ediComponent) {
	    if (ediComponent._element == null) {
	        return 0;
	    }

	    int maxLength = AvroSchemaUtils.getMaxLength(ediComponent._schema);
        int minLength = AvroSchemaUtils.getMinLength(ediComponent._schema);
        // Equal limits such as 15 and 15 give 15. Differing limits such as 2 and 15 give 0, which
        // means no padding.
        return maxLength == minLength ? maxLength : 0;
	}	
}
