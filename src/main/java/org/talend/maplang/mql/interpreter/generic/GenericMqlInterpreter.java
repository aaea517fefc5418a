package org.talend.maplang.mql.interpreter.generic;

import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.mql.interpreter.MqlInterpreter;

/**
 * Runs an MQL script on one named input in the data format and with the schema kind of its IO
 * configuration (Avro, JSON or YAML data; Avro or YAML schemas).
 */
public interface GenericMqlInterpreter extends MqlInterpreter<GenericMqlInterpreter> {

    /**
     * Specify the schema of the input data, of the schema class of the IO configuration (an Avro
     * {@code Schema} or a {@code YamlSchema}). If not set, it is taken from the input data.
     *
     * @param inputSchema The input schema
     * @return The current GenericMqlInterpreter
     */
    GenericMqlInterpreter setInputSchema(Object inputSchema);

    /**
     * Specify the schema of the output, of the schema class of the IO configuration. If not set,
     * it is computed from the script.
     *
     * @param outputSchema The output schema
     * @return The current GenericMqlInterpreter
     */
    GenericMqlInterpreter setOutputSchema(Object outputSchema);

    /**
     * Execute the mapping and returns the result as a value of the data format.
     *
     * @param progressMonitor The progress monitor to cancel the execution or be notified of the progression
     * @return The result value
     */
    Object evalAsPayload(ProgressMonitor progressMonitor);

    /**
     * Execute the mapping and returns the result written as text by the writer of the IO
     * configuration.
     *
     * @param progressMonitor The progress monitor to cancel the execution or be notified of the progression
     * @return The result text
     */
    String evalAsString(ProgressMonitor progressMonitor);

}
