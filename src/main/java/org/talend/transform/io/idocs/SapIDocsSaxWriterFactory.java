package org.talend.transform.io.idocs;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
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
 * An implementation of a ${@link SaxWriterFactory} SAP IDocs representation. A Writer of the
 * result is used as is; otherwise its output stream, or else the file of its system id (a file
 * URI), is written in the configured encoding.
 */
public class SapIDocsSaxWriterFactory implements SaxWriterFactory {

	/** {@inheritDoc} */
	@Override
	public RepConfiguration getConfiguration(ElementIOConfig elemConfig, Schema schema) {
		return SapIDocsConfiguration.from(elemConfig);
	}

	/** {@inheritDoc} */
	@Override
	public SaxWriter getWriter(RepConfiguration config, Schema schema, Map<String, Object> executionProperties,
			Result result) {
		SapIDocsConfiguration idocConfig = (SapIDocsConfiguration) config;
		Writer writer = StreamResultUtils.getWriter(result);
		if (writer != null) {
			return new SapIDocsSaxWriter(schema, writer, idocConfig, executionProperties);
		}
		OutputStream outputStream = StreamResultUtils.getOutputStreamOrFile(result);
		if (outputStream == null) {
			throw new IOConfigException(Messages.getMessage("SapIDocsSaxWriterFactory.UnsupportedResult",
					result == null ? null : result.getClass().getName()));
		}
		return new SapIDocsSaxWriter(schema, outputStream, idocConfig, executionProperties);
	}
}
