package org.talend.maplang.mql.interpreter.json;

import java.io.Reader;

import org.apache.avro.Schema;
import org.talend.maplang.mql.interpreter.MqlInterpreter;
import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;

/**
 * Extends the generic interpreter with itself as the type argument, so setters inherited from
 * MqlInterpreter also return this JSON-specific type and calls can be chained. setInputSchema must
 * be called before setInput, and setOutputSchema is only needed when output values have an
 * unspecified type.
 */
public interface JsonMqlInterpreter extends MqlInterpreter<JsonMqlInterpreter> {

    /**
     * Set the input schema of this script
     * (to do before setting input)
     * @param schema
     * @return
     */
    JsonMqlInterpreter setInputSchema(Schema schema);

    /**
     * Get the typed input schema
     * @return
     */
    Schema getInputSchema();

    /**
     * Defines the output schema of this script
     * This method is optional, and is used only for converting 'values'
     * which are of unspecified type (Union,...)
     * @param schema
     * @return
     */
    JsonMqlInterpreter setOutputSchema(Schema schema);

    /**
     * Set an input JSON content
     * Input schema must have been previously defined
     * @param inputName  Name of the input
     * @param jsonContent : JSON input serialized as a string
     * @return
     */
    JsonMqlInterpreter setInput(String inputName, String jsonContent);

    /**
     * Set an input JSON content
     * Input schema must have been previously defined
     * @param inputName  Name of the input
     * @param reader : JSON input reader
     * @return
     */
    JsonMqlInterpreter setInput(String inputName, Reader reader);

    /**
     * Execute this MQL script and return the result as a JSON string
     * @return
     */
    String evalAsString();

    /**
     * Execute this MQL script and return the result as a JSON string
     * @param progressMonitor Progress monitor
     * @return
     */
    String evalAsString(ProgressMonitor progressMonitor);


}
