/*
 * Both methods ignore their arguments and return a new default XmlConfiguration or XmlSaxReader,
 * so the element config, schema and execution properties do not change how XML is read.
 */
package org.talend.transform.io.xml;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.config.ElementIOConfig;

/**
 * Creates readers of XML input.
 */
public class XmlSaxReaderFactory implements SaxReaderFactory {

    @Override
    public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
        return new XmlConfiguration();
    }

    @Override
    public SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties) {
        return new XmlSaxReader();
    }
}
