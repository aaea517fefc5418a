/*
 * Evaluates MQL against JSON input that comes from a string, a Reader or the inherited input
 * stream, and returns the result as a JSON payload or as a string. The input and output schemas
 * can each be given either as an Avro Schema or as an MqlSchema. Setting one form clears the
 * other, and the missing form is derived with AvroSchemaUtils only when something asks for it.
 * Without an input schema the JSON is parsed and its schema is inferred; with one, the JSON is
 * checked against that schema. createMqlFunctionBuilder fixes both MqlSchemas at compile time, so
 * the schema setters belong before evaluation.
 */
package org.talend.maplang.mql.interpreter.json.impl;

import java.io.Reader;

import org.apache.avro.Schema;
import org.talend.maplang.common.NullProgressMonitor;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.json.JsonDatumChecker;
import org.talend.maplang.mql.datum.json.JsonDatumException;
import org.talend.maplang.mql.datum.json.JsonDatumReader;
import org.talend.maplang.mql.datum.json.model.AbstractJsonObject;
import org.talend.maplang.mql.datum.json.model.JsonValueUtil;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.impl.AbstractMqlInterpreterImpl;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.BaseMqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.json.Messages;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.schema.impl.MqlSchemaBuilderMode;

public class JsonMqlInterpreterImpl extends AbstractMqlInterpreterImpl<JsonMqlInterpreter> implements JsonMqlInterpreter {
	
	/**
	 * Both setInput overloads call clearInput first, so at most one of input and inputReader holds
	 * a value. The readers try input first, then inputReader, then the inherited stream.
	 */
	private String input;
	private Reader inputReader;
	/**
	 * These are the Avro counterparts of the inherited inputMqlSchema and outputMqlSchema. Each
	 * setter nulls the other form, so a stale schema of one kind never stays next to a new one of
	 * the other kind.
	 */
	private Schema inputSchema;
	private Schema outputSchema;

	public JsonMqlInterpreterImpl(ExprLangContext exprLangContext) {
		super(exprLangContext);
	}
	
	public JsonMqlInterpreterImpl(JsonMqlInterpreterContext interpreterContext) {
		super(interpreterContext);
	}
	
	@Override
	public JsonMqlInterpreter setMqlSchemaBuilderMode(MqlSchemaBuilderMode mode) {
		getOrCreateMqlInterpreterContext().setMqlSchemaBuilderMode(mode);
		return this;
	}
	
	@Override
	public JsonMqlInterpreter setInputSchema(Schema schema) {
		this.inputSchema = schema;
		this.inputMqlSchema = null;
		return this.self();
	}
	
	@Override
	public JsonMqlInterpreter setInputMqlSchema(MqlSchema mqlSchema) {
		this.inputSchema = null;
		this.inputMqlSchema = mqlSchema;
		return this.self();
	}
	
	@Override
	public JsonMqlInterpreter setOutputSchema(Schema schema) {
		this.outputSchema = schema;
		this.outputMqlSchema = null;
		return this.self();
	}
	
	@Override
	public JsonMqlInterpreter setOutputMqlSchema(MqlSchema mqlSchema) {
		this.outputSchema = null;
		this.outputMqlSchema = mqlSchema;
		return this.self();
	}
	
	@Override
	public Schema getInputSchema() {
		// Resolution order is: the cached Avro schema, then a conversion of a supplied MqlSchema,
		// then inference from the input datum. The result is cached in the field, so later calls
		// skip the work.
		if (inputSchema == null) {
			if (inputMqlSchema != null) {
				inputSchema = AvroSchemaUtils.toAvroSchema(inputMqlSchema, getJsonContext());
			} else {
				// With no schema of either kind, the input datum is obtained and both schema forms
				// are taken from it. This can mean reading the input.
				MqlDatum inputDatum = getOrCreateInputDatum();
				inputMqlSchema = inputDatum.getMqlSchema();
				inputSchema = getInputSchema(inputDatum);
			}
		}
		return inputSchema;
	}
	
	protected Schema getOutputSchema() {
		return outputSchema;
	}

	@Override
	public JsonMqlInterpreter setInput(String name, String input) {
		clearInput();
		setInputName(name);
		this.input = input;
		return this;
	}

	@Override
	public JsonMqlInterpreter setInput(String name, Reader reader) {
		clearInput();
		setInputName(name);
		this.inputReader = reader;
		return this;
	}
	
	@Override
	protected void clearInput() {
		input = null;
		inputReader = null;
		super.clearInput();
	}
	
	@Override
	protected void clearInterpreterContext(boolean clearAll) {
		super.clearInterpreterContext(clearAll);
		
		// A full clear also empties the JSON context's schema registry and schema cache, which
		// drops schemas registered for earlier inputs.
		if (clearAll) {
			this.getJsonContext().getMqlSchemaRegistry().clear();
			this.getJsonContext().getSchemaCache().clear();
		}
	}
	
	@Override
	protected boolean hasInput() {
		return super.hasInput() || input != null || inputReader != null;
	}
	
	protected JsonMqlInterpreterContext getOrCreateMqlInterpreterContext() {
		return (JsonMqlInterpreterContext) super.getOrCreateMqlInterpreterContext();
	}
	
	protected JsonMqlInterpreterContext getJsonContext() {
		return (JsonMqlInterpreterContext) super.getContext();
	}
	
	protected MqlDatum createInputDatum() {
		// When only an MqlSchema was supplied, inputSchema is null here, and checkJsonDatum then
		// works from inputMqlSchema alone.
		if (inputSchema == null && inputMqlSchema == null) {
			return readJsonDatum();
		} else {
			return checkJsonDatum(inputSchema);
		}
	}
	
	protected MqlDatum readJsonDatum() {
		MqlDatum datum = null;
		
		try {
			JsonMqlInterpreterContext jsonContext = getOrCreateMqlInterpreterContext();
			JsonDatumReader jsonDatumReader = new JsonDatumReader(jsonContext);
			// The schema builder mode comes from the context, where setMqlSchemaBuilderMode stores
			// it.
			jsonDatumReader.setMqlSchemaBuilderMode(jsonContext.getMqlSchemaBuilderMode(), true);
			
			if (input != null) {
				datum = jsonDatumReader.readJsonDatum(getInputName(), input);
			} else if (inputReader != null) {
				datum = jsonDatumReader.readJsonDatum(getInputName(), inputReader);
			} else {
				datum = jsonDatumReader.readJsonDatum(getInputName(), getInputStream(), getInputEncoding());
			}
		} catch(JsonDatumException e) {
			throw new MqlInterpreterException(e.getMessage(), e);
		}
		
		return datum;
	}
	
	protected MqlDatum checkJsonDatum(Schema inputSchema) {
		// An Avro-only schema is first turned into an MqlSchema. A supplied MqlSchema is instead
		// registered in the context's registry before the checker uses it.
		if (inputMqlSchema == null) {
			inputMqlSchema = AvroSchemaUtils.buildMqlSchema(getJsonContext(), inputSchema);
		} else {
			getContext().getMqlSchemaRegistry().registerAll(inputMqlSchema, false);
		}
		
		MqlDatum datum = null;
		
		try {
			JsonDatumChecker jsonDatumChecker = new JsonDatumChecker(getContext(), inputMqlSchema);
			if (input != null) {
				datum = jsonDatumChecker.checkJsonDatum(getInputName(), input);
			} else if (inputReader != null) {
				datum = jsonDatumChecker.checkJsonDatum(getInputName(), inputReader);
			} else {
				datum = jsonDatumChecker.checkJsonDatum(getInputName(), getInputStream(), getInputEncoding());
			}
		} catch(JsonDatumException e) {
			throw new MqlInterpreterException(e.getMessage(), e);
		}
		
		return datum;
	}
	
	/**
	 * The datum's value is cast to AbstractJsonObject. The Avro schema already attached to its
	 * MqlSchema is preferred, and a conversion happens only when none is attached. If the object
	 * has no MqlSchema, an exception is thrown.
	 */
	protected Schema getInputSchema(MqlDatum datum) {
		Schema inputSchema = null;
		AbstractJsonObject jsonObj = (AbstractJsonObject) datum.getValue();
		
		MqlSchema mqlSchema = jsonObj.getMqlSchema();
		if (mqlSchema != null) {
			inputSchema = mqlSchema.getSchema(Schema.class);
			if (inputSchema == null) {
				inputSchema = AvroSchemaUtils.toAvroSchema(mqlSchema, getJsonContext());
			}
		}
			
		if (inputSchema == null) {
			throw new MqlInterpreterException(Messages.getMessage("JsonMqlInterpreter.noInputSchema"));
		}
		
		return inputSchema;
	}
	
	protected MqlInterpreterContext createMqlInterpreterContext(ExprLangContext exprLangContext) {
		return new JsonMqlInterpreterContextImpl(exprLangContext);
	}
	
	protected MqlFunctionBuilder createMqlFunctionBuilder(MqlInterpreterContext interpreterContext) {
		BaseMqlFunctionBuilder builder = new BaseMqlFunctionBuilder((JsonMqlInterpreterContext) interpreterContext);
		builder.setInputName(getInputName());
		
		// The input MqlSchema is filled from an existing datum first. Only if that fails is it
		// built from getInputSchema(), which may itself read the input.
		if (inputMqlSchema == null) {
			MqlDatum inputDatum = getInputDatum();
			if (inputDatum != null && inputDatum.hasMqlSchema()) {
				inputMqlSchema = inputDatum.getMqlSchema();
			}
		}
		
		if (inputMqlSchema == null) {
			inputMqlSchema = AvroSchemaUtils.buildMqlSchema(getJsonContext(), getInputSchema());
		}
		builder.setInputMqlSchema(inputMqlSchema);
		
		// The output MqlSchema stays null when neither output form was set, and the builder
		// receives that null.
		if (outputMqlSchema == null && outputSchema != null) {
			outputMqlSchema = AvroSchemaUtils.buildMqlSchema(getJsonContext(), outputSchema);
		}
		builder.setOutputMqlSchema(outputMqlSchema);
		
		return builder;
	}
	
	@Override
	public String evalAsString() {
		checkForEval();
		// checkForEval runs before compiling. A NullProgressMonitor stands in when the caller
		// passes no monitor.
		Object result = compileAndEvalAsPayload(new NullProgressMonitor());
		return convertResultToString(result);
	}
	
	@Override
	public String evalAsString(ProgressMonitor progressMonitor) {
		checkForEval();
		Object result = compileAndEvalAsPayload(progressMonitor);
		return convertResultToString(result);
	}
	
	@Override
	public Object evalAsPayload() {
		checkForEval();
		return compileAndEvalAsPayload(new NullProgressMonitor());
	}
	
	@Override
	public Object evalAsPayload(ProgressMonitor progressMonitor) {
		checkForEval();
		return compileAndEvalAsPayload(progressMonitor);
	}
	
	private String convertResultToString(Object result) {
		return JsonValueUtil.json2string(result);
	}

	/**
	 * This returns null until a schema is supplied or derived by getInputSchema, checkJsonDatum or
	 * createMqlFunctionBuilder.
	 */
	public MqlSchema getInputMqlSchema() {
		return inputMqlSchema;
	}

	@Override
	public JsonMqlInterpreter self() {
		return this;
	}
}
