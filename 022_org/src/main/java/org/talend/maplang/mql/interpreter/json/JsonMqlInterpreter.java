/*
 * Declares an MQL interpreter set up with Avro input and output schemas and named inputs, whose
 * results come back as strings.
 */
package org.talend.maplang.mql.interpreter.json;

import java.io.Reader;

import org.apache.avro.Schema;
import org.talend.maplang.mql.interpreter.MqlInterpreter;
import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;

public interface JsonMqlInterpreter extends MqlInterpreter<JsonMqlInterpreter> {
    JsonMqlInterpreter setInputSchema(Schema inputSchema);

    Schema getInputSchema();

    JsonMqlInterpreter setOutputSchema(Schema outputSchema);

    JsonMqlInterpreter setInput(String name, String value);

    /**
     * The overloads take a named input either as a ready string or from a Reader.
     */
    JsonMqlInterpreter setInput(String name, Reader mqlReader);

    String evalAsString();

    /**
     * Takes a ProgressMonitor, such as NullProgressMonitor, alongside evaluation.
     */
    String evalAsString(ProgressMonitor progressMonitor);
}
