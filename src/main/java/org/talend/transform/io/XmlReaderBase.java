/*
 * Holds the SAX handlers, features and properties of an XMLReader in fields and two maps, leaving
 * parsing to subclasses. Each getter returns what its setter last stored, and no setter rejects a
 * name.
 */
package org.talend.transform.io;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.XMLReader;

/**
 * The XMLReader plumbing of the project's readers: the handlers, features and properties are kept
 * as they are set. Only the features set read as true.
 */
public abstract class XmlReaderBase implements XMLReader {

    /**
     * Protected so a subclass's parse can send its SAX events here; null until setContentHandler
     * is called.
     */
    protected ContentHandler _contentHandler;

    private ErrorHandler _errorHandler;

    private DTDHandler _dtdHandler;

    private EntityResolver _entityResolver;

    /**
     * Keyed by feature name; setting the same name again replaces the earlier value.
     */
    protected final Map<String, Boolean> _features = new HashMap<>();

    protected final Map<String, Object> _properties = new HashMap<>();

    @Override
    public boolean getFeature(String name) {
        // A name never set maps to null, which is not Boolean.TRUE, so it reads as false.
        return Boolean.TRUE.equals(_features.get(name));
    }

    @Override
    public void setFeature(String name, boolean value) {
        _features.put(name, value);
    }

    @Override
    public Object getProperty(String name) {
        // Null both for a property never set and for one set to null.
        return _properties.get(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        // A null value is kept as an entry rather than removing the key.
        _properties.put(name, value);
    }

    @Override
    public void setEntityResolver(EntityResolver resolver) {
        _entityResolver = resolver;
    }

    @Override
    public EntityResolver getEntityResolver() {
        return _entityResolver;
    }

    @Override
    public void setDTDHandler(DTDHandler handler) {
        _dtdHandler = handler;
    }

    @Override
    public DTDHandler getDTDHandler() {
        return _dtdHandler;
    }

    @Override
    public void setContentHandler(ContentHandler handler) {
        _contentHandler = handler;
    }

    @Override
    public ContentHandler getContentHandler() {
        return _contentHandler;
    }

    @Override
    public void setErrorHandler(ErrorHandler handler) {
        _errorHandler = handler;
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return _errorHandler;
    }
}
