package org.talend.transform.io.xml;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.CharRepConfigBase;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfigException;
import org.talend.transform.io.utils.StreamResultUtils;

/**
 * Creates writers of XML output. A StreamResult (or an ObjectResult holding a Writer or OutputStream)
 * is written through its writer, else its output stream, else the file of its system id (a file URI);
 * other results are handed to StAX.
 */
public class XmlSaxWriterFactory implements SaxWriterFactory {

    @Override
    public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
        // the output encoding is the one the element's representation config gives
        return new XmlConfiguration().setEncoding(((CharRepConfigBase<?>) elemIOConfig.getRepConfig()).getEncoding());
    }

    @Override
    public SaxWriter getWriter(RepConfiguration config, Schema schema, Map<String, Object> executionProperties,
            Result result) {
        XmlConfiguration xmlConfig = config instanceof XmlConfiguration ? (XmlConfiguration) config
                : new XmlConfiguration();
        if (!(result instanceof StreamResult) && !(result instanceof ObjectResult)) {
            return new XmlSaxWriter(result, xmlConfig);
        }
        Writer writer = StreamResultUtils.getWriter(result);
        if (writer != null) {
            return new XmlSaxWriter(writer, xmlConfig);
        }
        OutputStream outputStream = StreamResultUtils.getOutputStreamOrFile(result);
        if (outputStream == null) {
            throw new IOConfigException(Messages.getMessage("XmlSaxWriterFactory.UnsupportedResult"));
        }
        return new XmlSaxWriter(outputStream, xmlConfig);
    }
}
