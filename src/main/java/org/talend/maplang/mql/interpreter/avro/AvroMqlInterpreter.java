package org.talend.maplang.mql.interpreter.avro;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericContainer;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.mql.interpreter.MqlInterpreter;

/**
 * This is the main class used to build and execute MQL instructions on Avro
 * inputs.<br/>
 * It is directed to be only used with instructions that only take one input as
 * parameter.
 */
public interface AvroMqlInterpreter extends
		MqlInterpreter<AvroMqlInterpreter> {

	/**
	 * This allows to set the input schema of the data. If not set, it will be
	 * taken from the given data.
	 *
	 * @param inputSchema
	 *            The data input schema.
	 * @return The invoked interpreter (for method chaining).
	 */
	AvroMqlInterpreter setInputSchema(Schema inputSchema);

	/**
	 * Returns the schema given to setInputSchema or, if none was given, the schema of the input
	 * data.
	 */
	Schema getInputSchema();

	/**
	 * Optional; when set, the output MQL schema is built from it when functions are compiled.
	 */
	AvroMqlInterpreter setOutputSchema(Schema outputSchema);

	/**
	 * Replaces any earlier input, so only one named input is held at a time.
	 */
	AvroMqlInterpreter setInput(String inputName, GenericContainer inputObject);

	/**
	 * Compiles and evaluates the script as a payload.
	 *
	 * @return The evaluated payload
	 */
	Object evalAsPayload();

	/**
	 * Compiles and evaluates the script as a payload.
	 *
	 * @param progressMonitor
	 *            The progress monitor
	 *
	 * @return The evaluated payload
	 */
	Object evalAsPayload(ProgressMonitor progressMonitor);

}
