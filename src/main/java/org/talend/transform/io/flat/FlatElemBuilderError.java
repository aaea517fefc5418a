package org.talend.transform.io.flat;

/**
 * A problem found while building the elements of a flat schema.
 */
public class FlatElemBuilderError {

    private final int _errorNum;

    private final String _errorText;

    public FlatElemBuilderError(int errorNum, String errorText) {
        _errorNum = errorNum;
        _errorText = errorText;
    }

    public int getErrorNum() {
        return _errorNum;
    }

    public String getErrorText() {
        return _errorText;
    }

    @Override
    public String toString() {
        return _errorNum + ": " + _errorText; //$NON-NLS-1$
    }
}
