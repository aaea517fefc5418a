package org.talend.transform.io;

import java.io.IOException;

import javax.xml.transform.Source;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A format reader turning the content of a JAXP {@link Source} into SAX events. The setters of the
 * namespace and prefix given to the emitted elements return the reader, so factories can chain
 * them.
 */
public interface SaxReader extends XMLReader {

    void parse(Source input) throws IOException, SAXException;

    SaxReader setXmlNamespace(String namespace);

    SaxReader setXmlNamespacePrefix(String prefix);
}
