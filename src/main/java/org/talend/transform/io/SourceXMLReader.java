package org.talend.transform.io;

import java.io.IOException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * An XMLReader whose input is bound when it is built, so {@link #parse()} needs no argument.
 */
public interface SourceXMLReader extends XMLReader {

    void parse() throws IOException, SAXException;
}
