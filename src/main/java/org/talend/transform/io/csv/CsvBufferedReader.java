package org.talend.transform.io.csv;

import java.io.IOException;
import java.io.Reader;

/**
 * Reader over the CSV input that keeps the text read, so that the line of a character offset can
 * be found (see {@link #getLineNumber(long)}). Text before the last offset asked for is dropped.
 */
public class CsvBufferedReader extends Reader {

    private final Reader _in;

    /** text read and not yet scanned for line breaks */
    private final StringBuilder _text = new StringBuilder();

    /** character offset of the first character of _text */
    private long _textOffset;

    /** 1-based line number at _textOffset */
    private int _line = 1;

    public CsvBufferedReader(Reader in) {
        _in = in;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int n = _in.read(cbuf, off, len);
        if (n > 0) {
            _text.append(cbuf, off, n);
        }
        return n;
    }

    /**
     * The 1-based line of the given character offset. Offsets must not decrease from call to call.
     * A line ends with "\n", "\r\n" or a lone "\r".
     */
    public int getLineNumber(long offset) {
        int end = (int) Math.min(offset - _textOffset, _text.length());
        for (int i = 0; i < end; i++) {
            char c = _text.charAt(i);
            if (c == '\n' || (c == '\r' && (i + 1 >= _text.length() || _text.charAt(i + 1) != '\n'))) {
                _line++;
            }
        }
        if (end > 0) {
            _text.delete(0, end);
            _textOffset += end;
        }
        return _line;
    }

    /**
     * Drops the text kept.
     */
    public void clear() {
        _text.setLength(0);
    }

    @Override
    public void close() throws IOException {
        _in.close();
    }
}
