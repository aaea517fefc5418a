/*
 * Routes SAX output events to element writers built from an IO configuration, tracking the path of
 * the element currently open. A new writer is created from the cached schema and configuration for
 * an element path; it is sent to a file named by a dynamic output attribute when the supplied
 * result has no usable destination, and otherwise reused or built on the supplied result. When
 * execution properties name a single element path, writers for elements outside that path are
 * replaced by dummy writers and ancestors of it are wrapped so only the target subtree passes.
 * Subclasses supply the current writer.
 */
package org.talend.transform.io;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.talend.transform.common.utils.StringUtils;
import org.talend.transform.io.config.Direction;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCacheProvider;
import org.talend.transform.io.config.IOConfigUtils;
import org.talend.transform.io.utils.ContextUtils;
import org.talend.transform.io.utils.NullOutputStream;
import org.talend.transform.runtime.common.ExecutionPropertiesUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Top level writer that creates the element writers.
 * <p>
 * If the data is output to many different locations, the current writer is
 * ended when a new dynamic output location is found and a new writer is
 * started on that location.
 * It also supports output of a single element only.
 */
public abstract class GenericSaxWriter extends DefaultHandler implements RepProviderContentHandler {

    private final IOConfig _ioConfig;

    private final IOConfigCacheProvider _cacheProvider;

    private final ClassLoader _factoryCl;

    private final Map<String, Object> _executionProperties;

    public static final String DYNAMIC_OUTPUT_URL_ATTRIBUTE = "__osdt__mapelem_expr_url";

    /**
     * Stack of slash-joined element paths, one entry per open element plus the root entry pushed
     * by the constructor.
     */
    private final Stack<String> _elements = new Stack<>();

    private final SaxWriterErrorHandler _writerErrorHandler;

    public GenericSaxWriter(IOConfig ioConfig, Map<String, Object> executionProperties,
            IOConfigCacheProvider cacheProvider, ClassLoader factoryCl, SaxWriterErrorHandler writerErrorHandler) {
        _ioConfig = ioConfig;
        _cacheProvider = cacheProvider;
        _factoryCl = factoryCl;
        _executionProperties = executionProperties;
        _writerErrorHandler = writerErrorHandler;
        // Seeds the stack so the first element's path is built on this root step and
        // getElementPath never returns null during normal parsing.
        _elements.push("out$");
    }

    private SaxWriter getSaxWriter(String elemPath, ElementIOConfig elemIOConfig, Map<String, Object> props, Result result) {
        // Factory, schema and configuration are all looked up by the element path and its config;
        // the writer receives the shared error handler before it is returned.
        SaxWriterFactory factory = IOConfigUtils.getWriterFactory(elemIOConfig, _factoryCl);
        Schema schema = _cacheProvider.getSchemaFromConfig(elemPath, elemIOConfig);
        RepConfiguration writerConfig = _cacheProvider.getConfiguration(elemPath, elemIOConfig);
        SaxWriter saxWriter = factory.getWriter(writerConfig, schema, props, result);
        saxWriter.setErrorHandler(_writerErrorHandler);
        return saxWriter;
    }

    public Map<String, Object> getExecutionProperties() {
        return _executionProperties;
    }

    public IOConfig getIOConfig() {
        return _ioConfig;
    }

    private String getDynamicOutputPath(Attributes attributes) {
        if (attributes == null) {
            return null;
        }

        String evaluatedValue = attributes.getValue(DYNAMIC_OUTPUT_URL_ATTRIBUTE);
        if (evaluatedValue == null){
            return null;
        }

        // Placeholders in the attribute value are resolved against the execution properties, so
        // the target path can depend on run-time settings.
        return ContextUtils.interpolate(evaluatedValue, _executionProperties);
    }

    public SaxWriter getOrCreateWriter(SaxWriter currentWriter, Result result, String elemPath, ElementIOConfig elemIOConfig,
            Attributes attributes)
            throws SAXException {
        String dynamicOutputPath = getDynamicOutputPath(attributes);
        // A dynamic location only takes over when the caller's result has no real destination; an
        // open stream, writer or system id always wins.
        if (dynamicOutputPath != null && !dynamicOutputPath.isEmpty() && !isUsableStreamResult(result)) {
            if (currentWriter != null) {
                // The previous writer is ended first so its document is closed before output moves
                // to the new location.
                currentWriter.endDocument();
            }

            return getSaxWriter(elemPath, elemIOConfig, new StreamResult(getFileURI(dynamicOutputPath)));
        }

        // Without a dynamic location an existing writer is kept, so one writer serves many
        // elements; a new one is built only when none exists yet.
        if (currentWriter != null) {
            return currentWriter;
        }

        return getSaxWriter(elemPath, elemIOConfig, result);
    }

    private SaxWriter getSaxWriter(String elemPath, ElementIOConfig elemIOConfig, Result result) throws SAXException {
        SaxWriter writer = newSaxWriter(elemPath, elemIOConfig, getExecutionProperties(), result);
        // Every writer built here has its document already started, so callers send element events
        // straight away.
        writer.startDocument();
        return writer;
    }

    public SaxWriter newSaxWriter(String elemPath, ElementIOConfig elemIOConfig, Map<String, Object> executionProperties,
            Result result) {
        // A null result yields a writer that discards everything.
        if (result == null) {
            return new DummyWriter();
        }
        String outputSingleElemXPath = ExecutionPropertiesUtils.getOutputSingleElemXPath(executionProperties);
        // No single-element path configured means every element goes to the output unfiltered.
        if (StringUtils.isBlank(outputSingleElemXPath)) {
            // Normal, output the entire document
            return getSaxWriter(elemPath, elemIOConfig, executionProperties, result);
        }

        // The configured path gets the output prefix so it can be compared directly with element
        // paths from the stack.
        String outPath = IOConfigUtils.getPrefixedPath(outputSingleElemXPath, Direction.OUTPUT);

        // Only the single element given by the xpath is written to the output
        if (elemPath.startsWith(outPath)) {
            // The element lies at or below the target path by string prefix, so all its events are
            // written unchanged.
            return getSaxWriter(elemPath, elemIOConfig, executionProperties, result);
        } else if (outPath.startsWith(elemPath)) {
            // This is when the xpath path points INTO this element, so we stream down until
            // we find the start of the active part, and then pass lower elements through
            SaxWriter writer = getSaxWriter(elemPath, elemIOConfig, executionProperties, result);
            // Keep the path from this element's own step downwards
            int pos = elemPath.lastIndexOf("/");
            // Keeps the target path from this element's own step on; for elemPath "X/root" and
            // outPath "X/root/item", pos is 1 and the filter path is "/root/item", which
            // SingleElemSaxWriter splits into steps root and item.
            outputSingleElemXPath = outPath.substring(pos);
            return new SingleElemSaxWriter(writer, outputSingleElemXPath);
        } else {
            // Elements on neither side of the target path produce no output.
            return new DummyWriter();
        }
    }

    private boolean isUsableStreamResult(Result result) {
        // Only a StreamResult can count as usable; other Result kinds let a dynamic output path
        // take over.
        if (!(result instanceof StreamResult)) {
            return false;
        }
        final OutputStream os = ((StreamResult) result).getOutputStream();
        // A NullOutputStream is treated as having no destination, so the checks go on to the
        // writer and system id.
        if (os != null && !(os instanceof NullOutputStream)) {
            return true;
        }

        Writer w = ((StreamResult) result).getWriter();
        if (w != null) {
            return true;
        }

        if (((StreamResult) result).getSystemId() != null) {
            return true;
        }

        return false;
    }

    private String getFileURI(String path) {
        try {
            URI uri = URI.create(path);
            if (uri.getScheme() == null || uri.getScheme().length() == 1) {
                // scheme is absent or scheme is the windows drive (C:\)
                Path filePath = FileSystems.getDefault().getPath(path);
                return filePath.toUri().toString();
            } else {
                return path;
            }
        } catch (IllegalArgumentException e) {
            // A path that is no URI, such as one with spaces or backslashes, is a local file path.
            return FileSystems.getDefault().getPath(path).toUri().toString();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The path is built from the current top before pushing, so each entry extends its
        // parent's path by one step.
        super.startElement(uri, localName, qName, attributes);
        String elemPath = getElementPath(uri, localName, qName);
        _elements.push(elemPath);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Popping before the superclass call leaves the parent's path on top once the element has
        // closed.
        _elements.pop();
        super.endElement(uri, localName, qName);
    }

    private String getElementPath(String uri, String localName, String qName) {
        // Elements in the rep namespace use their local name as the path step; all others keep the
        // qualified name, prefix included.
        if (uri != null && uri.startsWith("urn:valtano:rep:")) {
            return _elements.peek() + "/" + localName;
        } else {
            return _elements.peek() + "/" + qName;
        }
    }

    public String getElementPath() {
        // Empty only if pops outnumber pushes, since the constructor seeds one entry.
        return _elements.isEmpty() ? null : _elements.peek();
    }

    public SaxWriterErrorHandler getErrorHandler() {
        return _writerErrorHandler;
    }

    public abstract SaxWriter getCurrentSaxWriter();

    @Override
    public RepConfiguration getCurrentRepConfiguration() {
        SaxWriter saxWriter = getCurrentSaxWriter();
        // Null when the subclass has no active writer.
        return saxWriter == null ? null : saxWriter.getRepConfiguration();
    }

}
