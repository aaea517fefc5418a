package org.talend.transform.runtime.lib.xquery;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.xml.transform.ErrorListener;

import org.talend.transform.io.SourceXMLReader;
import org.talend.transform.io.config.XQueryRunConfig;
import org.talend.transform.io.utils.PipeStreamUtils;
import org.talend.transform.runtime.base.map.executor.OutputStreamCallback;
import org.talend.transform.runtime.common.MapExecutionException;
import org.talend.transform.runtime.lib.MapExecutorConfig;
import org.xml.sax.ContentHandler;

/**
 * Executor of a standard map: the map's XQuery is compiled once, by the first XQueryProcessor
 * the XQueryProcessorProvider finds, and each run evaluates it on the reader's input into the
 * writer.
 */
public class XQueryExecutorImpl implements XQueryExecutor {

    private final XQueryProcessor _processor;

    private final XQueryRunConfig _runConfig;

    /**
     * Compiles the map's XQuery; compile errors go to the listener and end in an
     * XQueryCompileException.
     */
    public XQueryExecutorImpl(MapExecutorConfig config, ErrorListener listener) throws XQueryCompileException {
        _processor = XQueryProcessorProvider.create();
        _processor.compile(config.getXquery(), listener);
        _runConfig = config.getXqueryRunConfig();
    }

    @Override
    public List<Object> sequenceToList(Object sequenceOfValues) {
        return _processor.sequenceToList(sequenceOfValues);
    }

    @Override
    public String valueToString(Object obj) {
        return _processor.valueToString(obj);
    }

    @Override
    public void execute(SourceXMLReader reader, ContentHandler writer) {
        _processor.run(reader, writer);
    }

    @Override
    public InputStream executeToStream(final SourceXMLReader reader, final OutputStreamCallback callback)
            throws IOException {
        return PipeStreamUtils.get(new PipeStreamUtils.PipeProducer() {

            @Override
            public void execute(final OutputStream out) throws IOException {
                callback.starting();
                try {
                    _processor.run(reader, callback.getWriter(out));
                } catch (Exception e) {
                    // Failures reach the stream consumer through the callback.
                    callback.setException(e);
                } finally {
                    try {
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
        return _runConfig == null ? null : _runConfig.getValueSets();
    }
}
