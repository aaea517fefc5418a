package org.talend.transform.io.utils;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.talend.transform.io.ObjectResult;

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
}
