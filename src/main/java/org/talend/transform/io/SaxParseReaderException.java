package org.talend.transform.io;

import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

/**
 * Hands a reader exception to a SAX ErrorHandler: the message, the location (public and system
 * ids, line, column) and, when the reader exception is an {@link ElementParseException}, the
 * identifying path and error number are taken from it.
 */
public class SaxParseReaderException extends SAXParseException implements ElementParseException {

    private static final long serialVersionUID = 1L;

    private final String _identifyingPath;

    private final int _errorNum;

    public <E extends Exception & Locator> SaxParseReaderException(E readerException) {
        super(readerException.getMessage(), readerException, readerException);
        if (readerException instanceof ElementParseException) {
            _identifyingPath = ((ElementParseException) readerException).getIdentifyingPath();
            _errorNum = ((ElementParseException) readerException).getErrorNum();
        } else {
            _identifyingPath = null;
            _errorNum = 0;
        }
    }

    @Override
    public String getIdentifyingPath() {
        return _identifyingPath;
    }

    @Override
    public int getErrorNum() {
        return _errorNum;
    }
}
