package org.talend.transform.io;

/**
 * A problem reported by a SaxWriter: a number, the location in the written structure (may be
 * null), a message and an optional cause.
 */
public class SaxWriterError {

    private final int _num;

    private final String _location;

    private final String _message;

    private final Exception _exception;

    public SaxWriterError(int num, String message) {
        this(num, null, message, null);
    }

    public SaxWriterError(int num, String location, String message) {
        this(num, location, message, null);
    }

    public SaxWriterError(int num, String location, String message, Exception exception) {
        _num = num;
        _location = location;
        _message = message;
        _exception = exception;
    }

    public int getNum() {
        return _num;
    }

    public String getLocation() {
        return _location;
    }

    /**
     * The message, followed by the location when there is one.
     */
    public String getMessage() {
        return _location == null || _location.isEmpty() ? _message : _message + " (" + _location + ")";
    }

    public Exception getException() {
        return _exception;
    }

    @Override
    public String toString() {
        return _num + ": " + getMessage();
    }
}
