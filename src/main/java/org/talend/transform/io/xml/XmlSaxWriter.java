/*
 * Serializes a stream of SAX events into XML through a StAX XMLStreamWriter built over an output
 * stream, writer or Result. The element callbacks keep a stack of open local names, which is used
 * both to detect the root element and to report the current path. Two namespace collections are
 * kept: the namespaces read from the XmlConfiguration at startDocument, and a stack of mappings
 * currently bound on the writer. Configured namespaces are bound when the root opens and released
 * only when it closes, while mappings from startPrefixMapping are bound unless already configured
 * and released by endPrefixMapping. Callers must follow SAX order: startDocument first, balanced
 * start and end elements, then endDocument to flush.
 */
package org.talend.transform.io.xml;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;

import org.talend.transform.common.utils.StringUtils;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterContextStatus;
import org.talend.transform.io.SaxWriterErrorHandler;
import org.talend.transform.io.SaxWriterException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlSaxWriter extends DefaultHandler implements SaxWriter, SaxWriterContextStatus
{
    /**
     * Shared by every instance and configured once when the class loads. Repairing mode lets the
     * writer emit xmlns declarations itself for URIs passed to writeStartElement and
     * writeAttribute, and the URI-only element and attribute writes below rely on that.
     */
    private static final XMLOutputFactory XML_OUTPUT_FACTORY = XMLOutputFactory.newInstance();

    static
    {
        XML_OUTPUT_FACTORY.setProperty( XMLOutputFactory.IS_REPAIRING_NAMESPACES, true);
    }
    
    private static final String XML_VERSION = "1.0";
    private static final String EMPTY_STRING = "";

    private static final String DEFAULT_XML_PREFIX = "default";
    /**
     * Prefixes spelled "default" or "default_" are turned by fixPrefix into the empty prefix,
     * meaning the default namespace.
     */
    private static final String DEFAULT_OUTPUT_XML_PREFIX = DEFAULT_XML_PREFIX + "_";
    
    private final XMLStreamWriter _xmlWriter;
    private final XmlConfiguration _repConfig;

    /**
     * Local names of the open elements, with the root at the bottom; an empty stack means no
     * element is open, which startElement and endElement use to spot the root.
     */
    private Stack<String> _hierarchy = new Stack<String>();
    /**
     * Namespaces from the configuration in map order; entries with the same prefix and URI
     * collapse to one.
     */
    private Set<NamespaceAndPrefix> _configuredNamespaces = new LinkedHashSet<NamespaceAndPrefix>();
    /**
     * Mappings currently bound on the writer, in the order they were started.
     */
    private Stack<NamespaceAndPrefix> _startedNamespaces = new Stack<NamespaceAndPrefix>();
    private SaxWriterErrorHandler _errorHandler;

    public XmlSaxWriter( OutputStream outputStream )
    {
        this( outputStream, new XmlConfiguration() );
    }

    public XmlSaxWriter( Writer writer )
    {
        this( writer, new XmlConfiguration() );
    }

    public XmlSaxWriter( Result result )
    {
        this( result, new XmlConfiguration() );
    }

    public XmlSaxWriter( OutputStream outputStream, XmlConfiguration repConfig )
    {
        _repConfig = repConfig;

        try
        {
            // Only this variant passes the configured encoding to the writer; the Writer and
            // Result variants leave encoding to their target.
            _xmlWriter = XML_OUTPUT_FACTORY.createXMLStreamWriter( outputStream, repConfig.getEncoding() );
        }
        catch (XMLStreamException e)
        {
            // The constructor declares no checked exceptions, so factory failures are wrapped in
            // the unchecked SaxWriterException.
            throw new SaxWriterException( Messages.getMessage( "XmlSaxWriter.XMLWriterCreationFailed" ), this, e );
        }
    }

    public XmlSaxWriter( Writer writer, XmlConfiguration repConfig )
    {
        _repConfig = repConfig;

        try
        {
            _xmlWriter = XML_OUTPUT_FACTORY.createXMLStreamWriter( writer );
        }
        catch (XMLStreamException e)
        {
            throw new SaxWriterException( Messages.getMessage( "XmlSaxWriter.XMLWriterCreationFailed" ), this, e );
        }
    }

    public XmlSaxWriter( Result result, XmlConfiguration repConfig )
    {
        _repConfig = repConfig;

        try
        {
            _xmlWriter = XML_OUTPUT_FACTORY.createXMLStreamWriter( result );
        }
        catch (XMLStreamException e)
        {
            throw new SaxWriterException(Messages.getMessage("XmlSaxWriter.XMLWriterCreationFailed"), this, e);
        }
    }

    @Override
    public void startDocument() throws SAXException
    {
        try
        {
            // The declaration is optional, but the configured namespaces below are collected
            // either way so they still get bound at the root.
            if (!_repConfig.getOmitXMLDeclaration())
            {
                _xmlWriter.writeStartDocument( _repConfig.getEncoding(), XML_VERSION );
            }

            setConfiguredNamespaces(_repConfig.getNamespaces());
        }
        catch (XMLStreamException e)
        {
            throw new SaxWriterException(Messages.getMessage("XmlSaxWriter.StartDocumentFailed"), this, e);
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        final String fixedPrefix = fixPrefix(prefix);

        NamespaceAndPrefix nsp = new NamespaceAndPrefix(fixedPrefix, uri);
        // A mapping that is already configured is bound at the root and must not be started again
        // here; equality compares both prefix and URI, so the same prefix with a different URI
        // still goes through.
        if (_configuredNamespaces.contains(nsp))
        {
            return;
        }
        
        startPrefixMapping(nsp);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException
    {
        final String fixedPrefix = fixPrefix(prefix);

        // try to find the prefix mapping in the configured namespaces
        Optional<NamespaceAndPrefix> opt = optNamespaceByPrefix(_configuredNamespaces, fixedPrefix);
        if (opt.isPresent())
        {
            // nothing to do, keep the prefix mapping from being removed
            return;
        }

        // try to find the prefix mapping in the started namespaces
        opt = optNamespaceByPrefix(_startedNamespaces, fixedPrefix);
        if (opt.isPresent())
        {
            endPrefixMapping(opt.get());
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException
    {
        try
        {
            // When we enter a root tag, we must start the namespaces prefix mapping found in the configuration.
            // Calling startPrefixMapping on the writer out of a root tag fails
            if (_hierarchy.isEmpty())
            {
                startDeclaredNamespaces();
            }
            
            // Pushed before the attributes are written, so writeAttributes sees a size of 1 while
            // handling the root element.
            _hierarchy.push(localName);

            // An empty result, which also covers a "default" or "default_" prefix in qName,
            // selects the unprefixed branches below.
            final String prefix = fixPrefix(StringUtils.getPrefix(qName));

            if (EMPTY_STRING.equals(prefix))
            {
                if (EMPTY_STRING.equals(namespaceURI))
                {
                    // no prefix no namespace
                    _xmlWriter.writeStartElement(localName);
                }
                else
                {
                    // no prefix, have a namespace for the default namespace
                    _xmlWriter.writeStartElement(prefix, localName, namespaceURI);
                }
            }
            else
            {
                // prefix in use so it must be managed by the context
                _xmlWriter.writeStartElement(namespaceURI, localName);
            }

            if (attrs != null)
            {
                writeAttributes(attrs);
            }
        }
        catch (XMLStreamException e)
        {
            throw new SaxWriterException(Messages.getMessage("XmlSaxWriter.StartElementFailed"), this, e);
        }
    }

    @Override
    public void characters(char[] chars, int start, int len) throws SAXException
    {
        try
        {
            _xmlWriter.writeCharacters(chars, start, len);
        }
        catch (XMLStreamException e)
        {
            throw new SaxWriterException(Messages.getMessage("XmlSaxWriter.WriteCharactersFailed"), this, e);
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        // Whitespace is passed through as ordinary text, so it reaches the output unchanged.
        characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        try 
        {
            _xmlWriter.writeEndElement();
        }
        catch (XMLStreamException e)
        {
            throw new SaxWriterException(Messages.getMessage("XmlSaxWriter.EndElementFailed"), this, e);
        }

        // Popped only after the end tag is written; if that write fails, the element stays on the
        // stack and reportStatus still shows it.
        _hierarchy.pop();
        
        // When we close the root tag, we must end the prefix mapping found in the configuration.
        // If we do the end of the prefix mapping in endPrefixMapping, we break the start mapping
        // that are currently opened at the level > to the level of the root tag.
        if (_hierarchy.isEmpty())
        {
            endConfiguredNamespaces();
        }
    }

    @Override
    public void endDocument() throws SAXException
    {
        try
        {
            _xmlWriter.writeEndDocument();
            // Flushing pushes buffered output to the target; neither the writer nor the underlying
            // stream is closed here.
            _xmlWriter.flush();
        }
        catch (XMLStreamException e)
        {
            throw new SaxWriterException(Messages.getMessage( "XmlSaxWriter.EndDocumentFailed"), this, e);
        }
    }

    // -------------------------------------------------

    /*
     * Write the attributes, skipping xml and talend internal attributes
     */
    private void writeAttributes(Attributes attrs) throws XMLStreamException
    {
        for (int i = 0; i < attrs.getLength(); i++)
        {
            String localName = attrs.getLocalName(i);

            // skip xml and talend internal attributes
            if (!isInternalXmlAttribute(localName))
            {
                String uri = attrs.getURI(i);
                String qName = attrs.getQName(i);
                String value = attrs.getValue(i);
                
                // With DOM the uri and localName are always an empty string. 
                // In this case we use qName as the localName  
                if (uri != null && uri.length() != 0)
                {
                    String prefix = fixPrefix(StringUtils.getPrefix(qName));
                    
                    if (EMPTY_STRING.equals(prefix))
                    {
                        // no prefix, attribute in a namespace
                        
                        if (qName.contains(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI) &&
                                !_repConfig.isConfiguredNamespace(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI))
                        {
                            // Binds the conventional "xsi" prefix so the repairing writer uses it
                            // instead of generating one; this is skipped when the configuration
                            // already binds that URI.
                            _xmlWriter.setPrefix("xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
                        }
                        
                        // With repairing on, the writer finds or declares a prefix for uri itself.
                        _xmlWriter.writeAttribute(uri, localName, value);
                    }
                    else
                    {
                        // prefix in use so it must be managed by the context
                        _xmlWriter.writeAttribute(prefix, uri, localName, value);
                    }
                }
                else
                {
                    // no prefix 
                    if (localName == null || localName.length() == 0)
                    {
                        // use qName as the localName
                        localName = qName;
                    }
                    
                    // Only attributes on the root take the default namespace. For example, with a
                    // started ('', "urn:a") mapping, an unqualified id on the root is written with
                    // URI urn:a, while the same attribute on a child stays unqualified.
                    if (_hierarchy.size() == 1)
                    {
                        // We use the the default namespace URI fetched from the context
                        String defaultUri = getDefaultNamespace();
                        
                        // Null means no unprefixed mapping has been started, so the attribute is
                        // written without a namespace.
                        if (defaultUri == null)
                        {
                            _xmlWriter.writeAttribute( localName, value);
                        }
                        else
                        { 
                            _xmlWriter.writeAttribute(defaultUri, localName, value);
                        }
                    }
                    else
                    {
                        _xmlWriter.writeAttribute( localName, value);
                    }
                }
            }
        }
    }

    @Override
    public void setErrorHandler(SaxWriterErrorHandler handler)
    {
        _errorHandler = handler;
    }

    @Override
    public SaxWriterErrorHandler getErrorHandler()
    {
        return _errorHandler;
    }

    @Override
    public String reportStatus()
    {
        StringBuilder sb = new StringBuilder();
        
        // Builds the path of open elements from root to innermost; for example, a stack of order
        // then line gives "/order/line", and an empty stack gives an empty string.
        for (int i = 0; i < _hierarchy.size(); i++)
        {
            sb.append("/");
            sb.append( _hierarchy.get(i) );                
        }
        return sb.toString();
    }

    // ------------------------------------------

    private String fixPrefix(final String prefix)
    {
        // Both spellings of the default prefix map to the empty string, and every other prefix is
        // returned unchanged.
        return (prefix.equals(DEFAULT_XML_PREFIX) || 
                prefix.equals(DEFAULT_OUTPUT_XML_PREFIX)) ? "" : prefix;
    }

    private void startDeclaredNamespaces() throws XMLStreamException, SAXException
    {
        for (NamespaceAndPrefix nsp : _configuredNamespaces)
        {
            startPrefixMapping(nsp);
        }
    }

    private void endConfiguredNamespaces()
    {
        // Runs once the root closes and removes every configured mapping from the started stack,
        // so a later root element would bind them again.
        for (NamespaceAndPrefix nsp : _configuredNamespaces)
        {
            endPrefixMapping(nsp);
        }
    }
    
    private void startPrefixMapping(NamespaceAndPrefix nsp) throws SAXException
    {
        try {
            // The namespace was defined at a higher level in the document
            if (_startedNamespaces.contains(nsp))
            {
                return;
            }
            
            // An empty prefix, which fixPrefix produces for the "default" spellings, binds the
            // default namespace rather than a named prefix.
            if (nsp.prefix.isEmpty())
            {
                _xmlWriter.setDefaultNamespace(nsp.uri);
            }
            else
            {
                _xmlWriter.setPrefix(nsp.prefix, nsp.uri);
            }

            // Recorded only after the writer accepted the binding, so a failed call leaves the
            // stack unchanged.
            _startedNamespaces.push(nsp);
        } 
        catch (XMLStreamException e)
        {
            throw new SaxWriterException(Messages.getMessage( "XmlSaxWriter.StartPrefixMappingFailed", nsp.prefix, nsp.uri), this, e);
        }
    }

    private void endPrefixMapping(NamespaceAndPrefix nsp)
    {
        // Stack.remove drops only the first equal entry; nothing is unbound on the writer itself.
        _startedNamespaces.remove(nsp);
    }

    private String getDefaultNamespace()
    {
        // Return the first started namespace without a prefix
        for (NamespaceAndPrefix nsp : _startedNamespaces)
        {
            // Iteration runs from the bottom of the stack, so the earliest started default mapping
            // wins; for example, started ('', "urn:a") then ('', "urn:b") yields urn:a.
            if (nsp.prefix.isEmpty())
            {
                return nsp.uri;
            }
        }
        
        return null;
    }

    private void setConfiguredNamespaces(Map<String, String> namespaces) throws XMLStreamException
    {
        for (Map.Entry<String, String> entry : namespaces.entrySet())
        {
            // Configuration keys "default" and "default_" become the empty prefix; for example,
            // "default" mapped to "urn:a" is stored as ('', "urn:a").
            String prefix = fixPrefix(entry.getKey());
            _configuredNamespaces.add(new NamespaceAndPrefix(prefix, entry.getValue()));
        }
    }
    
    private Optional<NamespaceAndPrefix> optNamespaceByPrefix(Collection<NamespaceAndPrefix> coll, String prefix)
    {
        // Matches on prefix only and returns the first hit in collection order, or an empty
        // Optional when nothing matches.
        return coll.stream().filter(ns -> ns.prefix.equals(prefix)).findFirst();
    }
    
    // -------------------------------------------------------------------------------------
    
    private static class NamespaceAndPrefix
    {
        /**
         * A prefix and URI pair in which the empty prefix stands for the default namespace.
         * Equality and hashing use both fields, and the set, contains and remove calls above
         * depend on that.
         */
        final String prefix;
        final String uri;

        NamespaceAndPrefix(String prefix, String uri)
        {
            this.prefix = prefix;
            this.uri = uri;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // Null-safe: a null field hashes as 0, which matches equals treating two null fields
            // as equal.
            result = prime * result + ((prefix == null) ? 0 : prefix.hashCode());
            result = prime * result + ((uri == null) ? 0 : uri.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            
            if (obj == null)
            {
                return false;
            }
            
            if (getClass() != obj.getClass())
            {
                return false;
            }
            
            NamespaceAndPrefix other = (NamespaceAndPrefix) obj;
            if (prefix == null)
            {
                if (other.prefix != null)
                {
                    return false;
                }
            }
            else if (!prefix.equals(other.prefix))
            {
                return false;
            }
            
            if (uri == null)
            {
                if (other.uri != null)
                {
                    return false;
                }
            }
            else if (!uri.equals(other.uri))
            {
                return false;
            }
            
            return true;
        }
        
        @Override
        public String toString()
        {
            // Null fields are left out of the text; for example, prefix "p" with a null URI prints
            // "[prefix=p, ]".
            return new StringBuilder()
                    .append("[")
                    .append(prefix != null ? "prefix=" + prefix + ", " : "")
                    .append(uri != null ? "uri=" + uri : "")
                    .append("]")
                    .toString();
        }
    }
}
