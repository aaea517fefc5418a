/*
 * Turns a javax.xml.transform Source into a BytesStream for COBOL reading. The Source is first
 * resolved to a buffered InputStream, taken from a StreamSource's stream, system id URL or reader,
 * or from an ObjectSource holding an InputStream, ByteBuffer or byte array. That stream is then
 * wrapped in a CRLF-converting or plain InputBytesStream, as the configuration asks, and
 * optionally in two DWBytesStream layers. A null or unsupported source is reported as a
 * SAXException.
 */
package org.talend.transform.io.cobol;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.utils.ReaderInputStream;
import org.xml.sax.SAXException;

public class BytesStreamFactory {

    public static BytesStream create(CobolConfiguration config, Source input) throws SAXException {
        String systemId = input.getSystemId();
        // Only a StreamSource carries a public id; any other source passes null.
        String publicId = (input instanceof StreamSource) ? ((StreamSource) input).getPublicId() : null;
        InputStream is = getInputStream(input);
        InputBytesStream ibs = null;
        if (config.isInputReplaceAllCRLFWithLF()) {
            ibs = new CRLFtoLFBytesStream(is, systemId, publicId); // \r\n -> \n
        } else {
            ibs = new InputBytesStream(is, systemId, publicId);
        }
        if (config.getInputVariableBlockedFormat()) {
            // With variable blocked input, the base stream is wrapped twice, the outer
            // DWBytesStream reading from the inner one.
            return new DWBytesStream(new DWBytesStream(ibs));
        }
        return ibs;
    }

    private static InputStream getInputStream(Source input) throws SAXException {
        if (input == null) {
            throw new SAXException(Messages.getMessage("CobolSaxReader.NullSource")); //$NON-NLS-1$
        }

        InputStream is = null;
        if (input instanceof StreamSource) {
            is = getInputStream((StreamSource) input);
        } else if (input instanceof ObjectSource) {
            is = getInputStream((ObjectSource) input);
        } else {
            throw new SAXException(Messages.getMessage("CobolSaxReader.UnsupportedSource", //$NON-NLS-1$
                    input.getClass().getName()));
        }
        // An existing BufferedInputStream is reused rather than wrapped again.
        return (is instanceof BufferedInputStream) ? is : new BufferedInputStream(is);
    }

    private static InputStream getInputStream(StreamSource input) throws SAXException {
        try {
            InputStream is = null;

            // Precedence is stream, then system id, then reader, so a reader is ignored whenever a
            // system id is also set.
            if (input.getInputStream() != null) {
                is = input.getInputStream();
            } else if (input.getSystemId() != null) {
                // A system id that is not a valid URL fails here and is rethrown as a
                // SAXException.
                URL url = new URL(input.getSystemId());
                is = url.openStream();
            } else if (input.getReader() != null) {
                // the COBOL bytes are read from an InputStream, so the reader is wrapped
                is = new ReaderInputStream(input.getReader());
            } else {
                throw new SAXException(Messages.getMessage("CobolSaxReader.UnsupportedStreamSource")); //$NON-NLS-1$
            }

            return is;
        } catch (MalformedURLException mue) {
            throw new SAXException(mue);
        } catch (IOException ioe) {
            throw new SAXException(ioe);
        }
    }

    private static InputStream getInputStream(ObjectSource input) throws SAXException {
        Object content = input.getObject();
        if (content == null) {
            throw new SAXException(Messages.getMessage("CobolSaxReader.UnsupportedObjectSource", content)); //$NON-NLS-1$
        }
        if (content instanceof InputStream) {
            return (InputStream) content;
        }
        if (content instanceof ByteBuffer) {
            // Reading from a duplicate leaves the caller's buffer position unchanged; only the
            // bytes between position and limit are copied, so position 4 and limit 10 give a
            // 6-byte stream.
            ByteBuffer buffer = ((ByteBuffer) content).duplicate();
            byte[] payload = new byte[buffer.remaining()];
            buffer.get(payload);
            return new ByteArrayInputStream(payload);
        }
        if (content instanceof byte[]) {
            // The array is wrapped without copying, so later changes to it show in the stream.
            byte[] payload = (byte[]) content;
            return new ByteArrayInputStream(payload);
        }
        throw new SAXException(Messages.getMessage("CobolSaxReader.UnsupportedObjectSource", input.getObject().getClass() //$NON-NLS-1$
                .getName()));
    }
    
}
