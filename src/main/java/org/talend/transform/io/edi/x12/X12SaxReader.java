/*
 * Extends the shared EDI SAX reader for X12 input, with two additions. First, 1251 date elements
 * are expanded into Date, optional EndDate and String elements, using the format from the most
 * recent 1250 element. Second, when the configuration tracks sections, each segment start records
 * a section. ISA, GS and ST open nested major sections on a stack, SE, GE and IEA close them, and
 * other segments become plain sections under the innermost open major section. Values of ISA, GS
 * and ST elements fill in the party and control fields. Status items must be filed with
 * addItemToSection before postProcessSections, because postProcessSections links the sections into
 * a tree and then drops the list that filing searches; exportAsXml writes that tree.
 */
package org.talend.transform.io.edi.x12;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import javax.xml.stream.XMLStreamWriter;

import org.apache.avro.Schema;
import org.talend.transform.io.edi.EdiSaxReaderBase;
import org.talend.transform.io.edi.model.EdiElement;
import org.talend.transform.io.edi.model.EdiSegment;
import org.talend.transform.io.edi.model.EdiSimpleElement;
import org.talend.transform.io.edi.parser.EdiLocator;
import org.talend.transform.io.edi.parser.EdiParser;
import org.talend.transform.io.edi.x12.parser.X12Lexer;
import org.talend.transform.io.edi.x12.parser.X12Parser;
import org.talend.transform.runtime.common.DescriptionItem;
import org.talend.transform.runtime.common.StatusItem;
import org.talend.transform.runtime.common.StatusSection;
import org.talend.transform.runtime.common.StatusSectionProvider;
import org.xml.sax.SAXException;

public class X12SaxReader extends EdiSaxReaderBase implements StatusSectionProvider {

    /**
     * Only membership in these lists is checked; the order of names is not used.
     */
    private static final List<String> MAJOR_SECTIONS_START = Arrays.asList(new String[] { "ST", "GS", "ISA" });

    private static final List<String> MAJOR_SECTIONS_END = Arrays.asList(new String[] { "SE", "GE", "IEA" });

    private final X12Configuration _config;

    /**
     * Never reset, so a 1251 value uses the last 1250 value seen in any earlier segment, or null
     * if none has appeared.
     */
    private String _1250DateFormat;

    /**
     * Set to the first major section opened and never replaced afterwards.
     */
    private X12MajorSectionImpl _mainSection;

    private Stack<X12MajorSectionImpl> _majorSections;

    /**
     * Every recorded section in segment order; it is searched by addItemToSection and consumed by
     * postProcessSections.
     */
    private List<X12SectionImpl> _allSections;

    /**
     * Lets setSection know which segment an incoming value belongs to; it is only set between
     * startSegment and endSegment.
     */
    private EdiSegment _currentSegment;

    public X12SaxReader(Schema schema, X12Configuration config) {
        super(schema, config);
        _config = config;
    }

    @Override
    public EdiParser createParser() {
        return new X12Parser(_config.getLoop(), new X12Lexer(_config));
    }

    @Override
    public void startSegment(EdiSegment segment) {
        _currentSegment = segment;
        startSection(segment.getName());
        super.startSegment(segment);
    }

    @Override
    public void endSegment(EdiSegment segment) {
        endSection(segment.getName());
        super.endSegment(segment);
        _currentSegment = null;
    }

    @Override
    protected void saxCharacters(EdiElement model, String value) {
        // Section data is recorded before the value is forwarded to the base output.
        setSection(model.getSequenceId(), value);
        super.saxCharacters(model, value);
    }

    @Override
    protected void parseEpilog() throws SAXException {
        super.parseEpilog();
    }

    @Override
    public void setSimpleElementValue(EdiSimpleElement element, String value) {
        // A 1251 value skips the base handling entirely; handle1251 writes its own child elements
        // instead.
        if (is1251(element)) {
            handle1251(element.getIdentifyingPath(), value);
            return;
        }
        if (is1250(element)) {
            // The 1250 value is remembered for later 1251 elements and is still written normally
            // below.
            _1250DateFormat = value;
        }
        super.setSimpleElementValue(element, value);
    }

    private boolean is1250(EdiSimpleElement element) {
        return "1250".equals(element.getRef());
    }

    private boolean is1251(EdiSimpleElement element) {
        return "1251".equals(element.getRef());

    }

    private void handle1251(String identifyingPath, String value) {

        C1251Date date;

        try {
            // On failure an error is reported and nothing is written for this value.
            date = X12DateConverter.c1251Datefrom(value, _1250DateFormat);
        } catch (Exception e) {
            error(e.getMessage(), identifyingPath, 336, this);
            return;
        }

        startSaxElement("Date", identifyingPath);
        saxCharacters("Date", identifyingPath, date.date);
        endSaxElement("Date", identifyingPath);

        // EndDate is written only when the converter produced one; Date and String are always
        // written.
        if (date.endDate != null) {
            startSaxElement("EndDate", identifyingPath);
            saxCharacters("EndDate", identifyingPath, date.endDate);
            endSaxElement("EndDate", identifyingPath);
        }

        startSaxElement("String", identifyingPath);
        saxCharacters("String", identifyingPath, date.string);
        endSaxElement("String", identifyingPath);
    }

    private void startSection(String name) {
        if (!_config.isTrackSections()) {
            return;
        }
        if (_allSections == null) {
            _allSections = new ArrayList<X12SectionImpl>();
        }
        if (_majorSections == null) {
            _majorSections = new Stack<X12MajorSectionImpl>();
        }
        // Sections take their location from this reader, so the reader must first be placed at the
        // start of the segment, where the parser locates the segment's items.
        EdiLocator start = getParsedSegment().getStartLocation();
        setLocation(start.getOffset(), start.getLongLine(), start.getLongColumn());
        // The innermost open major section encloses the new one; it is null for the first segment.
        X12MajorSectionImpl enclosingSection = _majorSections.isEmpty() ? null : _majorSections.peek();
        // A new major section is pushed so that later segments nest under it until its matching
        // end segment pops it.
        if (MAJOR_SECTIONS_START.contains(name)) {
            X12MajorSectionImpl majorSection = new X12MajorSectionImpl(name, enclosingSection, this);
            if (_mainSection == null) {
                _mainSection = majorSection;
            }
            _majorSections.push(majorSection);
            _allSections.add(majorSection);
        } else if (MAJOR_SECTIONS_END.contains(name)) {
            // Skip end sections
        } else {
            // Ordinary segments become leaf sections under the current major section and are never
            // pushed.
            X12SectionImpl section = new X12SectionImpl(name, enclosingSection, this);
            _allSections.add(section);
        }
    }

    private void endSection(String name) {
        if (!_config.isTrackSections()) {
            return;
        }
        if (MAJOR_SECTIONS_END.contains(name)) {
            popSection();
        }
    }

    private void popSection() {
        // An end segment with no open major section is ignored instead of popping an empty stack.
        if (_majorSections.isEmpty()) {
            return;
        }
        _majorSections.pop();
    }

    private void setSection(int sequenceId, String value) {
        if (!_config.isTrackSections()) {
            return;
        }
        String segmentName = _currentSegment.getName();
        // Only ISA, GS and ST carry these fields. startSection has already pushed this segment's
        // section, so peek returns it.
        if (!MAJOR_SECTIONS_START.contains(segmentName) || _majorSections.isEmpty()) {
            return;
        }
        X12MajorSectionImpl section = _majorSections.peek();
        if ("ISA".equals(segmentName)) {
            // ISA elements 5 to 8 and 13 map to sender and receiver with their qualifiers and to
            // the control number; values are trimmed of surrounding spaces.
            if (sequenceId == 5) {
                section.setSenderQualifier(value.trim());
            } else if (sequenceId == 6) {
                section.setSender(value.trim());
            } else if (sequenceId == 7) {
                section.setReceiverQualifier(value.trim());
            } else if (sequenceId == 8) {
                section.setReceiver(value.trim());
            } else if (sequenceId == 13) {
                section.setControlNumber(value.trim());
            }
        } else if ("GS".equals(segmentName)) {
            // In GS, element 1 becomes an extra identifier, 2 and 3 the sender and receiver (GS
            // has no qualifiers here), and 6 the control number.
            if (sequenceId == 1) {
                section.addAdditionalIdentifier(value.trim());
            } else if (sequenceId == 2) {
                section.setSender(value.trim());
            } else if (sequenceId == 3) {
                section.setReceiver(value.trim());
            } else if (sequenceId == 6) {
                section.setControlNumber(value.trim());
            }
        } else if ("ST".equals(segmentName)) {
            if (sequenceId == 1) {
                section.addAdditionalIdentifier(value.trim());
            } else if (sequenceId == 2) {
                section.setControlNumber(value.trim());
            }
        }
    }

    @Override
    public void postProcessSections() {
        if (_allSections == null) {
            return;
        }
        // Sections are visited in segment order, so each child takes its position from its
        // parent's child count after countSection.
        for (X12SectionImpl section : _allSections) {
            X12MajorSectionImpl enclosingSection = section.getEnclosingSection();
            if (enclosingSection == null) {
                // Skip the top section
                continue;
            }
            section.countSection();
            section.setPosition(enclosingSection.getChildSectionCount());
            // Major sections are always registered, so the envelope structure appears in the
            // report even when it has no items.
            if (section.getStatusItems() != null || section instanceof X12MajorSectionImpl) {
                // If empty section, do not register the section for the status report
                enclosingSection.addSection(section);
            }
            // The parent's setOverallSeverityLevel carries the raise further up. This means a
            // major section raised later by its own children still lifts its ancestors.
            if (section.getSeverityLevel().isGreaterThan(enclosingSection.getOverallSeverityLevel())) {
                enclosingSection.setOverallSeverityLevel(section.getSeverityLevel());
            }
        }
        // Cleared so that a second call does nothing and later addItemToSection calls return null.
        _allSections = null;
    }

    @Override
    public TypePosition addItemToSection(StatusItem statusItem) {
        TypePosition tp = null;
        if (_allSections == null) {
            return tp;
        }
        int line = statusItem.getLineNumber();
        int col = statusItem.getColumnNumber();
        if (line != 0 || col != 0) {
            // Items are listed in the order
            for (int i = _allSections.size() - 1; i >= 0; i--) {
                X12SectionImpl section = _allSections.get(i);
                if (section.isOnOrBefore(line, col)) {
                    section.addItem(statusItem);
                    tp = getTypePosition(statusItem);
                    return tp;
                }
            }
            // Not added, parsed-in after the ending of the last section !?
        }
        // Null means the item was not filed or no type position could be derived from it.
        return tp;
    }

    private TypePosition getTypePosition(StatusItem statusItem) {
        if (statusItem.getDescriptionItems() == null) {
            return null;
        }
        // Only the first description item that has an element path is used.
        for (DescriptionItem di : statusItem.getDescriptionItems()) {
            if (di.getElementPath() == null) {
                continue;
            }
            return getTypePosition(di.getElementPath());
        }
        return null;
    }

    /**
     * The last path step decides the result. Example: ".../N1/N102" has the four-character step
     * "N102", which gives type 0x15 and position "02". A step starting with C and containing a
     * hyphen, such as "C040-02", gives type 0x17 and position "02", and its parent is computed
     * from the path before it.
     */
    private TypePosition getTypePosition(String elementPath) {
        TypePositionImpl tp;
        int pos = elementPath.lastIndexOf("/");
        if (pos == -1) {
            return null;
        }
        tp = new TypePositionImpl();
        String nodeName = elementPath.substring(pos + 1);
        // Composite steps recurse on the parent path; the parent comes back null when that path
        // has no slash or an unmatched step.
        if (nodeName.startsWith("C") && nodeName.indexOf('-') >= 0) {
            tp._type = 0x17;
            tp._position = nodeName.substring(nodeName.length() - 2, nodeName.length());
            String parentPath = elementPath.substring(0, pos);
            tp._parentTypePosition = getTypePosition(parentPath);
        } else if (nodeName.length() == 4 || nodeName.length() == 5) {
            tp._type = 0x15;
            tp._position = nodeName.substring(nodeName.length() - 2, nodeName.length());
        } else {
            return null;
        }
        return tp;
    }

    /**
     * A plain holder filled by getTypePosition; the parent is set only for composite steps.
     */
    private class TypePositionImpl implements TypePosition {

        private int _type;

        private String _position;

        private TypePosition _parentTypePosition;

        @Override
        public int getType() {
            return _type;
        }

        @Override
        public String getPosition() {
            return _position;
        }

        @Override
        public TypePosition getParentTypePosition() {
            return _parentTypePosition;
        }

    }

    @Override
    public StatusSection getMainSection() {
        return _mainSection;
    }

    public void exportAsXml(Writer writer, int xmlIdStart) {

        // Nothing is written when no major section was ever opened, for example when tracking is
        // off.
        if (_mainSection == null) {
            // Ignore intentionally
            return;
        }

        int xmlId = xmlIdStart;
        StringWriter sw = new StringWriter();
        // The XML goes to a string buffer first, and only the pretty-printed result reaches the
        // given writer.
        XMLStreamWriter xmlWriter = X12SectionImpl.createXmlWriter(sw);
        xmlId++;
        X12SectionImpl.writeStart(xmlWriter, "Section", xmlId);
        // The last id returned by the export is not used here.
        _mainSection.exportAsXml(xmlWriter, xmlId);
        X12SectionImpl.writeEnd(xmlWriter);

        X12SectionImpl.prettyPrintXml(sw.toString(), writer);
    }

}
