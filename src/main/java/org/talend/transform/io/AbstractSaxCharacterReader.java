package org.talend.transform.io;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

/**
 * Base of the readers of character input. {@link #getReader(Source, String)} opens the text of a
 * StreamSource (its Reader, else its InputStream, else its system id as a URL) or of an
 * ObjectSource (a Reader, InputStream, ByteBuffer or byte[]); bytes are decoded with the given
 * encoding, a Reader is used as is.
 */
public abstract class AbstractSaxCharacterReader extends AbstractSaxReader {

    /**
     * The text of the source, buffered.
     *
     * @param encoding the charset of byte input, null for the platform default
     */
    protected BufferedReader getReader(Source input, String encoding) throws SAXException {
        if (input instanceof StreamSource) {
            return new BufferedReader(getReader((StreamSource) input, encoding));
        } else if (input instanceof ObjectSource) {
            return new BufferedReader(getReader((ObjectSource) input, encoding));
        }
        throw new SAXException(Messages.getMessage("SaxCharacterReader.UnsupportedSource", //$NON-NLS-1$
                input == null ? null : input.getClass().getName()));
    }

    private Reader getReader(StreamSource input, String encoding) throws SAXException {
        if (input.getReader() != null) {
            return input.getReader();
        } else if (input.getInputStream() != null) {
            return getReader(input.getInputStream(), encoding);
        } else if (input.getSystemId() == null) {
            throw new SAXException(Messages.getMessage("SaxCharacterReader.UnsupportedStreamSource")); //$NON-NLS-1$
        }
        try {
            InputStream is = new URL(input.getSystemId()).openStream();
            try {
                return getReader(is, encoding);
            } catch (SAXException e) {
                try {
                    is.close();
                } catch (IOException ignored) {
                    // the original error is reported
                }
                throw e;
            }
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    private Reader getReader(ObjectSource input, String encoding) throws SAXException {
        Object content = input.getObject();
        if (content instanceof Reader) {
            return (Reader) content;
        } else if (content instanceof InputStream) {
            return getReader((InputStream) content, encoding);
        } else if (content instanceof ByteBuffer) {
            ByteBuffer buffer = ((ByteBuffer) content).duplicate();
            byte[] payload = new byte[buffer.remaining()];
            buffer.get(payload);
            return getReader(new ByteArrayInputStream(payload), encoding);
        } else if (content instanceof byte[]) {
            return getReader(new ByteArrayInputStream((byte[]) content), encoding);
        }
        throw new SAXException(Messages.getMessage("SaxCharacterReader.UnsupportedObjectSource", //$NON-NLS-1$
                content == null ? null : content.getClass().getName()));
    }

    private Reader getReader(InputStream is, String encoding) throws SAXException {
        try {
            return encoding == null ? new InputStreamReader(is) : new InputStreamReader(is, encoding);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }
}
