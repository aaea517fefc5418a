package org.talend.transform.io;

import java.io.IOException;
import java.util.Map;
import java.util.Stack;

import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCacheProvider;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Reads an input with several element configurations (element paths "in$/Root", "in$/Root/Child",
 * ...). The top element is read from its read URL. When the reader of an element starts an
 * element whose path is the path of another element configuration that has a read URL, that
 * element's events are dropped and replaced by the events of the other configuration's reader
 * (without its document events), reading its own read URL with its own representation. Element
 * configurations without a read URL leave the events unchanged.
 * <p>
 * Element paths are built like the writers build them: "in$" then, for each open element, "/" and
 * its local name in the "urn:valtano:rep:" namespaces, its qName otherwise.
 */
public class CompositeSaxReader extends GenericSaxReader {

    private static final String REP_NAMESPACE_PREFIX = "urn:valtano:rep:";

    private static final String INPUT_ROOT_PATH = "in$";

    private Map<String, ElementIOConfig> _elemIOConfigs;

    public CompositeSaxReader(IOConfig ioConfig, Map<String, Object> executionProperties,
            IOConfigCacheProvider cacheProvider, ClassLoader factoryCl) {
        super(ioConfig, executionProperties, cacheProvider, factoryCl);
    }

    @Override
    public void parse() throws IOException, SAXException {
        _elemIOConfigs = getIOConfig().getElementIOConfigs();
        Map.Entry<String, ElementIOConfig> top = _elemIOConfigs.entrySet().iterator().next();
        parseElement(top.getKey(), top.getValue(), INPUT_ROOT_PATH, false);
    }

    /**
     * Reads one element configuration; parentPath is the path of the parent of its root element.
     */
    private void parseElement(String elemPath, ElementIOConfig elemIOConfig, String parentPath, boolean nested)
            throws IOException, SAXException {
        SaxReader reader = getSaxReader(elemPath, elemIOConfig);
        reader.setContentHandler(new ElementHandler(elemPath, parentPath, nested));
        reader.parse(getReadURLSource(elemPath, elemIOConfig));
    }

    /**
     * Forwards the events of one reader to the content handler, replacing the elements read by
     * other element configurations.
     */
    private class ElementHandler implements ContentHandler {

        private final String _elemPath;

        private final boolean _nested;

        private final Stack<String> _paths = new Stack<>();

        /** Depth of the open replaced elements; 0 when forwarding. */
        private int _skipDepth;

        ElementHandler(String elemPath, String parentPath, boolean nested) {
            _elemPath = elemPath;
            _nested = nested;
            _paths.push(parentPath);
        }

        private ContentHandler out() {
            return getContentHandler();
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            if (!_nested) {
                out().setDocumentLocator(locator);
            }
        }

        @Override
        public void startDocument() throws SAXException {
            if (!_nested) {
                out().startDocument();
            }
        }

        @Override
        public void endDocument() throws SAXException {
            if (!_nested) {
                out().endDocument();
            }
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            if (_skipDepth == 0) {
                out().startPrefixMapping(prefix, uri);
            }
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
            if (_skipDepth == 0) {
                out().endPrefixMapping(prefix);
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            if (_skipDepth > 0) {
                _skipDepth++;
                return;
            }
            String parentPath = _paths.peek();
            String path = parentPath + "/" + (uri != null && uri.startsWith(REP_NAMESPACE_PREFIX) ? localName : qName);
            ElementIOConfig other = path.equals(_elemPath) ? null : _elemIOConfigs.get(path);
            if (other != null && !other.getReadURL().trim().isEmpty()) {
                _skipDepth = 1;
                try {
                    parseElement(path, other, parentPath, true);
                } catch (IOException e) {
                    throw new SAXException(e);
                }
                return;
            }
            _paths.push(path);
            out().startElement(uri, localName, qName, atts);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (_skipDepth > 0) {
                _skipDepth--;
                return;
            }
            _paths.pop();
            out().endElement(uri, localName, qName);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (_skipDepth == 0) {
                out().characters(ch, start, length);
            }
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            if (_skipDepth == 0) {
                out().ignorableWhitespace(ch, start, length);
            }
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
            if (_skipDepth == 0) {
                out().processingInstruction(target, data);
            }
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
            if (_skipDepth == 0) {
                out().skippedEntity(name);
            }
        }
    }
}
