package org.talend.transform.io.edi;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The output of the EDI writers: a Writer, or an OutputStream written in the configured encoding
 * (US-ASCII by default). The terminator of the last segment is held back until the next output or
 * the close, optionally followed by a new line.
 */
public class EdiResultHandler {

    private final EdiConfiguration _config;

    private Writer _writer;

    private boolean _addNewLineForSegment;

    private String _segmentEnd;

    public EdiResultHandler(EdiConfiguration config) {
        _config = config;
    }

    public void setWriter(Writer writer) {
        _writer = writer;
    }

    public void setOutputStream(OutputStream outputStream) {
        try {
            _writer = new OutputStreamWriter(outputStream, _config.getEncodingOrDefault());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * When true, a new line follows every segment terminator.
     */
    public void addNewLineForSegment(boolean addNewLine) {
        _addNewLineForSegment = addNewLine;
    }

    /**
     * Holds the terminator of the segment just ended.
     */
    public void setSegmentEnd(String terminator) {
        _segmentEnd = _addNewLineForSegment ? terminator + "\n" : terminator; //$NON-NLS-1$
    }

    /**
     * Drops a held terminator (the segment goes on); true if there was one.
     */
    public boolean cancelSegmentEnd() {
        boolean held = _segmentEnd != null;
        _segmentEnd = null;
        return held;
    }

    public void write(String s) throws IOException {
        if (_segmentEnd != null) {
            String end = _segmentEnd;
            _segmentEnd = null;
            _writer.write(end);
        }
        _writer.write(s);
    }

    /**
     * Writes a held terminator, then flushes and closes the output.
     */
    public void close() throws IOException {
        write(""); //$NON-NLS-1$
        _writer.flush();
        _writer.close();
    }
}
