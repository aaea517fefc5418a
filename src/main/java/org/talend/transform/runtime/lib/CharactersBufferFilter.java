/*
 * Each characters call only appends to one shared buffer, and every other overridden event calls
 * flush first, so the joined text reaches the handler given to the constructor ahead of the event
 * that ended it. Events the class does not override pass on without flushing.
 */
package org.talend.transform.runtime.lib;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Passes SAX events to a content handler, joining consecutive characters events into a single
 * one: a text split by the reader into several chunks reaches the writer as one value. The
 * buffered text is sent before any other event.
 */
public class CharactersBufferFilter extends XMLFilterImpl {

    /**
     * Holds the text received since the last flush; only flush empties it, so one instance serves
     * one event stream at a time.
     */
    private final StringBuilder _buffer = new StringBuilder();

    public CharactersBufferFilter(ContentHandler handler) {
        setContentHandler(handler);
    }

    /**
     * The buffer is copied into a fresh array and emptied before forwarding, so if the handler
     * throws, that text is not sent again. For example, chunks "ab" and "cd" go out as one call
     * with start 0 and length 4.
     */
    private void flush() throws SAXException {
        if (_buffer.length() > 0) {
            char[] ch = new char[_buffer.length()];
            _buffer.getChars(0, ch.length, ch, 0);
            _buffer.setLength(0);
            super.characters(ch, 0, ch.length);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Nothing is forwarded here; the text waits for the next overridden event, or for
        // endDocument at the latest.
        _buffer.append(ch, start, length);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        flush();
        super.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        flush();
        super.endElement(uri, localName, qName);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        flush();
        super.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        flush();
        super.endPrefixMapping(prefix);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        // Whitespace the parser marks as ignorable is not joined into the buffer; pending text is
        // sent first so the event order is kept.
        flush();
        super.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        flush();
        super.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        flush();
        super.skippedEntity(name);
    }

    @Override
    public void endDocument() throws SAXException {
        flush();
        super.endDocument();
    }
}
