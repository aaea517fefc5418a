package org.talend.transform.io;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Base of the format readers. Beside the XMLReader plumbing of {@link XmlReaderBase}, it parses an
 * InputSource or a system id through {@link #parse(Source)} and holds helpers that emit SAX events
 * to the content handler:
 * <ul>
 * <li>element names get the namespace and prefix set with {@link #setXmlNamespace(String)} and
 * {@link #setXmlNamespacePrefix(String)} (none by default);</li>
 * <li>the names of the open elements are kept, see {@link #getXpathLocation()};</li>
 * <li>the record element path ("a/b/Record", set with {@link #setRecordElementPathToRoot(String)})
 * gives the parent elements opened by {@link #startParentElements()} ("a", "b") and the record
 * element name ("Record");</li>
 * <li>text is trimmed when the representation configuration asks for it.</li>
 * </ul>
 * When the reader is also a {@link Locator}, it is given to the content handler at startDocument.
 * The content handler must be set before any event is emitted.
 */
public abstract class AbstractSaxReader extends XmlReaderBase implements SaxReader {

    /** No attributes; must not be modified. */
    public static final AttributesImpl EMPTY_ATTR = new AttributesImpl();

    /** Marker attribute of an element standing for an empty array. */
    public static final String EMPTY_ARRAY_ATTRIBUTE = "__osdt__empty_array";

    /** Marker attribute of a null first item of an array. */
    public static final String NULL_FIRST_ARRAY_ITEM_ATTRIBUTE = "__osdt__null_first_array_item";

    /** Qualifier index attribute of qualified elements. */
    public static final String QUALIFIER_INDEX_ATTRIBUTE = "__osdtQualElemIndex";

    /** Position of a qualified element within its parent. */
    public static final String QUALIFIER_FIELD_POS_ATTRIBUTE = "__talendQualFieldPos";

    private static final String NAMESPACES_FEATURE = "http://xml.org/sax/features/namespaces";

    private final Schema _schema;

    private final RepConfiguration _repConfiguration;

    private String _xmlNamespace;

    private String _xmlNamespacePrefix;

    private final XpathLocation _xpathLocation = new XpathLocation();

    private List<String> _parentElementNames = new ArrayList<>();

    private String _recordElementName;

    public AbstractSaxReader() {
        this(null, null);
    }

    public AbstractSaxReader(Schema schema, RepConfiguration repConfiguration) {
        _schema = schema;
        _repConfiguration = repConfiguration;
        _features.put(NAMESPACES_FEATURE, Boolean.TRUE);
    }

    public Schema getSchema() {
        return _schema;
    }

    public RepConfiguration getRepConfiguration() {
        return _repConfiguration;
    }

    // ---------------------------------------------------------------------------------------------
    // XMLReader
    // ---------------------------------------------------------------------------------------------

    /**
     * The input source becomes a StreamSource with the same streams and ids.
     */
    @Override
    public void parse(InputSource input) throws IOException, SAXException {
        StreamSource source = new StreamSource();
        source.setInputStream(input.getByteStream());
        source.setReader(input.getCharacterStream());
        source.setSystemId(input.getSystemId());
        source.setPublicId(input.getPublicId());
        parse(source);
    }

    @Override
    public void parse(String systemId) throws IOException, SAXException {
        parse(new StreamSource(systemId));
    }

    @Override
    public SaxReader setXmlNamespace(String namespace) {
        _xmlNamespace = namespace;
        return this;
    }

    @Override
    public SaxReader setXmlNamespacePrefix(String prefix) {
        _xmlNamespacePrefix = prefix;
        return this;
    }

    public String getXmlNamespace() {
        return _xmlNamespace;
    }

    public String getXmlNamespacePrefix() {
        return _xmlNamespacePrefix;
    }

    // ---------------------------------------------------------------------------------------------
    // Record element path
    // ---------------------------------------------------------------------------------------------

    /**
     * Sets the path from the document root to the record element, with '/' between names; a
     * leading '/' is allowed. The last name is the record element, the others are its parents.
     */
    public void setRecordElementPathToRoot(String path) {
        List<String> names = new ArrayList<>();
        if (path != null) {
            for (String name : path.split("/")) {
                if (!name.isEmpty()) {
                    names.add(name);
                }
            }
        }
        _recordElementName = names.isEmpty() ? null : names.remove(names.size() - 1);
        _parentElementNames = names;
    }

    /**
     * The last name of the record element path, or null when none was set.
     */
    public String getRecordElementName() {
        return _recordElementName;
    }

    /**
     * Starts the parents of the record element, outermost first. Nothing without a record element
     * path.
     */
    public void startParentElements() throws SAXException {
        for (String name : _parentElementNames) {
            startElement(name);
        }
    }

    /**
     * Ends the parents started by {@link #startParentElements()}, innermost first.
     */
    public void endParentElements() throws SAXException {
        for (int i = _parentElementNames.size() - 1; i >= 0; i--) {
            endElement(_parentElementNames.get(i));
        }
    }

    /**
     * The names of the elements open at this point.
     */
    public XpathLocation getXpathLocation() {
        return _xpathLocation;
    }

    // ---------------------------------------------------------------------------------------------
    // Events
    // ---------------------------------------------------------------------------------------------

    public void startDocument() throws SAXException {
        _xpathLocation.clear();
        if (this instanceof Locator) {
            _contentHandler.setDocumentLocator((Locator) this);
        }
        _contentHandler.startDocument();
    }

    public void endDocument() throws SAXException {
        _contentHandler.endDocument();
    }

    public void startElement(String localName) throws SAXException {
        startElement(localName, EMPTY_ATTR);
    }

    /**
     * Starts an element in the namespace of this reader, its qName using the reader's prefix.
     */
    public void startElement(String localName, Attributes attrs) throws SAXException {
        startElement(getElementUri(), localName, getElementQName(localName), attrs);
    }

    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        _xpathLocation.push(localName);
        _contentHandler.startElement(uri, localName, qName, attrs);
    }

    /**
     * Starts an element that carries its qualifier index and its position within its parent as
     * attributes. A qualifier index of -1 means no qualifier and adds no attribute.
     */
    public void startElement(String localName, int qualifierIndex, int positionWithinParent) throws SAXException {
        startElement(getElementUri(), localName, getElementQName(localName), EMPTY_ATTR, qualifierIndex,
                positionWithinParent);
    }

    public void startElement(String uri, String localName, String qName, Attributes attrs, int qualifierIndex,
            int positionWithinParent) throws SAXException {
        if (qualifierIndex == -1) {
            startElement(uri, localName, qName, attrs);
            return;
        }
        AttributesImpl qualAttrs = new AttributesImpl(attrs);
        qualAttrs.addAttribute("", QUALIFIER_INDEX_ATTRIBUTE, QUALIFIER_INDEX_ATTRIBUTE, "CDATA", //$NON-NLS-1$
                Integer.toString(qualifierIndex));
        qualAttrs.addAttribute("", QUALIFIER_FIELD_POS_ATTRIBUTE, QUALIFIER_FIELD_POS_ATTRIBUTE, "CDATA", //$NON-NLS-1$
                Integer.toString(positionWithinParent));
        startElement(uri, localName, qName, qualAttrs);
    }

    public void endElement(String localName) throws SAXException {
        endElement(getElementUri(), localName, getElementQName(localName));
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        _contentHandler.endElement(uri, localName, qName);
        _xpathLocation.pop();
    }

    /**
     * Emits the value of the element localName as characters; a null value emits nothing. The
     * value is trimmed when the representation configuration asks for it.
     */
    public void characters(String localName, String value) throws SAXException {
        if (value == null) {
            return;
        }
        if (_repConfiguration != null && _repConfiguration.isTrimInput()) {
            value = value.trim();
        }
        _contentHandler.characters(value.toCharArray(), 0, value.length());
    }

    /**
     * Emits an empty element marked xsi:nil="true".
     */
    public void emitNilElement(String localName) throws SAXException {
        startElement(localName, getNilAttributes());
        endElement(localName);
    }

    // ---------------------------------------------------------------------------------------------
    // Attributes
    // ---------------------------------------------------------------------------------------------

    /**
     * New attributes holding xsi:nil="true".
     */
    public AttributesImpl getNilAttributes() {
        return addNilAttribute(new AttributesImpl());
    }

    /**
     * Adds xsi:nil="true" to the given attributes and returns them.
     */
    public AttributesImpl addNilAttribute(AttributesImpl attrs) {
        attrs.addAttribute(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "nil", "xsi:nil", "CDATA", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return attrs;
    }

    /**
     * New attributes marking an element that stands for an empty array.
     */
    public AttributesImpl getEmptyArrayAttributes() {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("", EMPTY_ARRAY_ATTRIBUTE, EMPTY_ARRAY_ATTRIBUTE, "CDATA", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        return attrs;
    }

    /**
     * New attributes of a null first array item: xsi:nil="true" and the first-item marker.
     */
    public AttributesImpl getFirstArrayItemNullAttributes() {
        AttributesImpl attrs = getNilAttributes();
        attrs.addAttribute("", NULL_FIRST_ARRAY_ITEM_ATTRIBUTE, NULL_FIRST_ARRAY_ITEM_ATTRIBUTE, "CDATA", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        return attrs;
    }

    private String getElementUri() {
        return _xmlNamespace == null ? "" : _xmlNamespace;
    }

    private String getElementQName(String localName) {
        return (_xmlNamespacePrefix == null || _xmlNamespacePrefix.isEmpty()) ? localName
                : _xmlNamespacePrefix + ":" + localName;
    }

    /**
     * The local names of the open elements, outermost first.
     */
    public static class XpathLocation {

        private final Deque<String> _names = new ArrayDeque<>();

        public boolean isEmpty() {
            return _names.isEmpty();
        }

        /**
         * The path of the current element, for example "/a/b"; "/" when no element is open.
         */
        public String get() {
            if (_names.isEmpty()) {
                return "/";
            }
            StringBuilder sb = new StringBuilder();
            Iterator<String> it = _names.descendingIterator();
            while (it.hasNext()) {
                sb.append('/').append(it.next());
            }
            return sb.toString();
        }

        void push(String name) {
            _names.push(name);
        }

        void pop() {
            _names.poll();
        }

        void clear() {
            _names.clear();
        }

        @Override
        public String toString() {
            return get();
        }
    }
}
