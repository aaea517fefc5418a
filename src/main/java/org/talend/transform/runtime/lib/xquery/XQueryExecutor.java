package org.talend.transform.runtime.lib.xquery;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.talend.transform.io.SourceXMLReader;
import org.talend.transform.runtime.base.map.executor.OutputStreamCallback;
import org.xml.sax.ContentHandler;

/**
 * Runs one standard map: the input read by the reader goes through the map into the writer.
 */
public interface XQueryExecutor {

    /**
     * Turns a sequence of values of the query engine into a list of its items.
     */
    List<Object> sequenceToList(Object sequenceOfValues);

    /**
     * The string value of a value of the query engine.
     */
    String valueToString(Object obj);

    /**
     * Runs the map on the reader's input and writes the result to the writer.
     */
    void execute(SourceXMLReader reader, ContentHandler writer);

    /**
     * Runs the map while the returned stream is read. The callback gives the writer over the
     * stream, receives any failure and is told when the run ends.
     */
    InputStream executeToStream(SourceXMLReader reader, OutputStreamCallback callback) throws IOException;

    /**
     * The value sets of the map's run configuration (first index for the element, then its
     * values), or null when there are none.
     */
    List<List<String>> getValueSets();
}
