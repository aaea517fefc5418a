package org.talend.transform.io.edi.parser;

/**
 * Unchecked failure of the EDI parser or of a callback it drives, with the identifying path of the
 * model entity concerned, an error number and a copy of the position.
 */
public class EdiParserException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String _identifyingPath;

    private final int _errorNum;

    private final EdiLocator _location;

    public EdiParserException(Exception cause, String identifyingPath, int errorNum, EdiLocator location) {
        super(cause.getMessage(), cause);
        _identifyingPath = identifyingPath;
        _errorNum = errorNum;
        _location = new EdiLocatorImpl(location);
    }

    public EdiParserException(String message, String identifyingPath, int errorNum, EdiLocator location) {
        super(message);
        _identifyingPath = identifyingPath;
        _errorNum = errorNum;
        _location = new EdiLocatorImpl(location);
    }

    public String getIdentifyingPath() {
        return _identifyingPath;
    }

    public int getErrorNum() {
        return _errorNum;
    }

    public EdiLocator getLocation() {
        return _location;
    }
}
