/*
 * Adapts a JAXP Source to a namespace-aware SAX parse that forwards events to the handlers set on
 * this filter. A DOM tree goes through an identity transformer to the content handler. An
 * ObjectSource payload or any other source becomes an InputSource for the parser. External
 * entities and external DTD loading are switched off when the parser is built.
 */
package org.talend.transform.io.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.SaxReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Reads XML with the JDK's namespace-aware SAX parser and passes its events on to the handlers
 * set on this reader. Accepts StreamSource, SAXSource, DOMSource and ObjectSource holding XML text
 * (String), a Reader, an InputStream or bytes.
 */
public class XmlSaxReader extends XMLFilterImpl implements SaxReader {

    /**
     * One factory is shared by all instances; each constructor call creates its own parser from
     * it.
     */
    private static final SAXParserFactory PARSER_FACTORY = SAXParserFactory.newInstance();

    static {
        // Set once, before any parser is created, so every parser reports namespace URIs and local
        // names.
        PARSER_FACTORY.setNamespaceAware(true);
    }

    public XmlSaxReader() {
        try {
            XMLReader reader = PARSER_FACTORY.newSAXParser().getXMLReader();
            // These features stop the parser from reading external entities or an external DTD. A
            // feature the parser does not support throws SAXException, which is rethrown as
            // IllegalStateException.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            setParent(reader);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void parse(Source source) throws IOException, SAXException {
        if (source instanceof DOMSource) {
            try {
                // A DOM tree is not parsed. An identity transform replays it as SAX events, and
                // only the content handler receives them.
                TransformerFactory.newInstance().newTransformer().transform(source, new SAXResult(getContentHandler()));
            } catch (TransformerException e) {
                throw new SAXException(e);
            }
            return;
        }
        // sourceToInputSource returns null for a Source it cannot convert, which leads to the
        // UnsupportedSource error below.
        InputSource inputSource = source instanceof ObjectSource ? toInputSource((ObjectSource) source)
                : SAXSource.sourceToInputSource(source);
        if (inputSource == null) {
            throw new SAXException(Messages.getMessage("XmlSaxReader.UnsupportedSource",
                    source == null ? null : source.getClass().getName()));
        }
        parse(inputSource);
    }

    private InputSource toInputSource(ObjectSource source) throws SAXException {
        Object o = source.getObject();
        InputSource inputSource;
        if (o instanceof String) {
            inputSource = new InputSource(new StringReader((String) o));
        } else if (o instanceof Reader) {
            inputSource = new InputSource((Reader) o);
        } else if (o instanceof InputStream) {
            inputSource = new InputSource((InputStream) o);
        } else if (o instanceof byte[]) {
            inputSource = new InputSource(new ByteArrayInputStream((byte[]) o));
        } else {
            throw new SAXException(Messages.getMessage("XmlSaxReader.UnsupportedObjectSource",
                    o == null ? null : o.getClass().getName()));
        }
        // The system id lets the parser resolve relative references and name the document in error
        // messages.
        inputSource.setSystemId(source.getSystemId());
        return inputSource;
    }

    /** XML elements keep their own names: nothing to set. */
    @Override
    public SaxReader setXmlNamespace(String namespace) {
        return this;
    }

    /** XML elements keep their own prefixes: nothing to set. */
    @Override
    public SaxReader setXmlNamespacePrefix(String prefix) {
        return this;
    }
}
