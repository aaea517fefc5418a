package org.talend.transform.io.csv;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Map;

import javax.xml.transform.Result;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.CsvRepConfig;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfigException;
import org.talend.transform.io.utils.StreamResultUtils;

/**
 * Creates the writers of the CSV representation. A Writer of the result is used as is; otherwise
 * its output stream, or else the file of its system id (a file URI), is written in the configured
 * charset.
 */
public class CsvSaxWriterFactory implements SaxWriterFactory {

    @Override
    public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
        return CsvSaxReaderFactory.createConfiguration((CsvRepConfig) elemIOConfig.getRepConfig());
    }

    @Override
    public SaxWriter getWriter(RepConfiguration config, Schema schema, Map<String, Object> executionProperties,
            Result result) {
        CsvConfiguration csvConfig = (CsvConfiguration) config;
        Writer writer = StreamResultUtils.getWriter(result);
        if (writer != null) {
            return new CsvSaxWriter(schema, writer, csvConfig);
        }
        OutputStream outputStream = StreamResultUtils.getOutputStreamOrFile(result);
        if (outputStream == null) {
            throw new IOConfigException(Messages.getMessage("CsvSaxWriterFactory.UnsupportedResult",
                    result == null ? null : result.getClass().getName()));
        }
        return new CsvSaxWriter(schema, outputStream, csvConfig);
    }
}
