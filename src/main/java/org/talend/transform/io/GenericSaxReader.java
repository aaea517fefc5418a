package org.talend.transform.io;

import java.io.IOException;
import java.util.Map;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCacheProvider;
import org.talend.transform.io.config.IOConfigUtils;
import org.talend.transform.runtime.common.StatusSectionProvider;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Top level reader of an input configuration: creates the format readers of its elements, with
 * the factories of their representations, and hands them this reader's handlers.
 * {@link #parse(InputSource)} and {@link #parse(String)} ignore their argument and read the bound
 * input, like {@link #parse()}.
 */
public abstract class GenericSaxReader extends XmlReaderBase implements SourceXMLReader {

    private final IOConfig _ioConfig;

    private final Map<String, Object> _executionProperties;

    private final IOConfigCacheProvider _cacheProvider;

    private final ClassLoader _factoryCl;

    private boolean _ignoreSkipLines;

    private StatusSectionProvider _statusSectionProvider;

    public GenericSaxReader(IOConfig ioConfig, Map<String, Object> executionProperties,
            IOConfigCacheProvider cacheProvider, ClassLoader factoryCl) {
        _ioConfig = ioConfig;
        _executionProperties = executionProperties;
        _cacheProvider = cacheProvider;
        _factoryCl = factoryCl;
    }

    /**
     * With true, the configured count of lines to skip is ignored (representations that skip
     * lines only). The representation configuration is shared through the cache provider, so the
     * setting stays on it.
     */
    public void ignoreSkipLines(boolean ignoreSkipLines) {
        _ignoreSkipLines = ignoreSkipLines;
    }

    public IOConfig getIOConfig() {
        return _ioConfig;
    }

    public Map<String, Object> getExecutionProperties() {
        return _executionProperties;
    }

    /**
     * The last reader created that builds status sections (an X12 reader with trackSections); null
     * before the parse and for other readers.
     */
    public StatusSectionProvider getStatusSectionProvider() {
        return _statusSectionProvider;
    }

    /**
     * A reader of the element, given this reader's handlers, features and properties.
     */
    protected SaxReader getSaxReader(String elemPath, ElementIOConfig elemIOConfig) throws SAXException {
        Schema schema = _cacheProvider.getSchemaFromConfig(elemPath, elemIOConfig);
        RepConfiguration config = _cacheProvider.getConfiguration(elemPath, elemIOConfig);
        if (_ignoreSkipLines) {
            config.setIgnoreSkipLines(true);
        }
        SaxReaderFactory factory = IOConfigUtils.getReaderFactory(elemIOConfig, _factoryCl);
        SaxReader reader = factory.getReader(config, schema, _executionProperties);
        if (reader instanceof StatusSectionProvider) {
            _statusSectionProvider = (StatusSectionProvider) reader;
        }
        if (getErrorHandler() != null) {
            reader.setErrorHandler(getErrorHandler());
        }
        if (getDTDHandler() != null) {
            reader.setDTDHandler(getDTDHandler());
        }
        if (getEntityResolver() != null) {
            reader.setEntityResolver(getEntityResolver());
        }
        for (Map.Entry<String, Boolean> feature : _features.entrySet()) {
            reader.setFeature(feature.getKey(), feature.getValue());
        }
        for (Map.Entry<String, Object> property : _properties.entrySet()) {
            reader.setProperty(property.getKey(), property.getValue());
        }
        return reader;
    }

    /**
     * The source on the element's read URL; a SAXException when there is none.
     */
    protected Source getReadURLSource(String elemPath, ElementIOConfig elemIOConfig) throws SAXException {
        Source source = IOConfigUtils.getReadURLSource(elemIOConfig, _executionProperties);
        if (source == null) {
            throw new SAXException("No input source is given and the element " + elemPath + " has no read URL");
        }
        return source;
    }

    @Override
    public void parse(InputSource input) throws IOException, SAXException {
        parse();
    }

    @Override
    public void parse(String systemId) throws IOException, SAXException {
        parse();
    }
}
