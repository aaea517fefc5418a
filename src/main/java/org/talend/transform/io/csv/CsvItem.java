package org.talend.transform.io.csv;

/**
 * An item of the CSV input reported to the {@link CsvSaxLocator}: a record, positioned by its
 * character offset in the input, or a field, positioned by its (0-based) column index.
 */
public class CsvItem {

    private final long _position;

    public CsvItem(long position) {
        _position = position;
    }

    public long getPosition() {
        return _position;
    }
}
