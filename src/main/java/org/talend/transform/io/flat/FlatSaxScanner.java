package org.talend.transform.io.flat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.flat.antlr.CharBuffer;
import org.talend.transform.io.flat.antlr.CharScanner;
import org.talend.transform.io.flat.antlr.CharStreamException;
import org.talend.transform.io.flat.antlr.MismatchedCharException;

/**
 * The scanner of flat input. Text input is decoded with the configured encoding; with the binary
 * physical encoding every byte is one character (0 to 255). Lines are counted on the configured
 * new line.
 */
public class FlatSaxScanner extends CharScanner {

    private static final char NO_CHAR = 0;

    private final String _systemId;

    private final String _publicId;

    public FlatSaxScanner(Source input, FlatConfiguration config) throws IOException {
        super(new CharBuffer(getReader(input, config)));
        _systemId = input.getSystemId();
        _publicId = (input instanceof StreamSource) ? ((StreamSource) input).getPublicId() : null;
        setFilename(_systemId);
        String newLine = config.getNewLineToUse();
        setNewLineString(newLine == null || newLine.isEmpty() ? "\n" : newLine); //$NON-NLS-1$
    }

    private static Reader getReader(Source input, FlatConfiguration config) throws IOException {
        String encoding = config.isBinaryPhysicalEncoding() ? StandardCharsets.ISO_8859_1.name()
                : config.getEncodingOrDefault();
        if (input instanceof StreamSource) {
            StreamSource ss = (StreamSource) input;
            if (ss.getReader() != null) {
                return ss.getReader();
            }
            if (ss.getInputStream() != null) {
                return toReader(ss.getInputStream(), encoding);
            }
            if (ss.getSystemId() != null) {
                InputStream in = new URL(ss.getSystemId()).openStream();
                try {
                    return toReader(in, encoding);
                } catch (UnsupportedEncodingException e) {
                    in.close();
                    throw e;
                }
            }
        } else if (input instanceof ObjectSource) {
            Object o = ((ObjectSource) input).getObject();
            if (o instanceof Reader) {
                return (Reader) o;
            } else if (o instanceof InputStream) {
                return toReader((InputStream) o, encoding);
            } else if (o instanceof byte[]) {
                return toReader(new ByteArrayInputStream((byte[]) o), encoding);
            } else if (o instanceof ByteBuffer) {
                ByteBuffer bb = ((ByteBuffer) o).duplicate();
                byte[] bytes = new byte[bb.remaining()];
                bb.get(bytes);
                return toReader(new ByteArrayInputStream(bytes), encoding);
            } else if (o instanceof String) {
                return new StringReader((String) o);
            }
        }
        throw new IOException(Messages.getMessage("FlatSaxScanner.UnsupportedSource", //$NON-NLS-1$
                input == null ? null : input.getClass().getName()));
    }

    private static Reader toReader(InputStream in, String encoding) throws UnsupportedEncodingException {
        return new InputStreamReader(in, encoding);
    }

    /**
     * @return the scanner itself
     */
    public CharScanner get() {
        return this;
    }

    /**
     * @return the number of characters of the current text
     */
    public int getLength() {
        return getBufferLength();
    }

    /**
     * Consumes one character into the current text.
     *
     * @throws MismatchedCharException at the end of the input
     */
    public void matchNotEof(FlatElemNode delimElem) throws MismatchedCharException, CharStreamException {
        matchNot(delimElem, EOF_CHAR);
    }

    /**
     * Looks ahead for a stop string without consuming anything.
     *
     * @param type the stop type (2 also requires the end of the input after the string)
     * @param flags the stop list flags (2 means inside text: column and skip prefixes must then
     *            not skip characters)
     */
    public boolean lookAheadMatch(String initTerm, String release, int type, int flags) throws CharStreamException {
        return lookAheadMatch(initTerm, release, type == StopElem.SE_EOF, (flags & StopList.IN_TEXT) == 0);
    }

    /**
     * @return true if stops may be checked before the minimum size is read, i.e. if the early
     *         terminator comes next
     */
    public boolean shouldLookForStop(String earlyTerminator) throws CharStreamException {
        return earlyTerminator != null && checkMatch(earlyTerminator, NO_CHAR, false);
    }

    /**
     * @return true at the end of the input
     */
    public boolean checkEof() throws CharStreamException {
        return LARaw(1) == EOF_CHAR;
    }

    public String getSystemId() {
        return _systemId;
    }

    public String getPublicId() {
        return _publicId;
    }

    public int getLineNumber() {
        return getLine();
    }

    public int getColumnNumber() {
        return getColumn();
    }
}
