package org.talend.transform.io.csv;

/**
 * Position of the CSV reader, in the terms of the input: the line of the current record (plus the
 * line breaks held by the values read before in a multi-line record) and the 1-based column
 * (value index) of the current field; column 1 between fields.
 * <p>
 * Items are started and ended nested: a record item (character offset), then its field items
 * (column index). The configuration is not needed to count lines: commons-csv gives record offsets.
 */
public class CsvSaxLocator {

    private final CsvBufferedReader _reader;

    /** number of items started and not ended */
    private int _depth;

    private int _lineNumber = 1;

    private int _columnNumber = 1;

    public CsvSaxLocator(CsvConfiguration config, CsvBufferedReader reader) {
        _reader = reader;
    }

    public void start(CsvItem item) {
        if (_depth == 0) {
            _lineNumber = _reader.getLineNumber(item.getPosition());
            _columnNumber = 1;
        } else {
            _columnNumber = (int) item.getPosition() + 1;
        }
        _depth++;
    }

    /**
     * Counts the line breaks of a value, so that the following fields are on the right line.
     */
    public void characters(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\n' || (c == '\r' && (i + 1 >= value.length() || value.charAt(i + 1) != '\n'))) {
                _lineNumber++;
            }
        }
    }

    public void end(CsvItem item) {
        _depth--;
        if (_depth == 1) {
            _columnNumber = 1;
        }
    }

    public int getLineNumber() {
        return _lineNumber;
    }

    public int getColumnNumber() {
        return _columnNumber;
    }
}
