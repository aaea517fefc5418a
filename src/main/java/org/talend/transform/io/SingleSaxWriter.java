/*
 * Routes SAX events to one format writer obtained from the inherited getOrCreateWriter, using the
 * top element configuration and the given result. startDocument creates that writer. Each
 * startElement asks for a writer again, passing the current writer and the element's attributes.
 * When a different writer comes back, the prefix mappings collected since the previous
 * startElement are replayed to it before it takes over. endDocument finishes the current writer
 * and clears it, so the next document starts with no writer.
 */
package org.talend.transform.io;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Result;

import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCacheProvider;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Writes the whole document in the one representation of the top element configuration, on the
 * given result. An element carrying a dynamic output URL switches the output to that location
 * (see {@link GenericSaxWriter#getOrCreateWriter}).
 */
public class SingleSaxWriter extends GenericSaxWriter {

    private final Result _result;

    private final String _elemPath;

    private final ElementIOConfig _elemIOConfig;

    /** Prefix mappings received since the last start element, replayed to a writer created on it. */
    private final List<String[]> _pendingPrefixMappings = new ArrayList<>();

    /**
     * The writer now receiving events: null before startDocument and again after endDocument.
     */
    private SaxWriter _writer;

    public SingleSaxWriter(IOConfig ioConfig, Map<String, Object> executionProperties,
            IOConfigCacheProvider cacheProvider, ClassLoader factoryCl, Result result) {
        this(ioConfig, executionProperties, cacheProvider, factoryCl, result, null);
    }

    public SingleSaxWriter(IOConfig ioConfig, Map<String, Object> executionProperties,
            IOConfigCacheProvider cacheProvider, ClassLoader factoryCl, Result result,
            SaxWriterErrorHandler writerErrorHandler) {
        super(ioConfig, executionProperties, cacheProvider, factoryCl, writerErrorHandler);
        _result = result;
        // The top entry is read once here, and every later getOrCreateWriter call uses this same
        // path and configuration.
        Map.Entry<String, ElementIOConfig> top = ioConfig.getTopElementIOConfig();
        _elemPath = top.getKey();
        _elemIOConfig = top.getValue();
    }

    @Override
    public SaxWriter getCurrentSaxWriter() {
        return _writer;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        // A locator set before startDocument has no writer to go to, so it is dropped and writers
        // created later never receive it.
        if (_writer != null) {
            _writer.setDocumentLocator(locator);
        }
    }

    @Override
    public void startDocument() throws SAXException {
        _writer = getOrCreateWriter(null, _result, _elemPath, _elemIOConfig, null);
    }

    @Override
    public void endDocument() throws SAXException {
        // A document ended without startDocument still gets a writer, so endDocument can always be
        // forwarded.
        if (_writer == null) {
            _writer = getOrCreateWriter(null, _result, _elemPath, _elemIOConfig, null);
        }
        _writer.endDocument();
        _writer = null;
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // Recorded even when already forwarded, so that a writer switched in at the next
        // startElement also receives mappings it missed.
        _pendingPrefixMappings.add(new String[] { prefix, uri });
        if (_writer != null) {
            _writer.startPrefixMapping(prefix, uri);
        }
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        // End mappings are not recorded, so a writer switched in later never receives them.
        if (_writer != null) {
            _writer.endPrefixMapping(prefix);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        SaxWriter writer = getOrCreateWriter(_writer, _result, _elemPath, _elemIOConfig, attributes);
        // Writers are compared by identity: only a different object counts as a new output
        // location.
        if (writer != _writer) {
            // a new output location: the new writer gets the pending prefix mappings too
            for (String[] mapping : _pendingPrefixMappings) {
                writer.startPrefixMapping(mapping[0], mapping[1]);
            }
            _writer = writer;
        }
        // Cleared in both cases, so pending mappings only ever apply to the one element that
        // follows them.
        _pendingPrefixMappings.clear();
        _writer.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // No null check here, unlike setDocumentLocator and processingInstruction: a writer must
        // already exist from startDocument or an earlier startElement.
        _writer.endElement(uri, localName, qName);
        // The superclass runs after forwarding, which is the reverse of the order used in
        // startElement.
        super.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        _writer.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        _writer.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        // Processing instructions that arrive while no writer exists are dropped.
        if (_writer != null) {
            _writer.processingInstruction(target, data);
        }
    }
}
