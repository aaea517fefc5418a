/*
 * Records where one X12 section starts, taken from a SAX Locator, and the status items reported
 * against it. It also rolls those items up into its enclosing major section and exports them as
 * XML. Until countSection runs, the severity stays OK. countSection always bumps the parent's
 * child count, then raises this section's severity to the worst item at ERROR or above. It also
 * increments each of the parent's structure, other and code-333 reject counters at most once.
 * exportAsXml writes elements at the writer's current position and threads a running id counter
 * through nested elements.
 */
package org.talend.transform.io.edi.x12;

import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.talend.transform.runtime.common.DescriptionItem;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.talend.transform.runtime.common.StatusSection;
import org.talend.transform.runtime.common.XmlTransformUtils;
import org.xml.sax.Locator;

/**
 * Represents an EDI X12 section and its detected errors
 */
public class X12SectionImpl implements StatusSection {
    /**
     * One factory is shared by every call to createXmlWriter.
     */
    private static final XMLOutputFactory XML_OUTPUT_FACTORY = XMLOutputFactory.newInstance();

    // -----------------------------------------------------------------------

    private final String _identifier;

    private final int _columnNumber;
    private final int _lineNumber;

    private final String _publicId;
    private final String _systemId;

    private final X12MajorSectionImpl _enclosingSection;

    /**
     * Stays 0 until setPosition is called, and exportAsXml omits it while it is 0.
     */
    private int _position; // position on the next level up

    /**
     * Null until the first addItem, so getStatusItems returns null for a section with no items.
     */
    private List<StatusItem> _statusItems;
    /**
     * Only countSection raises this, so it reads OK until the section has been counted.
     */
    private SeverityLevel _severityLevel = SeverityLevel.OK;

    // -----------------------------------------------------------------------

    public X12SectionImpl(final String identifier, final X12MajorSectionImpl enclosingSection, final Locator locator) {
        _identifier = identifier;

        // The locator's current values are copied here, so later movement of the locator does not
        // change this section's location.
        _lineNumber = locator.getLineNumber();
        _columnNumber = locator.getColumnNumber();

        _systemId = locator.getSystemId();
        _publicId = locator.getPublicId();

        _enclosingSection = enclosingSection;
    }

    // -----------------------------------------------------------------------

    @Override
    public String getIdentifier() {
        return _identifier;
    }

    @Override
    public int getColumnNumber() {
        return _columnNumber;
    }

    @Override
    public int getLineNumber() {
        return _lineNumber;
    }

    @Override
    public String getPublicId() {
        return _publicId;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }

    @Override
    public X12MajorSectionImpl getEnclosingSection() {
        return _enclosingSection;
    }

    @Override
    public int getPosition() {
        return _position;
    }

    public void setPosition(final int position) {
        _position = position;
    }

    // -----------------------------------------------------------------------

    public boolean isOnOrBefore(final int line, final int column) {
        if (_lineNumber < line) {
            return true;
        }
        if (_lineNumber > line) {
            return false;
        }
        if (_columnNumber <= column) {
            return true;
        }
        return false;
    }

    public void countSection() {
        // The parent's child count goes up even when the section has no status items.
        _enclosingSection.incrementChildSectionCount();

        if (_statusItems == null) {
            return;
        }

        // Flags rather than counters, so each parent reject count rises by at most one per
        // section, however many items match.
        boolean structVal = false;
        boolean otherVal = false;
        boolean filterVal = false;

        for (int i = 0, len = _statusItems.size(); i < len; i++) {
            final StatusItem si = _statusItems.get(i);

            // Only items whose severity is at least ERROR affect severity and the reject counts;
            // lower severities are ignored here.
            if (si.getSeverity() >= SeverityLevel.ERROR.getNumValue()) {
                // Keeps the highest severity among qualifying items, so item order does not affect
                // the result.
                if (si.getSeverityLevel().isGreaterThan(_severityLevel)) {
                    _severityLevel = si.getSeverityLevel();
                }

                // Each qualifying item counts as either structure or other, never both. Code 333
                // is not in the structure list, so it sets both the other flag and the filter
                // flag.
                if (isStructureValidationCode(si)) {
                    structVal = true;
                }
                else {
                    otherVal = true;
                }

                if (si.getCode() == 333) {
                    filterVal = true;
                }
            }
        }

        // The parent is only told after all items are scanned, which is what keeps each increment
        // to once per section.
        if (structVal) {
            _enclosingSection.incrementRejectStructureValidationCount();
        }
        if (otherVal) {
            _enclosingSection.incrementRejectOtherValidationCount();
        }
        if (filterVal) {
            _enclosingSection.incrementRejectValidationGroupFilterCount();
        }
    }

    // -----------------------------------------------------------------------

    @Override
    public List<StatusItem> getStatusItems() {
        return _statusItems;
    }

    public void addItem(final StatusItem statusItem) {
        // The list is created lazily, which is why the null case appears in getStatusItems,
        // countSection and exportAsXml.
        if (_statusItems == null) {
            _statusItems = new ArrayList<>();
        }

        _statusItems.add(statusItem);
    }

    // -----------------------------------------------------------------------

    @Override
    public SeverityLevel getSeverityLevel() {
        return _severityLevel;
    }

    /**
     * True only for the listed codes; every other code, including 333, counts as other validation
     * in countSection.
     */
    public boolean isStructureValidationCode(final StatusItem si) {
        switch (si.getCode()) {
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 601:
            case 604:
            case 606:
            case 607:
            case 608:
            case 609:
            case 610:
                return true;
        }

        return false;
    }

    // -----------------------------------------------------------------------

    @Override
    public int exportAsXml(final XMLStreamWriter xmlWriter, int xmlId) {
        // write skips null or empty strings, so even Identifier can be absent from the output.
        write(xmlWriter, "Identifier", _identifier);
        // Zero is treated as unset for position, line and column, so a real value of 0 is never
        // written.
        if (_position != 0) {
            write(xmlWriter, "Position", _position);
        }
        if (_lineNumber != 0) {
            write(xmlWriter, "LineNumber", _lineNumber);
        }
        if (_columnNumber != 0) {
            write(xmlWriter, "ColumnNumber", _columnNumber);
        }

        if (_statusItems != null) {
            for (final StatusItem statusItem : _statusItems) {
                // The id is pre-incremented before every StatusItems and DescriptionItems element,
                // giving depth-first numbering. Starting at 10 with one item holding two
                // description items gives ids 11, 12 and 13, and 13 is returned so the caller can
                // continue from it.
                xmlId++;
                writeStart(xmlWriter, "StatusItems", xmlId);

                write(xmlWriter, "SequenceNumber", statusItem.getSequenceNumber());
                write(xmlWriter, "Severity", statusItem.getSeverity());
                write(xmlWriter, "SeverityName", statusItem.getSeverityLevel().name());
                write(xmlWriter, "Code", statusItem.getCode());
                write(xmlWriter, "CodeMessage", statusItem.getCodeName());

                for (final DescriptionItem descriptionItem : statusItem.getDescriptionItems()) {
                    xmlId++;
                    writeStart(xmlWriter, "DescriptionItems", xmlId);

                    if (descriptionItem.getDescription() != null) {
                        write(xmlWriter, "Description", descriptionItem.getDescription().toString());
                    }
                    if (descriptionItem.getContainerLabel() != null) {
                        // The element is named after the last word of the label and holds the path
                        // as text.
                        write(xmlWriter, toXmlTagName(descriptionItem.getContainerLabel()),
                                descriptionItem.getContainerPath());
                    }
                    if (descriptionItem.getElementLabel() != null) {
                        write(xmlWriter, toXmlTagName(descriptionItem.getElementLabel()),
                                descriptionItem.getElementPath());
                    }
                    // Reason and ReasonName are written like any other value, so they are skipped
                    // when null or empty.
                    write(xmlWriter, "Reason", descriptionItem.getReason());
                    write(xmlWriter, "ReasonName", descriptionItem.getReasonName());

                    writeEnd(xmlWriter);
                }

                writeEnd(xmlWriter);
            }
        }

        return xmlId;
    }

    /**
     * For example, "Segment Name" becomes "Name", and a label without a space is returned
     * unchanged.
     */
    private static String toXmlTagName(final String label) {
        // replace with just the part after the last space
        return (label.lastIndexOf(" ") == -1 ? label : label.substring(label.lastIndexOf(" ") + 1));
    }

    /**
     * Checked XMLStreamException is wrapped in RuntimeException so the export methods need no
     * throws clause. The same pattern is used in the helpers below.
     */
    public static void writeStart(final XMLStreamWriter xmlWriter, final String tagName, final int xmlId) {
        try {
            xmlWriter.writeStartElement(tagName);
            xmlWriter.writeAttribute("id", Integer.toString(xmlId));
        }
        catch (final XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    public static void writeEnd(final XMLStreamWriter xmlWriter) {
        try {
            xmlWriter.writeEndElement();
        }
        catch (final XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    public static void write(final XMLStreamWriter xmlWriter, final String tagName, final int value) {
        write(xmlWriter, tagName, Integer.toString(value));
    }

    public static void write(final XMLStreamWriter xmlWriter, final String tagName, final String value) {
        try {
            // A null or empty value writes nothing at all, not even an empty element.
            if (value == null || value.length() == 0) {
                return;
            }

            xmlWriter.writeStartElement(tagName);
            xmlWriter.writeCharacters(value);
            xmlWriter.writeEndElement();
        }
        catch (final XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Any exception from the pretty printer is rethrown unchecked.
     */
    public static void prettyPrintXml(final String xml, final Writer writer) {
        try {
            XmlTransformUtils.prettyPrintXml(new StreamSource(new StringReader(xml)), new StreamResult(writer));
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static XMLStreamWriter createXmlWriter(final Writer writer) {
        try {
            return XML_OUTPUT_FACTORY.createXMLStreamWriter(writer);
        }
        catch (final XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }
}
