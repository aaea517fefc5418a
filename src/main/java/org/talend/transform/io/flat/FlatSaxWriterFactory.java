/*
 * Builds the writer for flat text output, reusing the reader factory's configuration so reading
 * and writing share one set of settings. getWriter takes a writer straight from the Result when it
 * has one. Otherwise it wraps the Result's output stream in the configured encoding. It then
 * passes the schema, configuration and writer to FlatSaxWriter, and throws IOConfigException if
 * neither a writer nor a stream was obtained.
 */
package org.talend.transform.io.flat;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Map;

import javax.xml.transform.Result;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfigException;
import org.talend.transform.io.utils.StreamResultUtils;

/**
 * Create the {@link FlatSaxWriter}. The configuration is the one of the reader: the same schema
 * properties describe the text read and written.
 */
public class FlatSaxWriterFactory implements SaxWriterFactory {

    @Override
    public RepConfiguration getConfiguration(final ElementIOConfig elemIOConfig, final Schema schema) {
        return new FlatSaxReaderFactory().getConfiguration(elemIOConfig, schema);
    }

    /**
     * The result must hold a Writer, or an OutputStream written in the configured encoding.
     */
    @Override
    public SaxWriter getWriter(final RepConfiguration config, final Schema schema,
            final Map<String, Object> executionProperties, final Result result) {
        // The configuration must be a FlatConfiguration, such as one returned by getConfiguration;
        // any other type fails here with ClassCastException.
        FlatConfiguration flatConfig = (FlatConfiguration) config;
        Writer writer = StreamResultUtils.getWriter(result);
        if (writer == null) {
            OutputStream outputStream = StreamResultUtils.getOutputStream(result);
            if (outputStream != null) {
                try {
                    // An encoding name that Java does not support comes back as IOConfigException
                    // rather than UnsupportedEncodingException.
                    writer = new OutputStreamWriter(outputStream, flatConfig.getEncodingOrDefault());
                } catch (UnsupportedEncodingException e) {
                    throw new IOConfigException(e);
                }
            }
        }
        // Still null when the Result held neither form; the message names the Result's class, or
        // null if there was no Result.
        if (writer == null) {
            throw new IOConfigException(Messages.getMessage("FlatSaxWriter.UnsupportedResult", //$NON-NLS-1$
                    result == null ? null : result.getClass().getName()));
        }
        return new FlatSaxWriter(schema, flatConfig, writer);
    }
}
