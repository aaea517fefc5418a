/*
 * Routes SAX events to a stack of writers, one per configured element, and nests their output. A
 * configured element with no open writer opens the top writer; any configured element below it
 * opens a writer that writes into a StringWriter buffer. At the end of that element, the buffer's
 * text becomes the element's content in the parent writer. Events before the first configured
 * element reach no writer and are dropped. startDocument must come first, because it resets the
 * stack.
 */
package org.talend.transform.io;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCacheProvider;
import org.talend.transform.io.config.IOConfigUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Writes an output made of several element configurations: the top element in its
 * representation, and each element whose path has its own configuration in that element's
 * representation. The text written for such a nested element becomes the content of the element
 * in its parent's output.
 * <p>
 * The top element is written on the given result or, without one, on the write URL of its
 * configuration.
 */
public class CompositeSaxWriter extends GenericSaxWriter {

    private final Result _result;

    /**
     * Keyed by element path, the same form as getElementPath returns, e.g. "in$/Root/Child".
     */
    private final Map<String, ElementIOConfig> _elemIOConfigs;

    /**
     * The innermost open configured element is on top; an entry with a buffer always has a writer
     * below it.
     */
    private final Stack<ElementWriter> _writers = new Stack<>();

    /** Prefix mappings received since the last start element, replayed to a writer created on it. */
    private final List<String[]> _pendingPrefixMappings = new ArrayList<>();

    /**
     * Without a result, the top element is written on its configuration's write URL.
     */
    public CompositeSaxWriter(IOConfig ioConfig, Map<String, Object> executionProperties,
            IOConfigCacheProvider cacheProvider, ClassLoader factoryCl, SaxWriterErrorHandler writerErrorHandler) {
        this(ioConfig, executionProperties, cacheProvider, factoryCl, null, writerErrorHandler);
    }

    public CompositeSaxWriter(IOConfig ioConfig, Map<String, Object> executionProperties,
            IOConfigCacheProvider cacheProvider, ClassLoader factoryCl, Result result,
            SaxWriterErrorHandler writerErrorHandler) {
        super(ioConfig, executionProperties, cacheProvider, factoryCl, writerErrorHandler);
        _result = result;
        _elemIOConfigs = ioConfig.getElementIOConfigs();
    }

    /** The writer of one configured element; the buffer is null for the top element. */
    private static class ElementWriter {

        final String _path;

        final SaxWriter _writer;

        final StringWriter _buffer;

        ElementWriter(String path, SaxWriter writer, StringWriter buffer) {
            _path = path;
            _writer = writer;
            _buffer = buffer;
        }
    }

    @Override
    public SaxWriter getCurrentSaxWriter() {
        // Null before the first configured element starts, so callers drop events while this is
        // null.
        return _writers.isEmpty() ? null : _writers.peek()._writer;
    }

    @Override
    public void startDocument() throws SAXException {
        _writers.clear();
    }

    @Override
    public void endDocument() throws SAXException {
        while (!_writers.isEmpty()) {
            // Innermost writers end first; buffered text still pending is not passed to the parent
            // here.
            _writers.pop()._writer.endDocument();
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // Also given to the current writer now, so a writer created on the next element gets the
        // mappings twice: through its parent and by replay.
        _pendingPrefixMappings.add(new String[] { prefix, uri });
        SaxWriter writer = getCurrentSaxWriter();
        if (writer != null) {
            writer.startPrefixMapping(prefix, uri);
        }
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        SaxWriter writer = getCurrentSaxWriter();
        if (writer != null) {
            writer.endPrefixMapping(prefix);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The path is read after this call, so it names the element being started.
        super.startElement(uri, localName, qName, attributes);
        String path = getElementPath();
        ElementIOConfig elemIOConfig = _elemIOConfigs.get(path);
        SaxWriter parentWriter = getCurrentSaxWriter();
        if (elemIOConfig != null) {
            // The && binds first: either no writer is open yet, or the top entry is the unbuffered
            // top writer for this same path, as for "in$/Root" repeated in a sequence.
            if (parentWriter == null || _writers.peek()._buffer == null && _writers.peek()._path.equals(path)) {
                // top element (again, for a sequence of top elements)
                Result result = _result != null ? _result
                        : IOConfigUtils.getWriteURLResult(elemIOConfig, getExecutionProperties());
                SaxWriter writer = getOrCreateWriter(parentWriter, result, path, elemIOConfig, attributes);
                // A writer equal to the parent is reused, so the stack is kept as is and the
                // mappings are not replayed.
                if (writer != parentWriter) {
                    _writers.clear();
                    _writers.push(new ElementWriter(path, writer, null));
                    replayPrefixMappings(writer);
                }
            } else {
                // nested element in another representation: the parent gets the element, the
                // nested writer writes its content into a buffer
                parentWriter.startElement(uri, localName, qName, attributes);
                StringWriter buffer = new StringWriter();
                // Example with "in$/Root" and "in$/Root/Child" configured: the Root writer gets
                // <Child>, and this writer gets <Child> and its content in its own representation.
                SaxWriter writer = getOrCreateWriter(null, new StreamResult(buffer), path, elemIOConfig, null);
                _writers.push(new ElementWriter(path, writer, buffer));
                replayPrefixMappings(writer);
            }
        }
        // Mappings belong only to the element that follows them, so they are cleared even when no
        // writer was created.
        _pendingPrefixMappings.clear();
        SaxWriter writer = getCurrentSaxWriter();
        if (writer != null) {
            // The element just pushed is current, so a nested writer also gets its own root start
            // tag.
            writer.startElement(uri, localName, qName, attributes);
        }
    }

    private void replayPrefixMappings(SaxWriter writer) throws SAXException {
        for (String[] mapping : _pendingPrefixMappings) {
            writer.startPrefixMapping(mapping[0], mapping[1]);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        SaxWriter writer = getCurrentSaxWriter();
        if (writer != null) {
            writer.endElement(uri, localName, qName);
            ElementWriter elementWriter = _writers.peek();
            // Matching the path stops the buffered writer from closing on an inner element that
            // ends before it.
            if (elementWriter._buffer != null && elementWriter._path.equals(getElementPath())) {
                writer.endDocument();
                _writers.pop();
                String text = elementWriter._buffer.toString();
                SaxWriter parentWriter = getCurrentSaxWriter();
                // Never null: a buffered entry is only pushed when a parent writer exists. The
                // parent receives the buffered text as escaped character content, then the end tag
                // that completes the element started on it.
                parentWriter.characters(text.toCharArray(), 0, text.length());
                parentWriter.endElement(uri, localName, qName);
            }
        }
        // Called last, so getElementPath above still names the element being ended.
        super.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        SaxWriter writer = getCurrentSaxWriter();
        if (writer != null) {
            writer.characters(ch, start, length);
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        SaxWriter writer = getCurrentSaxWriter();
        if (writer != null) {
            writer.ignorableWhitespace(ch, start, length);
        }
    }
}
