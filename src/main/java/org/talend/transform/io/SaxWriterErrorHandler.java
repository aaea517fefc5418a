package org.talend.transform.io;

/**
 * Receives the problems a SaxWriter reports while it goes on writing.
 */
public interface SaxWriterErrorHandler {

    void warning(SaxWriterError warning);

    void error(SaxWriterError error);
}
