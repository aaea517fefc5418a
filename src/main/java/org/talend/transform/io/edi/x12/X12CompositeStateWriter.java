/*
 * Formats the components of an X12 composite for output, turning ISO date, time and date-time text
 * into X12 text. A 1250 component seen earlier in the same component list sets the format
 * qualifier. A later date-time component then becomes either a single value or a range, and a
 * range takes its end from the component that follows. The fields carry this state from one
 * getComponentValue call to the next on the same instance. areCompositesValueCreated reads the
 * same fields afterwards to report whether a date-time value was built.
 */
package org.talend.transform.io.edi.x12;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZonedDateTime;
import java.util.List;

import org.talend.transform.io.edi.EdiConfiguration;
import org.talend.transform.io.edi.EdiDateConverter;
import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.MutableEdiDelimiters;
import org.talend.transform.io.edi.model.EdiDateElement;
import org.talend.transform.io.edi.model.EdiDateTimeElement;
import org.talend.transform.io.edi.model.EdiSchemaToModel;
import org.talend.transform.io.edi.model.EdiTimeElement;
import org.talend.transform.io.edi.states.EdiCompositeDelegate;

public class X12CompositeStateWriter extends EdiCompositeDelegate {
	private C1250Format _format;
	private LocalDateTime _date;
	private LocalDateTime _endDate;
	private String _parentRef;

	public static final String REF_1250 = "1250";
	public static final String REF_1251 = "1251";

	public X12CompositeStateWriter(EdiConfiguration config, MutableEdiDelimiters<?> delimiters, EdiResultHandler resultHandler) {
		super(config, delimiters, resultHandler);
	}

	@Override
	protected String getComponentValue(List<EdiComponent> composites, int index) {
		EdiComponent component = composites.get(index);

		if (component._element != null && component._value != null){
			if(REF_1250.equals(component._element.getRef())){
				// The raw value is looked up by constant name, so the 1250 component must come
				// before the date-time component in the list for its qualifier to apply.
				_format= C1250Format.valueOf(component._value);
			} else if (component._element instanceof EdiDateTimeElement){
				// Date-time handling gets the whole list and the index because a range format
				// reads the next component as its end.
				return handleDateTimeElement(composites, index);
			} else if (component._element instanceof EdiDateElement){
				return handleDateElement(component);
			} else if (component._element instanceof EdiTimeElement){
				return handleTimeElement(component);
			} else {
				// everytime a new composite is encountered the variables are re-initialized
				// and then populated if composite has a datetime/date/time element, otherwise null
				_date = null;
				_endDate = null;
				_format = null;
				_parentRef = null;
			}
		}
		return component._value;
	}

	private String handleDateTimeElement(List<EdiComponent> composites, int index) {
		EdiComponent component = composites.get(index);

		_date = parse(component._value);

		// Without a qualifier the value falls back to the default date format, and the time part
		// is dropped.
		if (_format == null) { // 1250 doesn't exist
			return getDefaultDateTime(composites, index);
		}

		if(C1250Format.isRange(_format)) {
			// _endDate stays null when the next component is missing or is not a date-time, and
			// that null is passed on to the range conversion.
			getEndDate(composites,index);

			return X12DateConverter.fromC1251Date(_date, _endDate, _format.name());
		}

		return X12DateConverter.fromLocalDateTimeString(_date, _format);
	}

	private String getDefaultDateTime(List<EdiComponent> composites, int index) {
		EdiComponent component = composites.get(index);

		// The parent reference is recomputed on every call, so a stale 1251 parent from an earlier
		// composite cannot turn this value into a range.
		_parentRef = null;

		if(component._parent != null && component._parent._schema != null){
			_parentRef = EdiSchemaToModel.getEDIElemRef(component._parent._schema);
		}

		String startDate = EdiDateConverter.fromISODate(_date.toLocalDate(), EdiDateElement.DateFormat.getDefault());
		String endDate = null;

		// A range is written only under a 1251 parent. For example, start text S and end text E
		// give "S-E", while a missing end gives just "S".
		if(_parentRef != null && REF_1251.equals(_parentRef)){
			getEndDate(composites, index);

			endDate = _endDate == null ? null : EdiDateConverter.fromISODate(_endDate.toLocalDate(), EdiDateElement.DateFormat.getDefault());
		}

		String pattern =  endDate == null? "%s" :"%s-%s";
		Object [] params = endDate == null? new String[]{startDate} : new String[]{startDate, endDate};

		return String.format(pattern, params);
	}

	/**
	 * Looks only at the component directly after index, and clears _endDate first so that an
	 * earlier range's end is never reused.
	 */
	private void getEndDate(List<EdiComponent> composites, int index) {
		_endDate = null;
		if(composites.size() > index+1) {
			EdiComponent endDateComponent = composites.get(index+1);

			if(endDateComponent._element instanceof EdiDateTimeElement) {
				_endDate = parse(endDateComponent._value);
			}

		}
	}

	/**
	 * Tries a local date-time, then a zoned one whose local clock is kept as is with no zone
	 * conversion, then a bare date at 00:00. If the last parse fails, its DateTimeParseException
	 * reaches the caller.
	 */
	private static LocalDateTime parse(String value) {
		if (value == null) {
			return null;
		}

		try {
			return LocalDateTime.parse(value);
		} catch (Exception e) {
			// not a local date-time, try a zoned one next
		}

		try {
			return ZonedDateTime.parse(value).toLocalDateTime();
		} catch (Exception e) {
			LocalDate localDate = LocalDate.parse(value);
			return LocalDateTime.of(localDate, LocalTime.of(0,0));
		}
	}

	private static String handleDateElement(EdiComponent component) {
		try {
			final LocalDate localDate = LocalDate.parse(component._value);

			final String format = component._schema.getProp("talend.data.format");
			// The length of the format property, not its text, picks the DateFormat. Any parse or
			// lookup failure returns the input unchanged.
			EdiDateElement.DateFormat dateFormat = format == null ? EdiDateElement.DateFormat.getDefault(): EdiDateElement.DateFormat.from(format.length());

			return EdiDateConverter.fromISODate(localDate, dateFormat);
		} catch (Exception e) {
			return component._value;
		}
	}

	private static String handleTimeElement(EdiComponent component) {
		LocalTime actualTime = null;

		try {
			// An offset time such as one ending in Z is accepted next, and its offset is dropped.
			// Text that neither parser accepts is written as given.
			actualTime = LocalTime.parse(component._value);
		} catch (Exception e) {
			try {
				actualTime = OffsetTime.parse(component._value).toLocalTime();
			} catch(Exception e1){
				return component._value;
			}
		}

		EdiTimeElement.TimeFormat dateFormat = null;

		// Whole seconds give HHMMSS, and an exact minute gives HHMM. Fractional seconds (for
		// example 10:15:30.5, or 10:15:00.5 with zero seconds) fall to the schema property or the
		// default.
		if(actualTime.getSecond() > 0 && actualTime.getNano() == 0){
			dateFormat = EdiTimeElement.TimeFormat.HHMMSS;
		}else if(actualTime.getSecond() == 0 && actualTime.getNano() == 0){
			dateFormat = EdiTimeElement.TimeFormat.HHMM;
		}else{
			final String format = component._schema.getProp("talend.data.format");
			dateFormat = format == null ? EdiTimeElement.TimeFormat.getDefault(): EdiTimeElement.TimeFormat.from(format.length());
		}

		return EdiDateConverter.fromISOTime(actualTime, dateFormat);
	}

	@Override
	protected boolean areCompositesValueCreated() {
		// _parentRef is set only by the no-qualifier date-time path, so this is true only after a
		// date-time was parsed under either a 1250 qualifier or a known parent element.
		if( (_format != null && _date != null) || (_parentRef != null && _date != null)){
			return true;
		}

		return false;
	}
}
