package org.talend.maplang.mql.interpreter.json;

import java.io.Reader;

import org.apache.avro.Schema;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.mql.interpreter.MqlInterpreter;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaBuilderMode;

/**
 * Avro tool for mapping a datum to another datum. Works with Json input and output data.
 */
public interface JsonMqlInterpreter extends MqlInterpreter<JsonMqlInterpreter> {

    /**
     * Specify the schema of the input datum.
     * 
     * @param schema The schema of the input datum
     * @return The current JsonMqlInterpreter
     */
    public JsonMqlInterpreter setInputSchema(Schema schema);

    /**
     * Specify the MqlSchema of the input datum.
     * 
     * @param mqlSchema The MqlSchema of the input datum
     * @return The current JsonMqlInterpreter
     */
    @Override
    public JsonMqlInterpreter setInputMqlSchema(MqlSchema mqlSchema);

    /**
     * Get the schema for the given input datum.
     * 
     * @return The avro schema of the datum
     */
    public Schema getInputSchema();

    /**
     * Specify the schema of the output datum.
     * 
     * @param schema The schema of the output datum
     * @return The current JsonMqlInterpreter
     */
    public JsonMqlInterpreter setOutputSchema(Schema schema);

    /**
     * Set the input datum to interpret with its name that'll be use in errors or warnings.
     * 
     * @param name The name associated with the input datum
     * @param input The string containing the datum
     * @return The current JsonMqlInterpreter
     */
    public JsonMqlInterpreter setInput(String name, String input);

    /**
     * Set the input datum to interpret with its name that'll be use in errors or warnings.
     * 
     * @param name The name associated with the input datum
     * @param reader The reader containing the datum
     * @return The current JsonMqlInterpreter
     */
    public JsonMqlInterpreter setInput(String name, Reader reader);

    /**
     * Set the MqlSchemaBuilder mode. The default is LIMITED.
     * 
     * @param mqlSchemaBuilderMode The MqlSchemaBuilder mode
     * @return The current JsonMqlInterpreter
     */
    public JsonMqlInterpreter setMqlSchemaBuilderMode(MqlSchemaBuilderMode mqlSchemaBuilderMode);

    /**
     * Execute the mapping and returns the result as a serialised json object.
     * 
     * @return The serialised json object
     */
    public String evalAsString();

    /**
     * Execute the mapping and returns the result as a serialised json object.
     * 
     * @param progressMonitor The progress monitor to cancel the execution or be notified of the progression
     * @return The serialised json object
     */
    public String evalAsString(ProgressMonitor progressMonitor);

    /**
     * Execute the mapping and returns the result as a json object.
     * 
     * @return A json object
     */
    public Object evalAsPayload();

    /**
     * Execute the mapping and returns the result as a json object.
     * 
     * @param progressMonitor The progress monitor to cancel the execution or be notified of the progression
     * @return A json object
     */
    public Object evalAsPayload(ProgressMonitor progressMonitor);

}
