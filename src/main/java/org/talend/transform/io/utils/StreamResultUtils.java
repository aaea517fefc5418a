package org.talend.transform.io.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.config.IOConfigException;

/**
 * Gets the writer or output stream of a Result: a StreamResult's, or the object of an ObjectResult
 * that holds one.
 */
public final class StreamResultUtils {

    private StreamResultUtils() {
    }

    /** The writer of a StreamResult or ObjectResult, or null. */
    public static Writer getWriter(Result result) {
        if (result instanceof ObjectResult) {
            Object o = ((ObjectResult) result).getObject();
            return o instanceof Writer ? (Writer) o : null;
        }
        return result instanceof StreamResult ? ((StreamResult) result).getWriter() : null;
    }

    /** The output stream of a StreamResult or ObjectResult, or null. */
    public static OutputStream getOutputStream(Result result) {
        if (result instanceof ObjectResult) {
            Object o = ((ObjectResult) result).getObject();
            return o instanceof OutputStream ? (OutputStream) o : null;
        }
        return result instanceof StreamResult ? ((StreamResult) result).getOutputStream() : null;
    }

    /**
     * The output stream of the result or, without one, a stream on the file its system id names (a
     * file URI); null when there is neither.
     */
    public static OutputStream getOutputStreamOrFile(Result result) {
        OutputStream outputStream = getOutputStream(result);
        if (outputStream == null && result != null && result.getSystemId() != null) {
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(new File(new URI(result.getSystemId()))));
            } catch (FileNotFoundException | URISyntaxException e) {
                throw new IOConfigException(e);
            }
        }
        return outputStream;
    }
}
