package org.talend.transform.io;

import java.io.IOException;
import java.util.Map;

import javax.xml.transform.Source;

import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCacheProvider;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads an input with one representation: the top element configuration gives the schema, the
 * representation configuration and the reader, which parses the given source, or without one the
 * element's read URL.
 */
public class SingleSaxReader extends GenericSaxReader {

    private final Source _source;

    public SingleSaxReader(IOConfig ioConfig, Map<String, Object> executionProperties,
            IOConfigCacheProvider cacheProvider, ClassLoader factoryCl) {
        this(ioConfig, executionProperties, cacheProvider, factoryCl, null);
    }

    public SingleSaxReader(IOConfig ioConfig, Map<String, Object> executionProperties,
            IOConfigCacheProvider cacheProvider, ClassLoader factoryCl, Source source) {
        super(ioConfig, executionProperties, cacheProvider, factoryCl);
        _source = source;
    }

    @Override
    public void parse() throws IOException, SAXException {
        Map.Entry<String, ElementIOConfig> top = getIOConfig().getTopElementIOConfig();
        SaxReader reader = getSaxReader(top.getKey(), top.getValue());
        reader.setContentHandler(getContentHandler());
        try {
            reader.parse(_source != null ? _source : getReadURLSource(top.getKey(), top.getValue()));
        } catch (RuntimeException e) {
            if (!(e instanceof Locator) || ((Locator) e).getLineNumber() <= 0) {
                throw e;
            }
            // A reader's own exception that knows where the input is wrong (JsonSaxReaderException) is a
            // fatal error of the parse, handed to the error handler as the XML parser does.
            SAXParseException spe = new SAXParseException(e.getMessage(), (Locator) e, e);
            if (getErrorHandler() != null) {
                getErrorHandler().fatalError(spe);
            }
            throw spe;
        }
    }
}
