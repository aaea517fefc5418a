/*
 * Holds X12 writer settings: the base EDI configuration with X12 default delimiters (segment ~,
 * element *, component :, repetition +) plus a section-tracking flag, and setters return self()
 * for chaining.
 */
package org.talend.transform.io.edi.x12;

import org.talend.transform.io.edi.EdiConfigurationBase;
import org.talend.transform.io.edi.x12.parser.X12Delimiters;

public class X12Configuration extends EdiConfigurationBase<X12Configuration> implements X12Delimiters {

	private boolean _trackSections;

	public X12Configuration() {
		/*
		 * Default values
		 */
		setSegmentTerminator('~');
		setElementSeparator('*');
		setComponentSeparator(':');
		setRepetitionSeparator('+');
	}

	@Override
	public X12Configuration self() {
		return this;
	}

	public boolean isTrackSections() {
		return _trackSections;
	}

	public X12Configuration setTrackSections(boolean trackSections) {
		_trackSections = trackSections;
		return self();
	}

}
