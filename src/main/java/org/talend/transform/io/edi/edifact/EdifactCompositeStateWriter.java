/*
 * Produces the text of each composite component for an EDIFACT writer. getComponentValue checks
 * the component's model element. When a date-time, date or time element has a value, that value is
 * converted from ISO text into EDIFACT digits. Every other value is escaped one character at a
 * time against the current delimiters. The date-time case reads its format qualifier from a
 * sibling component, so the whole composite list must be passed, not a single component.
 */
package org.talend.transform.io.edi.edifact;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import org.talend.transform.io.edi.EdiDateConverter;
import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.model.EdiDateElement;
import org.talend.transform.io.edi.model.EdiDateTimeElement;
import org.talend.transform.io.edi.model.EdiTimeElement;
import org.talend.transform.io.edi.states.EdiCompositeDelegate;

public class EdifactCompositeStateWriter extends EdiCompositeDelegate {

	private static final String DEFAULT_DATETIME_QUALIFIER = "102";
	
	public EdifactCompositeStateWriter(EdifactConfiguration config, EdifactMutableDelimiters delimiters,
			EdiResultHandler resultHandler) {
		super(config, delimiters, resultHandler);
	}

	@Override
	protected boolean areCompositesValueCreated() {
		return false;
	}
	
	@Override
	public EdifactMutableDelimiters getMutableDelimiters() {
		return (EdifactMutableDelimiters)super.getMutableDelimiters();
	}
	
	@Override
	protected String getComponentValue(List<EdiComponent> composites, int index) {
		EdiComponent component = composites.get(index);
	
		// A converted date or time string is returned as it is and never goes through escaping;
		// only values that reach the last line are escaped.
		if (component._element != null && component._value != null) {
			if (component._element instanceof EdiDateTimeElement) {
				return handleDateTimeElement(composites, component);
			} else if (component._element instanceof EdiDateElement) {
				return handleDateElement(component);
			} else if (component._element instanceof EdiTimeElement) {
				return handleTimeElement(component);
			}
		}
		return getEscapedValue(component._value);
	}

	/**
	 * The qualifier comes from the sibling with the next sequence number and defaults to 102 when
	 * none is found. A date qualifier writes only the date part of the ISO date-time, so the time of
	 * day is dropped; date-time and time qualifiers keep the time, in the form the reader reads back.
	 */
	private static String handleDateTimeElement(List<EdiComponent> composites, EdiComponent component) {
		String format = getDateFormat(composites, component);
			
		if(format == null) {
			format = DEFAULT_DATETIME_QUALIFIER;
		}
			
		// The qualifier goes through Integer.parseInt, so a non-numeric sibling value throws
		// NumberFormatException, and a code the converter does not support throws
		// IllegalArgumentException.
		return EdifactDateConverter.fromLocalDateTimeString(component._value, Integer.parseInt(format));
	}

	private static String handleDateElement(EdiComponent component) {		
		LocalDate localDate = LocalDate.parse(component._value);
		// Only the length of the talend.data.format property is used, not its characters, so any
		// two texts of the same length pick the same DateFormat.
		String format = component._schema.getProp("talend.data.format");
		EdiDateElement.DateFormat dateFormat = (format == null) ? 
				EdiDateElement.DateFormat.getDefault() : EdiDateElement.DateFormat.from(format.length());
				
		return EdiDateConverter.fromISODate(localDate, dateFormat);
	}

	private static String handleTimeElement(EdiComponent component) {		
		LocalTime localTime = null;
		EdiTimeElement.TimeFormat dateFormat = null;

		localTime = LocalTime.parse(component._value);
		/**
		 * Whole seconds are written as HHMMSS, whole minutes as HHMM;
		 * otherwise the schema's format length decides.
		 **/
		if (localTime.getSecond() > 0 && localTime.getNano() == 0) {
			dateFormat = EdiTimeElement.TimeFormat.HHMMSS;
		} else if (localTime.getSecond() == 0 && localTime.getNano() == 0) {
			dateFormat = EdiTimeElement.TimeFormat.HHMM;
		} else {
			// Reached only when the time has a fraction of a second, e.g. 10:30:00.250; then only
			// the length of talend.data.format counts.
			String format = component._schema.getProp("talend.data.format");
			dateFormat = (format == null) ? EdiTimeElement.TimeFormat.getDefault() : EdiTimeElement.TimeFormat.from(format.length());
		}
		return EdiDateConverter.fromISOTime(localTime, dateFormat);
	}

	private static String getDateFormat(List<EdiComponent> composites, EdiComponent component) {
		// Returns the value of the first component whose element sequence id is one above this
		// component's sequence number, e.g. component 1 takes its qualifier from the element with
		// id 2. A match whose value is null also gives null, and the caller then uses the default.
		for (EdiComponent sibling : composites) {
			if (sibling._element.getSequenceId() == (component._sequenceNo + 1)) {
				return sibling._value;
			}
		}
		return null;
	}
	
	protected String getEscapedValue(String value) {
		// A null value stays null rather than becoming empty text.
		if(value == null)return null;
		
		StringBuffer strBuffer = new StringBuffer();
		
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			strBuffer.append(escapeIfSpecialCharacter(c));
		}
		return strBuffer.toString();
	}
	
	private String escapeIfSpecialCharacter(char c) {
		EdifactMutableDelimiters delimiters = getMutableDelimiters();
		// Without delimiters, every character is written unchanged.
		if(delimiters == null)return String.valueOf(c);
		
		// Each character equal to one of the five delimiters gets the release character in front,
		// so the release character itself comes out doubled. For example, with release '?' and
		// component separator ':', A:B?C becomes A?:B??C.
		if( delimiters.getSegmentTerminator() == c ||
			delimiters.getElementSeparator() == c || 
			delimiters.getComponentSeparator() == c || 
			delimiters.getReleaseChar() == c || 
			delimiters.getRepetitionSeparator() == c  ) {
			return String.valueOf(delimiters.getReleaseChar()) + String.valueOf(c);
		}
		return String.valueOf(c);
	}
	
}
