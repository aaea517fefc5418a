/*
 * Holds status-report data for a section that can enclose other sections: registered child
 * sections, reject and child counters, sender and receiver with their qualifiers, a control
 * number, extra identifiers and an overall severity. The reader fills these as segments are parsed
 * and after parsing. exportAsXml then writes the fields, followed by each registered child wrapped
 * in a Sections element. Raising the severity here also raises it in every enclosing section whose
 * level is lower.
 */
package org.talend.transform.io.edi.x12;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamWriter;

import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusMajorSection;
import org.talend.transform.runtime.common.StatusSection;
import org.xml.sax.Locator;

public class X12MajorSectionImpl extends X12SectionImpl implements StatusMajorSection {

	/**
	 * Created on the first addSection call; until then getSections returns null.
	 */
	private List<StatusSection> _sections;

	private int _childSectionCount;

	private int _rejectStructureValidationCount;

	private int _rejectOtherValidationCount;

	private int _rejectValidationGroupFilterCount;

	private List<String> _additionalIdentifiers;

	private String _senderQualifier;

	private String _sender;

	private String _receiverQualifier;

	private String _receiver;

	private String _controlNumber;

    private SeverityLevel _overallSeverityLevel = SeverityLevel.OK;

	/**
	 * A null enclosingSection marks the outermost section; severity propagation stops there.
	 */
	public X12MajorSectionImpl(String identifier, X12MajorSectionImpl enclosingSection, Locator locator) {
		super(identifier, enclosingSection, locator);
	}

	public void addSection(X12SectionImpl section) {
		if (_sections == null) {
			_sections = new ArrayList<StatusSection>();
		}
		_sections.add(section);
	}

	@Override
    public List<StatusSection> getSections() {
        return _sections;
    }

	@Override
	public int exportAsXml(XMLStreamWriter xmlWriter, int xmlId) {
		// The base export returns the last id it used, and numbering continues from it.
		xmlId = super.exportAsXml(xmlWriter, xmlId);

		if (_additionalIdentifiers != null && !_additionalIdentifiers.isEmpty()) {
			_additionalIdentifiers.forEach(s -> write(xmlWriter, "AdditionalIdentifiers", s));
		}
		write(xmlWriter, "SenderQualifier", _senderQualifier);
		write(xmlWriter, "Sender", _sender);
		write(xmlWriter, "ReceiverQualifier", _receiverQualifier);
		write(xmlWriter, "Receiver", _receiver);
		write(xmlWriter, "ControlNumber", _controlNumber);
		write(xmlWriter, "ChildSectionCount", _childSectionCount);
		write(xmlWriter, "RejectOtherValidationCount", _rejectOtherValidationCount);
		write(xmlWriter, "RejectStructureValidationCount", _rejectStructureValidationCount);
		write(xmlWriter, "RejectValidationGroupFilterCount", _rejectValidationGroupFilterCount);
		write(xmlWriter, "OverallSeverity", _overallSeverityLevel.name());
		// No child section is registered when none of them has status items
		if (_sections != null) {
			for (StatusSection section : _sections) {
			    // Each child's wrapper takes the next id, and the child returns the last id it
			    // used, so ids keep rising through the tree. Example: if the base returns 3, the
			    // first wrapper gets 4 and that child numbers on from 4.
			    xmlId++;
			    writeStart(xmlWriter, "Sections", xmlId);
				xmlId = section.exportAsXml(xmlWriter, xmlId);
				writeEnd(xmlWriter);
			}
		}
		return xmlId;
	}

	/**
	 * The reader reads this count back as the position of a child section.
	 */
	public void incrementChildSectionCount() {
		_childSectionCount++;
	}

	public void incrementRejectStructureValidationCount() {
		_rejectStructureValidationCount++;
	}

	public void incrementRejectOtherValidationCount() {
		_rejectOtherValidationCount++;
	}

	public void incrementRejectValidationGroupFilterCount() {
		_rejectValidationGroupFilterCount++;
	}

	/**
	 * The list is created on first use; values are appended in call order and duplicates are kept.
	 */
	public void addAdditionalIdentifier(String value) {
		if (_additionalIdentifiers == null) {
			_additionalIdentifiers = new ArrayList<String>();
		}
		_additionalIdentifiers.add(value);
	}

	@Override
    public List<String> getAdditionalIdentifiers() {
		return _additionalIdentifiers;
	}

	/**
	 * Stores the given list reference as is, replacing any list built by addAdditionalIdentifier.
	 */
	public void setAdditionalIdentifiers(List<String> additionalIdentifiers) {
		_additionalIdentifiers = additionalIdentifiers;
	}

	@Override
    public String getSenderQualifier() {
		return _senderQualifier;
	}

	public void setSenderQualifier(String senderQualifier) {
		_senderQualifier = senderQualifier;
	}

	@Override
    public String getSender() {
		return _sender;
	}

	public void setSender(String sender) {
		_sender = sender;
	}

	@Override
    public String getReceiverQualifier() {
		return _receiverQualifier;
	}

	public void setReceiverQualifier(String receiverQualifier) {
		_receiverQualifier = receiverQualifier;
	}

	@Override
    public String getReceiver() {
		return _receiver;
	}

	public void setReceiver(String receiver) {
		_receiver = receiver;
	}

	@Override
    public String getControlNumber() {
		return _controlNumber;
	}

	public void setControlNumber(String controlNumber) {
		_controlNumber = controlNumber;
	}

	@Override
    public int getChildSectionCount() {
		return _childSectionCount;
	}

	@Override
    public int getRejectStructureValidationCount() {
		return _rejectStructureValidationCount;
	}

	@Override
    public int getRejectOtherValidationCount() {
		return _rejectOtherValidationCount;
	}

	@Override
    public int getRejectValidationGroupFilterCount() {
		return _rejectValidationGroupFilterCount;
	}

    @Override
    public SeverityLevel getOverallSeverityLevel() {
        return _overallSeverityLevel;
    }

    /**
     * The own level is always replaced, even by a lower one. Enclosing sections are only ever
     * raised, never lowered. Example: setting an inner section to a level above OK while its
     * parent is at OK raises the parent, and the recursive call then checks the parent's parent.
     */
    public void setOverallSeverityLevel(SeverityLevel overallSeverityLevel) {
        _overallSeverityLevel = overallSeverityLevel;
        if (getEnclosingSection() != null && overallSeverityLevel.isGreaterThan(getEnclosingSection().getOverallSeverityLevel())) {
            getEnclosingSection().setOverallSeverityLevel(overallSeverityLevel);
        }
    }
}
