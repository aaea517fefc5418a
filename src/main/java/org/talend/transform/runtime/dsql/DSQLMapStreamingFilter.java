/*
 * Content handler in front of a streaming writer's handler that drops the SAX events between the
 * end of a streaming record and the start of the next one. This applies while the streaming status
 * is not done. StreamingContext is told about every element start and end, and it answers whether
 * the current element is the streaming one. The filter goes from INIT to PROCESS at startDocument
 * or at a streaming element's start, and from PROCESS to IGNORE when a streaming element ends
 * before the status is done. Characters, non-record elements and endDocument are forwarded only in
 * PROCESS.
 */
package org.talend.transform.runtime.dsql;

import org.talend.transform.runtime.base.map.executor.StreamingContext;
import org.talend.transform.runtime.base.map.executor.StreamingStatus;
import org.talend.transform.runtime.base.map.executor.StreamingXMLWriter;
import org.talend.transform.runtime.base.map.executor.WrapperContentHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DSQLMapStreamingFilter extends WrapperContentHandler {

    private enum FilterState {
        INIT,
        PROCESS,
        IGNORE
    }

    /**
     * Starts as INIT and changes only through the transitions described above.
     */
    private FilterState _filterState = FilterState.INIT;

    private final StreamingStatus _streamingStatus;

    private final StreamingContext _streamingContext;

    public DSQLMapStreamingFilter(StreamingXMLWriter streamingWriter) {
        super();
        setContentHandler(streamingWriter.getContentHandler());
        _streamingContext = streamingWriter.getStreamingContext();
        _streamingStatus = streamingWriter.getStreamingStatus();
    }

    @Override
    public void startDocument() throws SAXException {
        // Only the INIT state moves to PROCESS here; in IGNORE the start of the document is
        // dropped.
        if (_filterState == FilterState.INIT) {
            _filterState = FilterState.PROCESS;
        }
        if (_filterState == FilterState.PROCESS) {
            super.startDocument();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (_filterState == FilterState.PROCESS) {
            super.characters(ch, start, length);
        }
    }

    @Override
    public void startElement(String namespace, String localName, String qName, Attributes atts) throws SAXException {
        // The context is updated before the test, so isStreamingElement refers to the element just
        // started.
        _streamingContext.startElement(namespace, localName, qName);
        // Each streaming element start re-enables forwarding, e.g. a second record ends the IGNORE
        // gap after the first.
        if (_streamingContext.isStreamingElement()) {
            // The first record
            _filterState = FilterState.PROCESS;
        }
        if (_filterState == FilterState.PROCESS) {
            super.startElement(namespace, localName, qName, atts);
        }
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The test runs before the context sees the end, so it refers to the element being closed.
        // The end tag is forwarded here, and switching to IGNORE stops the next branch from
        // forwarding it a second time.
        if (_streamingContext.isStreamingElement() && !_streamingStatus.isDone()) {
            // The first record is terminated
            _filterState = FilterState.IGNORE;
            super.endElement(uri, localName, qName);
        }
        if (_filterState == FilterState.PROCESS) {
            super.endElement(uri, localName, qName);
        }
        _streamingContext.endElement(uri, localName, qName);
    }
    
    @Override
    public void endDocument() throws SAXException {
        // If the last record ended before the status was done, the state is IGNORE and the end of
        // the document is dropped.
        if (_filterState == FilterState.PROCESS) {
            super.endDocument();
        }
    }

}
