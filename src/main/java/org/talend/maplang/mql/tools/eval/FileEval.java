/*
 * Runs a DSQL script over one input file and writes the evaluation result to a file, using a JSON,
 * Avro or generic interpreter. setConfig merges and validates settings into the config field,
 * which every later step reads, and eval then dispatches on the interpreter type. Each eval path
 * builds an expression context, attaches optional schemas, the named input stream and the script
 * stream, then evaluates. Text results go through the inherited line writer. Payload results
 * become Avro container files whose schema comes from the record, the array element type or the
 * output schema file.
 */
package org.talend.maplang.mql.tools.eval;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumWriter;
import org.talend.maplang.common.NullProgressMonitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.MqlIOConfig;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreter;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreterContextFactory;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreterFactory;
import org.talend.maplang.mql.interpreter.generic.GenericMqlInterpreter;
import org.talend.maplang.mql.interpreter.generic.GenericMqlInterpreterFactory;
import org.talend.maplang.mql.interpreter.generic.ioconfig.AvroAvroMqlIOConfig;
import org.talend.maplang.mql.interpreter.generic.ioconfig.JsonAvroMqlIOConfig;
import org.talend.maplang.mql.interpreter.generic.ioconfig.JsonYamlMqlIOConfig;
import org.talend.maplang.mql.interpreter.generic.ioconfig.YamlYamlMqlIOConfig;
import org.talend.maplang.mql.interpreter.impl.DefaultInterpreterConfig;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreterContextFactory;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreterFactory;
import org.talend.maplang.mql.schema.yaml.YamlSchema;
import org.talend.maplang.mql.schema.yaml.YamlSchemaParser;
import org.talend.maplang.mql.tools.AbstractDsqlTool;
import org.talend.maplang.mql.tools.Messages;

public class FileEval extends AbstractDsqlTool {

	/**
	 * Starts as a fresh FileEvalConfig; setConfig applies the caller's values onto this same
	 * instance rather than replacing it.
	 */
	private FileEvalConfig config = new FileEvalConfig();

	/**
	 * Validation runs on the merged result, so any exception from validate surfaces here, before
	 * eval touches any file.
	 */
	public void setConfig(FileEvalConfig config) {
		this.config.apply(config);
		this.config.validate();
	}

	@Override
	protected Charset getCharset() {
		// Only writeTextResult uses this; the interpreters get the encoding as a name.
		// Charset.forName throws for an unsupported name.
		return Charset.forName(config.getEncoding());
	}

	public void eval() throws IOException {
		// Any interpreter type other than AVRO and GENERIC, JSON included, takes the JSON path.
		switch (config.getInterpreterType()) {
		case AVRO:
			evalAvro();
			break;
		case GENERIC:
			evalGeneric();
			break;
		default:
			evalJson();
			break;
		}
	}

	private void evalJson() throws IOException {
		ExprLangContext context = new ExprLangContext();
		context.setJavaCallAllowed(config.isJavaCallAllowed());
		JsonMqlInterpreterContext jsonMqlInterpreterCtx = JsonMqlInterpreterContextFactory.create(context);

		JsonMqlInterpreter jsonMqlInterpreter = JsonMqlInterpreterFactory.create(jsonMqlInterpreterCtx);
		// Both schemas are optional here and are always parsed as Avro, whatever schema type is
		// configured.
		if (config.getInputSchemaFilePath() != null) {
			jsonMqlInterpreter.setInputSchema(parseAvroSchema(config.getInputSchemaFilePath()));
		}
		if (config.getOutputSchemaFilePath() != null) {
			jsonMqlInterpreter.setOutputSchema(parseAvroSchema(config.getOutputSchemaFilePath()));
		}
		jsonMqlInterpreter.setInput(config.getInputName(), getInputStream(config.getInputFilePath()),
				config.getEncoding());
		jsonMqlInterpreter.setScript(getInputStream(config.getScriptFilePath()));

		String result = jsonMqlInterpreter.evalAsString(new NullProgressMonitor());

		// The result file is encoded with getCharset, which uses the same encoding name that was
		// passed to setInput.
		writeTextResult(result, config.getResultFilePath());
	}

	private void evalAvro() throws IOException {
		ExprLangContext context = new ExprLangContext();
		context.setJavaCallAllowed(config.isJavaCallAllowed());
		AvroMqlInterpreterContext avroMqlInterpreterCtx = AvroMqlInterpreterContextFactory.create(context);

		AvroMqlInterpreter avroMqlInterpreter = AvroMqlInterpreterFactory.create(avroMqlInterpreterCtx);
		if (config.getInputSchemaFilePath() != null) {
			avroMqlInterpreter.setInputSchema(parseAvroSchema(config.getInputSchemaFilePath()));
		}
		if (config.getOutputSchemaFilePath() != null) {
			avroMqlInterpreter.setOutputSchema(parseAvroSchema(config.getOutputSchemaFilePath()));
		}
		avroMqlInterpreter.setInput(config.getInputName(), getInputStream(config.getInputFilePath()),
				config.getEncoding());
		avroMqlInterpreter.setScript(getInputStream(config.getScriptFilePath()));

		// evalAsPayload returns an in-memory object rather than text; writeAvroResult picks the
		// serialisation from its runtime type.
		Object result = avroMqlInterpreter.evalAsPayload(new NullProgressMonitor());

		writeAvroResult(result);
	}

	private void evalGeneric() throws IOException {
		ExprLangContext context = new ExprLangContext();
		context.setJavaCallAllowed(config.isJavaCallAllowed());
		FileEvalConfig.DataFormat dataFormat = config.getDataFormat();
		MqlIOConfig mqlIOConfig;
		// AVRO and YAML data formats choose the I/O config on their own and ignore schemaType; any
		// other data format is treated as JSON and consults schemaType. For example, a JSON data
		// format with schemaType YAML selects JsonYamlMqlIOConfig, and any other schemaType
		// selects JsonAvroMqlIOConfig.
		if (dataFormat == FileEvalConfig.DataFormat.AVRO) {
			mqlIOConfig = new AvroAvroMqlIOConfig();
		} else if (dataFormat == FileEvalConfig.DataFormat.YAML) {
			mqlIOConfig = new YamlYamlMqlIOConfig();
		} else if (config.getSchemaType() == FileEvalConfig.SchemaType.YAML) {
			mqlIOConfig = new JsonYamlMqlIOConfig();
		} else {
			mqlIOConfig = new JsonAvroMqlIOConfig();
		}
		GenericMqlInterpreter genericMqlInterpreter = GenericMqlInterpreterFactory.createGenericMqlInterpreter(
				context, new DefaultInterpreterConfig(),
				mqlIOConfig);
		if (config.getInputSchemaFilePath() != null) {
			// parseSchema chooses YAML or Avro from the effective schema type, whereas the JSON
			// and AVRO paths always read Avro.
			genericMqlInterpreter.setInputSchema(parseSchema(config.getInputSchemaFilePath()));
		}
		if (config.getOutputSchemaFilePath() != null) {
			genericMqlInterpreter.setOutputSchema(parseSchema(config.getOutputSchemaFilePath()));
		}
		genericMqlInterpreter.setInput(config.getInputName(), getInputStream(config.getInputFilePath()),
				config.getEncoding());
		genericMqlInterpreter.setScript(getInputStream(config.getScriptFilePath()));

		// Only the AVRO data format produces a binary Avro container file; JSON and YAML results
		// are written as text lines.
		if (dataFormat == FileEvalConfig.DataFormat.AVRO) {
			Object result = genericMqlInterpreter.evalAsPayload(new NullProgressMonitor());
			writeAvroResult(result);
		} else {
			String result = genericMqlInterpreter.evalAsString(new NullProgressMonitor());
			writeTextResult(result, config.getResultFilePath());
		}
	}

	private Schema parseAvroSchema(String schemaFilePath) throws IOException {
		File schemaFile = new File(schemaFilePath);
		// Schema.Parser reads the whole file as one Avro schema and throws on content that is not
		// a valid schema.
		return (new Schema.Parser()).parse(schemaFile);
	}

	private Object parseSchema(String schemaFilePath) throws IOException {
		// Uses the effective schema type, not the raw option, so the YAML or Avro choice can
		// differ from what was passed on the command line.
		if (config.getEffectiveSchemaType() == FileEvalConfig.SchemaType.YAML) {
			return parseYamlSchema(schemaFilePath);
		}
		return parseAvroSchema(schemaFilePath);
	}

	private YamlSchema parseYamlSchema(String schemaFilePath) throws IOException {
		// try-with-resources closes the schema stream after parsing, even when parsing throws.
		try (InputStream in = getInputStream(schemaFilePath)) {
			return new YamlSchemaParser().parse(in);
		}
	}

	@SuppressWarnings("unchecked")
	private void writeAvroResult(Object result) throws IOException {
		// A single record or map becomes a one-element container file, and an array is written
		// element by element. Anything else, null included, fails with an IOException that names
		// the type.
		if (result instanceof GenericRecord record) {
			writeRecordAvroFile(record.getSchema(),
					Collections.<GenericRecord>singletonList(record));
		} else if (result instanceof LinkedHashMap<?, ?> map) {
			// Maps carry no schema; use the provided output Avro schema.
			writeMapAvroFile(getOutputAvroSchema(),
					Collections.<LinkedHashMap<?, ?>>singletonList(map));
		} else if (result instanceof GenericArray<?> array) {
			// For arrays only the element type matters: RECORD or MAP elements are written with
			// the element schema, and others fail. For example, an array of records with schema R
			// gives one file with schema R and one entry per element.
			Schema itemSchema = array.getSchema().getElementType();
			if (itemSchema.getType() == Schema.Type.RECORD) {
				writeRecordAvroFile(itemSchema, (GenericArray<GenericRecord>) array);
			} else if (itemSchema.getType() == Schema.Type.MAP) {
				writeMapAvroFile(itemSchema, (GenericArray<LinkedHashMap<?, ?>>) array);
			} else {
				throw new IOException(
						"Unsupported array item schema type for avro output: " + itemSchema.getType());
			}
		} else {
			throw new IOException("Unsupported result type for avro output: "
					+ (result != null ? result.getClass().getName() : "null"));
		}
	}

	/**
	 * Creates the result file as an Avro container with recordSchema and appends the records in
	 * list order; closing the writer flushes it. An element that is not a GenericRecord fails the
	 * cast.
	 */
	private void writeRecordAvroFile(Schema recordSchema, List<?> records) throws IOException {
		File resultFile = new File(config.getResultFilePath());
		DatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<>(recordSchema);
		try (DataFileWriter<GenericRecord> dataFileWriter = new DataFileWriter<>(datumWriter)) {
			dataFileWriter.create(recordSchema, resultFile);
			for (Object r : records) {
				dataFileWriter.append((GenericRecord) r);
			}
		}
	}

	/**
	 * Mirrors the record writer, but GenericDatumWriter serialises each map's entries according to
	 * mapSchema.
	 */
	private void writeMapAvroFile(Schema mapSchema, List<?> maps) throws IOException {
		File resultFile = new File(config.getResultFilePath());
		DatumWriter<LinkedHashMap<?, ?>> datumWriter = new GenericDatumWriter<>(mapSchema);
		try (DataFileWriter<LinkedHashMap<?, ?>> dataFileWriter = new DataFileWriter<>(datumWriter)) {
			dataFileWriter.create(mapSchema, resultFile);
			for (Object m : maps) {
				dataFileWriter.append((LinkedHashMap<?, ?>) m);
			}
		}
	}

	private Schema getOutputAvroSchema() throws IOException {
		// Without an output schema file, a map result fails with an IOException whose text comes
		// from Messages; because this runs before writeMapAvroFile, no result file is created.
		if (config.getOutputSchemaFilePath() != null) {
			return parseAvroSchema(config.getOutputSchemaFilePath());
		}
		throw new IOException(Messages.getMessage("FileEval.missingOutputAvroSchema"));
	}
}
