package org.talend.transform.runtime.lib;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Passes SAX events to a content handler without the representation namespaces
 * ("urn:valtano:rep:..." set by the non-XML readers): elements and attributes in such a namespace
 * go on with no namespace and their local name, and the prefix mappings of these namespaces are
 * dropped. All other events go on unchanged.
 */
public class RepNamespaceFilter extends XMLFilterImpl {

    private static final String REP_NAMESPACE_PREFIX = "urn:valtano:rep:"; //$NON-NLS-1$

    /** The representation prefixes in scope, with how many of their declarations are open. */
    private final Map<String, Integer> _repDepth = new HashMap<>();

    public RepNamespaceFilter(ContentHandler handler) {
        setContentHandler(handler);
    }

    private static boolean isRepNamespace(String uri) {
        return uri != null && uri.startsWith(REP_NAMESPACE_PREFIX);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        if (isRepNamespace(uri)) {
            _repDepth.merge(prefix, 1, Integer::sum);
        } else {
            super.startPrefixMapping(prefix, uri);
        }
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        if (!_repDepth.containsKey(prefix)) {
            super.endPrefixMapping(prefix);
        } else {
            _repDepth.computeIfPresent(prefix, (p, depth) -> depth > 1 ? depth - 1 : null);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        if (isRepNamespace(uri)) {
            super.startElement("", localName, localName, filter(atts)); //$NON-NLS-1$
        } else {
            super.startElement(uri, localName, qName, filter(atts));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (isRepNamespace(uri)) {
            super.endElement("", localName, localName); //$NON-NLS-1$
        } else {
            super.endElement(uri, localName, qName);
        }
    }

    /**
     * Returns the attributes unchanged unless one is in a representation namespace.
     */
    private static Attributes filter(Attributes atts) {
        if (atts == null) {
            return null;
        }
        AttributesImpl filtered = null;
        for (int i = 0; i < atts.getLength(); i++) {
            if (isRepNamespace(atts.getURI(i))) {
                if (filtered == null) {
                    filtered = new AttributesImpl(atts);
                }
                String localName = atts.getLocalName(i);
                filtered.setAttribute(i, "", localName, localName, atts.getType(i), atts.getValue(i)); //$NON-NLS-1$
            }
        }
        return filtered == null ? atts : filtered;
    }
}
