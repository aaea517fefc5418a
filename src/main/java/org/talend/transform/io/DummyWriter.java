/*
 * Accepts every SAX event and produces no output.
 */
package org.talend.transform.io;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A writer that discards every event.
 */
public class DummyWriter extends DefaultHandler implements SaxWriter {

    /**
     * Only stored and returned: no event method here reports anything to it.
     */
    private SaxWriterErrorHandler _errorHandler;

    @Override
    public void setErrorHandler(SaxWriterErrorHandler handler) {
        _errorHandler = handler;
    }

    @Override
    public SaxWriterErrorHandler getErrorHandler() {
        return _errorHandler;
    }
}
