/*
 * Each SAX callback goes to the single delegate held in one field, which is tested for null just
 * before every call, so a subclass can swap the delegate or clear it with setContentHandler
 * between any two events.
 */
package org.talend.transform.runtime.base.map.executor;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Content handler forwarding every event to a wrapped handler, which subclasses may change while
 * events flow. Events arriving while no handler is set are dropped.
 *
 */
public class WrapperContentHandler implements ContentHandler {

	/**
	 * Read and written without synchronization, so change it from the thread that delivers the
	 * events if each callback is to see the new value.
	 */
	private ContentHandler _contentHandler;

	/**
	 * The delegate starts null here, so all events are dropped until setContentHandler is called.
	 */
	public WrapperContentHandler() {
	}

	public WrapperContentHandler(ContentHandler contentHandler) {
		_contentHandler = contentHandler;
	}

	public ContentHandler getContentHandler() {
		return _contentHandler;
	}

	/**
	 * Takes effect at the next callback; a swap made between startElement and endElement sends the
	 * end tag to the new handler, so keep each element's start and end on one handler.
	 */
	public void setContentHandler(ContentHandler contentHandler) {
		_contentHandler = contentHandler;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		// Only the handler set at this moment receives the locator; one set later never gets it.
		if (_contentHandler != null) {
			_contentHandler.setDocumentLocator(locator);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		// A handler swapped in mid-document receives endDocument without having seen
		// startDocument.
		if (_contentHandler != null) {
			_contentHandler.startDocument();
		}
	}

	@Override
	public void endDocument() throws SAXException {
		if (_contentHandler != null) {
			_contentHandler.endDocument();
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		if (_contentHandler != null) {
			_contentHandler.startPrefixMapping(prefix, uri);
		}
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		if (_contentHandler != null) {
			_contentHandler.endPrefixMapping(prefix);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (_contentHandler != null) {
			_contentHandler.startElement(uri, localName, qName, atts);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (_contentHandler != null) {
			_contentHandler.endElement(uri, localName, qName);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (_contentHandler != null) {
			_contentHandler.characters(ch, start, length);
		}
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		if (_contentHandler != null) {
			_contentHandler.ignorableWhitespace(ch, start, length);
		}
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		if (_contentHandler != null) {
			_contentHandler.processingInstruction(target, data);
		}
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		if (_contentHandler != null) {
			_contentHandler.skippedEntity(name);
		}
	}
}
