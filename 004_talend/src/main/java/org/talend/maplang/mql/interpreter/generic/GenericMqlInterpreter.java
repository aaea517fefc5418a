package org.talend.maplang.mql.interpreter.generic;

import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.mql.interpreter.MqlInterpreter;

/**
 * An interpreter whose data format (reader, writer, values, schemas) is given by its IO
 * configuration.
 */
public interface GenericMqlInterpreter extends MqlInterpreter<GenericMqlInterpreter> {

    /**
     * @param inputSchema the schema of the input, of the schema class of the IO configuration
     *        (e.g. an Avro Schema or a YamlSchema)
     * @return the current interpreter
     */
    GenericMqlInterpreter setInputSchema(Object inputSchema);

    /**
     * @param outputSchema the schema the output must have, of the schema class of the IO
     *        configuration
     * @return the current interpreter
     */
    GenericMqlInterpreter setOutputSchema(Object outputSchema);

    /**
     * Runs the script and returns the result in the value model of the data format.
     */
    Object evalAsPayload(ProgressMonitor progressMonitor);

    /**
     * Runs the script and returns the result written by the writer of the IO configuration.
     */
    String evalAsString(ProgressMonitor progressMonitor);
}
