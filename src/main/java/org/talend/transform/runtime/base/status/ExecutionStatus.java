package org.talend.transform.runtime.base.status;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.talend.transform.runtime.common.DescriptionItem;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.talend.transform.runtime.common.StatusSection;
import org.talend.transform.runtime.common.StatusSectionProvider;
import org.talend.transform.runtime.common.StructConversionStatus;

/**
 * Status of a map execution or structure conversion: the list of status items in the order they
 * were added. Items may be added from the thread producing a streamed output while another thread
 * reads the status, so the list is a concurrent one.
 */
public class ExecutionStatus implements MapExecutionStatus, StructConversionStatus {

    private final List<StatusItem> _statusItems = new CopyOnWriteArrayList<>();
    private final AtomicInteger _sequence = new AtomicInteger();
    private Supplier<StatusSectionProvider> _statusSectionProvider;
    private StatusSection _mainSection;

    public ExecutionStatus() {
    }

    /**
     * {@link SeverityLevel#OK} when there is no item.
     */
    @Override
    public SeverityLevel getHighestSeverityLevel() {
        SeverityLevel highest = SeverityLevel.OK;
        for (final StatusItem si : _statusItems) {
            if (si.getSeverityLevel().isGreaterThan(highest)) {
                highest = si.getSeverityLevel();
            }
        }
        return highest;
    }

    @Override
    public StatusItem addItem(SeverityLevel severity, int status, Throwable t) {
        StatusItem si = new StatusItem(_sequence.incrementAndGet(), severity, status, t);
        _statusItems.add(si);
        return si;
    }

    @Override
    public StatusItem addItem(SeverityLevel severity, int status) {
        return addItem(severity, status, null);
    }

    /**
     * The item takes the next sequence number but is not added to the list.
     */
    @Override
    public StatusItem createStatusItem(SeverityLevel severity, int status) {
        return new StatusItem(_sequence.incrementAndGet(), severity, status, null);
    }

    /**
     * The provider of the sections of the input (the reader's, known once the parse has started),
     * read by {@link #closeSections()}.
     */
    public void setStatusSectionProvider(Supplier<StatusSectionProvider> statusSectionProvider) {
        _statusSectionProvider = statusSectionProvider;
    }

    /**
     * Called once at the end of the run: every item with a location goes to its section, the
     * sections are counted, and the main section is kept for {@link #exportToXml(Writer)}. Nothing
     * happens without a provider, or when it built no section.
     */
    public void closeSections() {
        StatusSectionProvider provider = _statusSectionProvider == null ? null : _statusSectionProvider.get();
        _statusSectionProvider = null;
        if (provider == null) {
            return;
        }
        for (final StatusItem si : _statusItems) {
            if (si.getLineNumber() != 0 || si.getColumnNumber() != 0) {
                provider.addItemToSection(si);
            }
        }
        provider.postProcessSections();
        _mainSection = provider.getMainSection();
    }

    @Override
    public List<StatusItem> getStatusItems() {
        return _statusItems;
    }

    @Override
    public int getOverallSeverity() {
        return getHighestSeverityLevel().getNumValue();
    }

    @Override
    public boolean isOK() {
        return getHighestSeverityLevel().isOK();
    }

    /**
     * Writes an <code>ExecutionStatus</code> element with a <code>StatusItem</code> element per item
     * (attributes sequence, severity, code, codeName, and lineNumber, columnNumber, systemId when
     * set), holding its <code>Description</code> elements (attributes reason, reasonName and the
     * container and element paths when set, the text as content). When the sections of the input
     * were closed, a <code>Section</code> element with the main section follows.
     */
    @Override
    public void exportToXml(Writer out) throws IOException {
        try {
            XMLStreamWriter xw = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            xw.writeStartElement("ExecutionStatus");
            xw.writeAttribute("severity", getHighestSeverityLevel().name());
            for (final StatusItem si : _statusItems) {
                xw.writeStartElement("StatusItem");
                xw.writeAttribute("sequence", Integer.toString(si.getSequenceNumber()));
                xw.writeAttribute("severity", si.getSeverityLevel().name());
                xw.writeAttribute("code", Integer.toString(si.getCode()));
                xw.writeAttribute("codeName", si.getCodeName());
                if (si.getLineNumber() != 0 || si.getColumnNumber() != 0) {
                    xw.writeAttribute("lineNumber", Integer.toString(si.getLineNumber()));
                    xw.writeAttribute("columnNumber", Integer.toString(si.getColumnNumber()));
                }
                if (si.getSystemId() != null) {
                    xw.writeAttribute("systemId", si.getSystemId());
                }
                for (final DescriptionItem di : si.getDescriptionItems()) {
                    xw.writeStartElement("Description");
                    xw.writeAttribute("reason", Integer.toString(di.getReason()));
                    xw.writeAttribute("reasonName", di.getReasonName());
                    if (di.getContainerPath() != null) {
                        xw.writeAttribute("containerPath", di.getContainerPath());
                    }
                    if (di.getElementPath() != null) {
                        xw.writeAttribute("elementPath", di.getElementPath());
                    }
                    if (di.getDescription() != null) {
                        xw.writeCharacters(di.getDescription());
                    }
                    xw.writeEndElement();
                }
                xw.writeEndElement();
            }
            if (_mainSection != null) {
                xw.writeStartElement("Section");
                _mainSection.exportAsXml(xw, 0);
                xw.writeEndElement();
            }
            xw.writeEndElement();
            xw.flush();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    /**
     * First line <code>Execution status: HIGHEST (n items)</code>, then each item as
     * {@link StatusItem#toString()} prints it.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Execution status: ").append(getHighestSeverityLevel()).append(" (").append(_statusItems.size())
                .append(_statusItems.size() == 1 ? " item)" : " items)");
        for (final StatusItem si : _statusItems) {
            sb.append('\n').append(si);
        }
        return sb.toString();
    }
}
