/*
 * Streams source XML through to a SAX handler, passing every parse event through a
 * RepNamespaceFilter, with no query evaluation. Both entry points share executeInternal: execute
 * runs it directly on the caller's writer, while executeToStream runs it inside a pipe producer
 * writing to the callback's writer and returns an InputStream over that output. Value conversion
 * methods are unsupported and no value sets exist.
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
import org.talend.transform.runtime.lib.RepNamespaceFilter;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * The XQuery iso executor passes the parsed source straight to the writer through a namespace filter,
 * without running any query.
 *
 */
public class XQueryIsoExecImpl implements XQueryExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(XQueryIsoExecImpl.class);

    @Override
    public List<Object> sequenceToList(Object sequenceOfValues) {
        // Any call throws, as this executor never builds sequences that need converting.
        throw new UnsupportedOperationException(Messages.getMessage("XQueryIsoExecImpl.unsupportedOperation")); //$NON-NLS-1$
    }

    @Override
    public String valueToString(Object obj) {
        throw new UnsupportedOperationException(Messages.getMessage("XQueryIsoExecImpl.unsupportedOperation")); //$NON-NLS-1$
    }

    @Override
    public void execute(final SourceXMLReader reader, final ContentHandler writer) {
        executeInternal(reader, writer);
    }

    @Override
    public InputStream executeToStream(final SourceXMLReader reader, final OutputStreamCallback callback)
            throws IOException {
        return PipeStreamUtils.get(new PipeStreamUtils.PipeProducer() {

            @Override
            public void execute(final OutputStream out) throws IOException {
                callback.starting();
                try {
                    executeInternal(reader, callback.getWriter(out));
                } catch (Exception e) {
                    // The failure goes to the callback instead of being thrown, so done() still
                    // runs and the callback decides how to report it.
                    callback.setException(e);
                } finally {
                    try {
                        // done() runs on success and failure alike; its MapExecutionException is
                        // wrapped because this producer method may only throw IOException.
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
        // XQueryIsoExecImpl produces no value sets
        return null;
    }

    private void executeInternal(final SourceXMLReader reader, final ContentHandler writer) {
        final long start = System.currentTimeMillis();

        try {
            // The filter must be installed before parse(), so the writer receives events only
            // through it.
            reader.setContentHandler(new RepNamespaceFilter(writer));
            reader.parse();
        } catch (SAXException | IOException e) {
            // Checked parse errors become unchecked, which keeps execute free of a throws clause;
            // in executeToStream they reach the catch that hands them to the callback.
            throw new XQueryRunException(e);
        } finally {
            // Timing sits in finally so the elapsed time is also logged when parsing fails.
            final long end = System.currentTimeMillis();

            if (LOG.isDebugEnabled()) {
                LOG.debug("Iso Map Execution elapse time: {} ms", (end - start)); //$NON-NLS-1$
            }
        }
    }
}
