/*
 * Runs MQL scripts over one Avro input, taken either from a GenericContainer set directly or from
 * the first record of an Avro data file stream. The Avro input schema comes from setInputSchema
 * or, when absent, from the payload itself. That schema is turned into an MQL schema which,
 * together with an optional output schema, configures the function builder used to compile the
 * script. MQL schemas are cached in inherited fields and reset whenever the matching Avro schema
 * is replaced. Evaluation calls checkForEval and then compileAndEvalAsPayload, with a
 * NullProgressMonitor when no monitor is given.
 */
package org.talend.maplang.mql.interpreter.avro.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.talend.maplang.common.NullProgressMonitor;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.impl.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreter;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.avro.Messages;
import org.talend.maplang.mql.interpreter.impl.AbstractMqlInterpreterImpl;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.BaseMqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.avro.AvroSchemaUtils;

public class AvroMqlInterpreterImpl extends
		AbstractMqlInterpreterImpl<AvroMqlInterpreter> implements
		AvroMqlInterpreter {

	/**
	 * Set by setInput, or filled from the input stream on first read so the stream is decoded only
	 * once until clearInput runs.
	 */
	private GenericContainer inputPayload;

	/**
	 * Null until set or derived from the payload by getInputSchema; also used as the datum
	 * reader's schema.
	 */
	private Schema inputSchema;

	/**
	 * Optional; while null no output MQL schema is built.
	 */
	private Schema outputSchema;

	public AvroMqlInterpreterImpl(ExprLangContext exprLangContext) {
		super(exprLangContext);
	}

	public AvroMqlInterpreterImpl(AvroMqlInterpreterContext interpreterContext) {
		super(interpreterContext);
	}

	@Override
	public AvroMqlInterpreter setInputSchema(Schema inputSchema) {
		this.inputSchema = inputSchema;
		// Clearing the cached MQL schema makes the next getInputMqlSchema or
		// createMqlFunctionBuilder rebuild it from the new Avro schema.
		inputMqlSchema = null;
		return self();
	}

	@Override
	public AvroMqlInterpreter setOutputSchema(Schema outputSchema) {
		this.outputSchema = outputSchema;
		outputMqlSchema = null;
		return self();
	}

	@Override
	public AvroMqlInterpreter setInput(String inputName, GenericContainer inputObject) {
		// Drops the previous payload before storing the new one, so only one direct input is held.
		clearInput();
		setInputName(inputName);
		this.inputPayload = inputObject;
		return this;
	}

	@Override
	protected void clearInput() {
		inputPayload = null;
		super.clearInput();
	}

	@Override
	protected void clearInterpreterContext(boolean allContexts) {
		super.clearInterpreterContext(allContexts);
		// Only a full clear empties the schema registry and cache; otherwise schemas built earlier
		// stay available.
		if (allContexts) {
			getAvroContext().getMqlSchemaRegistry().clear();
			getAvroContext().getSchemaCache().clear();
		}
	}

	@Override
	protected boolean hasInput() {
		// True for either a base-class input or a directly set payload.
		return super.hasInput() || inputPayload != null;
	}

	protected AvroMqlInterpreterContext getAvroContext() {
		return (AvroMqlInterpreterContext) super.getContext();
	}

	/**
	 * Creates an {@link MqlSchema} corresponding to the input schema.
	 *
	 * @return An {@link MqlSchema}
	 */
	public MqlSchema getInputMqlSchema() {
		if (inputMqlSchema == null) {
			Schema schema = getInputSchema();
			// The cast holds when the context was created by createMqlInterpreterContext or passed
			// in as an Avro context.
			AvroMqlInterpreterContext ctx = (AvroMqlInterpreterContext) getOrCreateMqlInterpreterContext();
			inputMqlSchema = AvroSchemaUtils.buildMqlSchema(ctx, schema);
		}
		return inputMqlSchema;
	}

	protected MqlDatum createInputDatum() {

		// Reading the payload first makes a missing input fail here, before any datum is built.
		final Object avroPayload = getAvroPayload();

		return new SingleMqlDatum(getOrCreateMqlInterpreterContext(), null,
				avroPayload, null, getInputName(), getInputMqlSchema());
	}

	private GenericContainer getAvroPayload() {

		if (inputPayload != null) {

			if (inputPayload instanceof GenericContainer) {
				return inputPayload;
			} else {
				throw new MqlInterpreterException(Messages.getMessage("AvroMqlInterpreter.invalidInput",
						inputPayload.getClass().getName()));
			}

		} else if (hasInputStream()) {

			// The decoded record replaces the stream as input, so later calls never read the
			// closed stream again.
			inputPayload = getAvroPayload(getInputStream(), inputSchema);
			return inputPayload;

		} else {
			throw new MqlInterpreterException(Messages.getMessage("AvroMqlInterpreter.noInput"));
		}

	}

	private GenericContainer getAvroPayload(final InputStream inputStream, final Schema inputSchema) {

		GenericContainer avroPayload;

		DataFileStream<GenericRecord> avroFile = null;

		GenericDatumReader<GenericRecord> datumReader;
		try {
			// With a null schema, Avro reads records using the writer schema stored in the file.
			datumReader = new GenericDatumReader<>(inputSchema);
			avroFile = new DataFileStream<>(inputStream, datumReader);

			Iterator<GenericRecord> it = avroFile.iterator();
			// An empty data file is reported as a reading error.
			if (!it.hasNext()) {
				throw new MqlInterpreterException(Messages.getMessage("AvroMqlInterpreter.inputStreamReadingError"));
			}

			// only the first record of the stream is read
			avroPayload = it.next();

		} catch (IOException e) {
			throw new MqlInterpreterException(Messages.getMessage("AvroMqlInterpreter.inputStreamReadingError"), e);
		} finally {
			// Both streams are closed even when reading failed; a closing error thrown here
			// replaces any earlier exception.
			try {
				if (avroFile != null) {
					avroFile.close();
				}
				if (inputStream != null) {
					inputStream.close(); // let's ensure to close our input stream
				}
			} catch (IOException e) {
				throw new MqlInterpreterException(Messages.getMessage("AvroMqlInterpreter.inputStreamClosingError"), e);
			}
		}

		return avroPayload;
	}

	@Override
	public Schema getInputSchema() {

		// May read the input stream as a side effect, and throws the noInput error when there is
		// no input at all.
		if (inputSchema == null) {
			inputSchema = getAvroPayload().getSchema();
		}

		if (inputSchema == null) {
			throw new MqlInterpreterException(Messages.getMessage("AvroMqlInterpreter.noInputSchema"));
		}

		return inputSchema;
	}

	protected Schema getOutputSchema() {
		return outputSchema;
	}

	/**
	 * Supplies an Avro context so the casts to AvroMqlInterpreterContext in this class hold when
	 * the interpreter builds its own context.
	 */
	protected MqlInterpreterContext createMqlInterpreterContext(ExprLangContext exprLangContext) {
		return new AvroMqlInterpreterContextImpl(exprLangContext);
	}

	protected MqlFunctionBuilder createMqlFunctionBuilder(MqlInterpreterContext interpreterContext) {

		final BaseMqlFunctionBuilder mqlFunctionBuilder = new BaseMqlFunctionBuilder(
				(AvroMqlInterpreterContext) interpreterContext);

		mqlFunctionBuilder.setInputName(getInputName());

		// Order of preference for the input MQL schema: the cached value, then the schema carried
		// by the input datum, then one built from the Avro input schema.
		if (inputMqlSchema == null) {
			final MqlDatum inputDatum = getInputDatum();
			if (inputDatum != null && inputDatum.hasMqlSchema()) {
				inputMqlSchema = inputDatum.getMqlSchema();
			}
		}

		if (inputMqlSchema == null) {
			inputMqlSchema = AvroSchemaUtils.buildMqlSchema(getAvroContext(), getInputSchema());
		}

		mqlFunctionBuilder.setInputMqlSchema(inputMqlSchema);

		// Built once per output schema (setOutputSchema resets it); with no output schema the
		// output MQL schema stays null.
		if (outputMqlSchema == null && outputSchema != null) {
			outputMqlSchema = AvroSchemaUtils.buildMqlSchema(getAvroContext(), outputSchema);
		}

		mqlFunctionBuilder.setOutputMqlSchema(outputMqlSchema);

		return mqlFunctionBuilder;

	}
	
	@Override
	public Object evalAsPayload() {
	    // Checks the interpreter is ready before compiling, then evaluates with a
	    // NullProgressMonitor.
	    checkForEval();
	    return compileAndEvalAsPayload(new NullProgressMonitor());
	}
	 
	@Override
	public Object evalAsPayload(ProgressMonitor monitor) {
	    // Same as the no-argument form but reports progress to the given monitor.
	    checkForEval();
	    return compileAndEvalAsPayload(monitor);
	}

	@Override
	public AvroMqlInterpreter self() {
		return this;
	}
}
