/*
 * Builds IDoc readers. getConfiguration turns an element configuration into a
 * SapIDocsConfiguration, and getReader casts it back before building a reader for the schema.
 */
package org.talend.transform.io.idocs;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.config.ElementIOConfig;

/**
 * An implementation of a ${@link SaxReaderFactory} SAP IDocs representation.
 */
public class SapIDocsSaxReaderFactory implements SaxReaderFactory {

	/** {@inheritDoc} */
	@Override
	public RepConfiguration getConfiguration(ElementIOConfig elemConfig,
			Schema schema) {
		return SapIDocsConfiguration.from(elemConfig);
	}

	/** {@inheritDoc} */
	@Override
	public SaxReader getReader(RepConfiguration config, Schema schema,
			Map<String, Object> executionProperties) {
		// The cast requires the configuration produced by getConfiguration.
		final SapIDocsSaxReader reader = new SapIDocsSaxReader(schema,
				(SapIDocsConfiguration) config, executionProperties);
		// Sets the IDocs namespace and prefix before returning.
		return reader.setXmlNamespace("urn:valtano:rep:idocs").setXmlNamespacePrefix(
				"IDocs");

	}
}
