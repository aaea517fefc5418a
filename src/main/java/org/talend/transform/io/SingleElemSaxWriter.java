/*
 * Filters a stream of SAX events so that only the subtree at a given slash path, together with the
 * start and end tags of its ancestors, reaches the wrapped handler. A stack of open qualified
 * names is compared step by step with the target path to decide whether element events pass, and
 * text passes only at or below the target depth. Document, prefix-mapping, processing-instruction
 * and skipped-entity events always pass, ignorable whitespace never does, and error-handler and
 * configuration calls go to the wrapped writer when one was given.
 */
package org.talend.transform.io;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SingleElemSaxWriter extends DefaultHandler implements SaxWriter {

    private static final String PATH_SEP = "/";

    /**
     * True while the currently open element chain is consistent with the target path; set on each
     * start and restored on end.
     */
    private boolean _passEvents;

    private final ContentHandler _handler;

    private final SaxWriter _saxWriter;

    /**
     * Target path split into steps; the leading separator is stripped so "/root/item" gives root
     * and item with no empty first step.
     */
    private final String[] _elemSteps;

    /**
     * Qualified names of open elements, outermost at index 0, matching the order of the steps.
     */
    private final Stack<String> _received = new Stack<>();

    public SingleElemSaxWriter(ContentHandler writer, String elemXPath) {
        _handler = writer;
        _saxWriter = null;
        // Built from a plain ContentHandler, the filter has no SaxWriter, so error-handler and
        // configuration calls are ignored or return null.
        _elemSteps = elemXPath.startsWith(PATH_SEP) ? elemXPath.substring(1).split(PATH_SEP) : elemXPath.split(PATH_SEP);
    }

    public SingleElemSaxWriter(SaxWriter writer, String elemXPath) {
        _handler = writer;
        _saxWriter = writer;
        _elemSteps = elemXPath.startsWith(PATH_SEP) ? elemXPath.substring(1).split(PATH_SEP) : elemXPath.split(PATH_SEP);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        _received.push(qName);
        // Decided afresh on every start, so a mismatching sibling switches forwarding off even
        // after matching elements.
        if (match()) {
            _passEvents = true;
        } else {
            _passEvents = false;
        }
        if (_passEvents) {
            _handler.startElement(uri, localName, qName, attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (_passEvents) {
            _handler.endElement(uri, localName, qName);
        }
        _received.pop();
        // After a mismatching element closes, the shorter chain may match again, re-enabling
        // forwarding for later siblings and the ancestor's own end tag.
        if (!_passEvents && match()) {
            _passEvents = true;
        }
    }

    private boolean match() {
        // Compares only the common length, so the chain matches while it is a prefix of the target
        // or lies below it; with steps root and item, the chain root then other fails at index 1,
        // while root, item, x matches.
        final int max = Math.min(_received.size(), _elemSteps.length);
        for (int i = 0; i < max; i++) {
            if (!_received.get(i).equals(_elemSteps[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text inside ancestors is dropped; with steps root and item, text directly in root (depth
        // 1) is skipped and text in item (depth 2) passes.
        if (_passEvents && _received.size() >= _elemSteps.length) {
            _handler.characters(ch, start, length);
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        // Do nothing
    }

    @Override
    public void startDocument() throws SAXException {
        _handler.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        _handler.endDocument();
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        _handler.setDocumentLocator(locator);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        _handler.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        _handler.endPrefixMapping(prefix);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        _handler.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        _handler.skippedEntity(name);
    }

    @Override
    public void setErrorHandler(SaxWriterErrorHandler handler) {
        // Ignored when built from a plain ContentHandler, which has no error handler to set.
        if (_saxWriter != null) {
            _saxWriter.setErrorHandler(handler);
        }
    }

    @Override
    public SaxWriterErrorHandler getErrorHandler() {
        return _saxWriter == null ? null : _saxWriter.getErrorHandler();
    }

    @Override
    public RepConfiguration getRepConfiguration() {
        return _saxWriter == null ? null : _saxWriter.getRepConfiguration();
    }

}
