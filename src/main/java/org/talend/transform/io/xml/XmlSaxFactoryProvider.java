/*
 * Names the representation "Xml" and gives the class names of its reader and writer factories as
 * strings, not instances.
 */
package org.talend.transform.io.xml;

import org.talend.transform.io.RepSaxFactoryProvider;

/**
 * Registers the reader and writer factories of the XML representation.
 */
public class XmlSaxFactoryProvider implements RepSaxFactoryProvider {

    @Override
    public String getRepName() {
        return "Xml";
    }

    @Override
    public String getReaderFactoryClassName() {
        return XmlSaxReaderFactory.class.getName();
    }

    @Override
    public String getWriterFactoryClassName() {
        return XmlSaxWriterFactory.class.getName();
    }
}
