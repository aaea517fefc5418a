/*
 * Runs a map by having the source reader parse its input and send the resulting SAX events to a
 * content handler. execute passes in the caller's handler directly. executeToStream performs the
 * same run inside a pipe producer, using the callback's writer, and returns an input stream. Both
 * paths go through executeInternal, which wraps parse failures in XQueryRunException and logs
 * elapsed time at debug level. Converting sequences and values is unsupported.
 */
package org.talend.transform.runtime.lib.xquery;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.SourceXMLReader;
import org.talend.transform.io.utils.PipeStreamUtils;
import org.talend.transform.runtime.base.map.executor.OutputStreamCallback;
import org.talend.transform.runtime.common.MapExecutionException;
import org.talend.transform.runtime.lib.Messages;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class XQueryIsoExecImpl implements XQueryExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(XQueryIsoExecImpl.class);

    @Override
    public List<Object> sequenceToList(Object sequenceOfValues) {
        throw new UnsupportedOperationException(
                Messages.getMessage("XQueryIsoExecImpl.unsupportedOperation"));
    }

    @Override
    public String valueToString(Object obj) {
        throw new UnsupportedOperationException(
                Messages.getMessage("XQueryIsoExecImpl.unsupportedOperation"));
    }

    @Override
    public void execute(SourceXMLReader reader, ContentHandler writer) {
        executeInternal(reader, writer);
    }

    @Override
    public InputStream executeToStream(final SourceXMLReader reader,
            final OutputStreamCallback callback) throws IOException {
        return PipeStreamUtils.get(new PipeStreamUtils.PipeProducer() {

            @Override
            public void execute(OutputStream out) throws IOException {
                callback.starting();
                try {
                    executeInternal(reader, callback.getWriter(out));
                } catch (Exception e) {
                    callback.setException(e);
                } finally {
                    try {
                        // done runs even after a failure. A MapExecutionException from it is
                        // wrapped in IOException, the only checked exception this method may
                        // throw.
                        callback.done();
                    } catch (MapExecutionException e) {
                        throw new IOException(e);
                    }
                }
            }
        });
    }

    @Override
    public List<List<String>> getValueSets() {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    private void executeInternal(SourceXMLReader reader, ContentHandler writer) {
        long start = System.currentTimeMillis();
        try {
            // The handler must be set before parse so the events reach the writer.
            reader.setContentHandler(writer);
            reader.parse();
        } catch (SAXException | IOException e) {
            throw new XQueryRunException(e);
        } finally {
            // Runs in finally so the elapsed time is logged on failure as well.
            long end = System.currentTimeMillis();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Iso Map Execution elapse time: {} ms", (end - start));
            }
        }
    }
}
