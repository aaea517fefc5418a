/*
 * An unchecked exception that is also a SAX Locator and an ElementParseException, so callers can
 * read where the problem lies and which element path it concerns. Every constructor ends in the
 * seven-argument one.
 */
package org.talend.transform.io.json.input;

import org.talend.transform.io.ElementParseException;
import org.xml.sax.Locator;

/**
 * A problem met while reading JSON, with its location in the input (line and column -1 when
 * unknown) and the path of the element being produced.
 */
public class JsonSaxReaderException extends RuntimeException implements Locator, ElementParseException {

    private static final long serialVersionUID = 1L;

    private final String _publicId;

    private final String _systemId;

    private final int _line;

    private final int _column;

    private final String _xpath;

    public JsonSaxReaderException(String message, Throwable cause, String publicId, String systemId, int line, int column,
            String xpath) {
        super(message, cause);
        _publicId = publicId;
        _systemId = systemId;
        _line = line;
        _column = column;
        _xpath = xpath;
    }

    public JsonSaxReaderException(String message, String publicId, String systemId, int line, int column, String xpath) {
        this(message, null, publicId, systemId, line, column, xpath);
    }

    /**
     * Without a location, both ids are null and line and column are -1.
     */
    public JsonSaxReaderException(String message, Throwable cause, String xpath) {
        this(message, cause, null, null, -1, -1, xpath);
    }

    /**
     * The message is taken from the cause, so cause must not be null.
     */
    public JsonSaxReaderException(Throwable cause, String xpath) {
        this(cause.getMessage(), cause, xpath);
    }

    @Override
    public String getPublicId() {
        return _publicId;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }

    @Override
    public int getLineNumber() {
        return _line;
    }

    @Override
    public int getColumnNumber() {
        return _column;
    }

    /**
     * The path of the element being produced, for example "/Order/items".
     */
    @Override
    public String getIdentifyingPath() {
        return _xpath;
    }

    /**
     * The error number is always 0, whatever the message.
     */
    @Override
    public int getErrorNum() {
        return 0;
    }
}
