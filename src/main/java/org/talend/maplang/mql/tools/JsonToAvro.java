/*
 * Converts JSON text into Avro values through the MQL datum model, and can write the results to
 * Avro container files under "target". toAvroDatum reads the JSON in a JSON interpreter context.
 * It either infers a schema with JsonDatumReader or checks the text against a given MQL schema
 * with JsonDatumChecker. visitJson then walks the value recursively, sending records, maps, arrays
 * and primitives to their own visitors, resolving choice schemas on the way and building each
 * result with the Avro context's datum builder. The file methods read from src/test/data, convert,
 * and cast the resulting value to pick a record or map writer. getOutputAvroSchema instead parses
 * an MQL script against the input's schema and returns the schema its main function produces.
 */
package org.talend.maplang.mql.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumWriter;
import org.talend.maplang.common.NullProgressMonitor;
import org.talend.maplang.el.interpreter.impl.CustomOperatorsImpl;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctions;
import org.talend.maplang.el.parser.CustomOperators;
import org.talend.maplang.el.parser.DSLFunctions;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.el.parser.model.ELNodeFactory;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.datum.MqlDatumBuilder.ArrayMapDatumBuilder;
import org.talend.maplang.mql.datum.MqlDatumBuilder.RecordDatumBuilder;
import org.talend.maplang.mql.datum.impl.ValueSchemaChoiceResolver;
import org.talend.maplang.mql.datum.json.JsonDatumChecker;
import org.talend.maplang.mql.datum.json.JsonDatumReader;
import org.talend.maplang.mql.datum.json.JsonMatcher;
import org.talend.maplang.mql.datum.json.model.JsonArray;
import org.talend.maplang.mql.datum.json.model.JsonRecord;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreterContextFactory;
import org.talend.maplang.mql.interpreter.expr.MqlELNodeFactory;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.BaseMqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreterContextFactory;
import org.talend.maplang.mql.interpreter.json.impl.JsonMqlIOConfig;
import org.talend.maplang.mql.parser.MqlParser;
import org.talend.maplang.mql.parser.MqlParserException;
import org.talend.maplang.mql.parser.model.DefaultMqlModelFactory;
import org.talend.maplang.mql.parser.model.MqlModelFactory;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.SchemaNamesConfig;
import org.talend.maplang.mql.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.ChoiceMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;

public class JsonToAvro {

	private static final String TARGET = "target";
	private static final String DATA_FOLDER = "src/test/data/";
	private static final String SLASH = "/";
	private static final String DOT = ".";
	private static final String JSON = "json";
	private static final String JSON_EXTENSION = DOT + JSON;
	private static final String AVRO = "avro";
	private static final String AVRO_EXTENSION = DOT + AVRO;

	/**
	 * Only toAvroDatum reads this flag, and only when no input MQL schema is given; it is then
	 * handed to JsonDatumReader. getOutputAvroSchema builds its own reader without it.
	 */
	private boolean mandatoryFields = false;

	/**
	 * Affects only conversions started after the call, because toAvroDatum reads the field each
	 * time it creates a reader.
	 */
	public void setMandatoryFields(boolean mandatoryFields) {
		this.mandatoryFields = mandatoryFields;
	}

	public void jsonRecordToAvroFile(String folder, String jsonFile) throws Exception {
		// A null schema makes toAvroDatum infer the schema from the JSON text itself.
		jsonRecordToAvroFile(folder, jsonFile, null);
	}

	public void jsonRecordToAvroFile(String folder, String jsonFile, MqlSchema mqlSchema) throws Exception {
		jsonRecordToAvroFile(folder, jsonFile, mqlSchema, SchemaNamesConfig.getDefaultSchemaNamesConfig(),
				SchemaNamesConfig.getDefaultSchemaNamesConfig());
	}

	/**
	 * Reads folder/jsonFile.json from the data folder, converts it, and writes one record to
	 * target/jsonFile.avro. For example, folder "case1" and jsonFile "person" read
	 * src/test/data/case1/person.json and write target/person.avro. The Avro value must be a
	 * GenericRecord, so JSON whose top level is not an object mapped to a record schema fails at
	 * the cast.
	 */
	public void jsonRecordToAvroFile(String folder, String jsonFile, MqlSchema mqlSchema, SchemaNamesConfig avroConfigIn,
			SchemaNamesConfig avroConfigOut) throws Exception {
		String json = readJsonFile(folder, jsonFile);
		MqlDatum avroDatum = toAvroDatum(jsonFile, mqlSchema, json, avroConfigIn, avroConfigOut);
		GenericRecord record = (GenericRecord) avroDatum.getValue();
		// The file schema comes from the built record itself, so the inferred or checked schema
		// and the written header always agree.
		Schema recordSchema = record.getSchema();
		List<Object> records = new ArrayList<Object>();
		records.add(record);
		writeRecordAvroFile(jsonFile, recordSchema, records);
	}

	public void jsonMapToAvroFile(MqlInterpreterContext context, String folder, String jsonFile) throws Exception {
		jsonMapToAvroFile(context, folder, jsonFile, null);
	}

	public void jsonMapToAvroFile(MqlInterpreterContext context, String folder, String jsonFile, MqlSchema mqlSchema) throws Exception {
		jsonMapToAvroFile(context, folder, jsonFile, mqlSchema, SchemaNamesConfig.getDefaultSchemaNamesConfig(),
				SchemaNamesConfig.getDefaultSchemaNamesConfig());
	}

	/**
	 * Like the record variant, but the converted value is a Map, which carries no schema of its
	 * own. The file schema is therefore built from mqlSchema through AvroSchemaUtils, using the
	 * output names config and the given context.
	 */
	@SuppressWarnings("unchecked")
	public void jsonMapToAvroFile(MqlInterpreterContext context, String folder, String jsonFile, MqlSchema mqlSchema,
			SchemaNamesConfig avroConfigIn, SchemaNamesConfig avroConfigOut) throws Exception {
		String json = readJsonFile(folder, jsonFile);
		MqlDatum avroDatum = toAvroDatum(jsonFile, mqlSchema, json, avroConfigIn, avroConfigOut);
		Map<?, ?> avroMap = (Map<?, ?>) avroDatum.getValue();
		List<Object> avroMaps = new ArrayList<Object>();
		avroMaps.add(avroMap);
		Schema avroSchema = AvroSchemaUtils.toAvroSchema(mqlSchema, context, avroConfigOut);
		writeMapAvroFile(jsonFile, avroSchema, avroMaps);
	}
	
	public void jsonArrayToAvroFile(String folder, String jsonFile) throws Exception {
		jsonArrayToAvroFile(folder, jsonFile, null);
	}

	public void jsonArrayToAvroFile(String folder, String jsonFile, MqlSchema mqlSchema) throws Exception {
		jsonArrayToAvroFile(folder, jsonFile, mqlSchema, SchemaNamesConfig.getDefaultSchemaNamesConfig(),
				SchemaNamesConfig.getDefaultSchemaNamesConfig());
	}

	/**
	 * The top-level JSON array becomes a GenericArray. Its element type decides the writer, and
	 * each array element becomes one datum in the file.
	 */
	@SuppressWarnings("unchecked")
	public void jsonArrayToAvroFile(String folder, String jsonFile, MqlSchema mqlSchema, SchemaNamesConfig avroConfigIn,
			SchemaNamesConfig avroConfigOut) throws Exception {
		String json = readJsonFile(folder, jsonFile);
		MqlDatum avroDatum = toAvroDatum(jsonFile, mqlSchema, json, avroConfigIn, avroConfigOut);
		GenericArray<?> array = (GenericArray<?>) avroDatum.getValue();
		Schema arraySchema = array.getSchema();
		Schema itemSchema = arraySchema.getElementType();
		// Only record and map element types are handled; for any other element type, such as an
		// array of primitives, no file is written and no error is raised.
		if (itemSchema.getType() == Schema.Type.RECORD) {
			writeRecordAvroFile(jsonFile, itemSchema, array);
		} else if (itemSchema.getType() == Schema.Type.MAP) {
			writeMapAvroFile(jsonFile, itemSchema, array);
		}
	}

	/**
	 * The output path is target/filename.avro, relative to the working directory, and an existing
	 * file there is replaced. create writes the header with the schema before any append. Each
	 * element must be a GenericRecord or the cast fails. An empty list yields a file holding only
	 * the header. close runs in finally so the file handle is released even when an append throws.
	 */
	protected void writeRecordAvroFile(String filename, Schema recordSchema, List<?> records) throws Exception {
		String avroFilePath = TARGET + SLASH + filename + AVRO_EXTENSION;
		File avroFile = new File(avroFilePath);
		DatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<GenericRecord>(recordSchema);
		DataFileWriter<GenericRecord> dataFileWriter = new DataFileWriter<GenericRecord>(datumWriter);
		try {
			dataFileWriter.create(recordSchema, avroFile);
			for (int i = 0; i < records.size(); i++) {
				GenericRecord record = (GenericRecord) records.get(i);
				dataFileWriter.append(record);
			}
		} finally {
			dataFileWriter.close();
		}
	}

	/**
	 * Same steps as writeRecordAvroFile, but every element must be a LinkedHashMap, which is what
	 * the cast below requires of the converted map values.
	 */
	protected void writeMapAvroFile(String filename, Schema mapSchema, List<?> maps) throws Exception {
		String avroFilePath = TARGET + SLASH + filename + AVRO_EXTENSION;
		File avroFile = new File(avroFilePath);
		DatumWriter<LinkedHashMap<?, ?>> datumWriter = new GenericDatumWriter<LinkedHashMap<?, ?>>(mapSchema);
		DataFileWriter<LinkedHashMap<?, ?>> dataFileWriter = new DataFileWriter<LinkedHashMap<?, ?>>(datumWriter);
		try {
			dataFileWriter.create(mapSchema, avroFile);
			for (int i = 0; i < maps.size(); i++) {
				LinkedHashMap<?, ?> map = (LinkedHashMap<?, ?>) maps.get(i);
				dataFileWriter.append(map);
			}
		} finally {
			dataFileWriter.close();
		}
	}

	/**
	 * Returns the bare converted value, which is a GenericRecord, Map, GenericArray or primitive
	 * depending on the JSON and its schema.
	 */
	public Object toAvro(String inputName, String json) {
		return toAvro(inputName, null, json, SchemaNamesConfig.getDefaultSchemaNamesConfig(),
				SchemaNamesConfig.getDefaultSchemaNamesConfig());
	}

	public Object toAvro(String inputName, MqlSchema inputMqlSchema, String json, SchemaNamesConfig avroConfigIn,
			SchemaNamesConfig avroConfigOut) {
		MqlDatum avroDatum = toAvroDatum(inputName, inputMqlSchema, json, avroConfigIn, avroConfigOut);
		return avroDatum.getValue();
	}

	public MqlDatum toAvroDatum(String inputName, String json) {
		return toAvroDatum(inputName, null, json, SchemaNamesConfig.getDefaultSchemaNamesConfig(),
				SchemaNamesConfig.getDefaultSchemaNamesConfig());
	}

	/**
	 * Uses two separate contexts. The JSON side reads names with avroConfigIn and the Avro side
	 * builds with avroConfigOut, so field naming can differ between input and output. The JSON
	 * datum is first produced in the JSON context, then rebuilt piece by piece in the Avro context
	 * by visitJson.
	 */
	public MqlDatum toAvroDatum(String inputName, MqlSchema inputMqlSchema, String json, SchemaNamesConfig avroConfigIn,
			SchemaNamesConfig avroConfigOut) {
		JsonMqlInterpreterContext jsonContext = JsonMqlInterpreterContextFactory.create();
		jsonContext.getSchemaConfig().setSchemaNamesConfig(avroConfigIn);
		AvroMqlInterpreterContext avroContext = AvroMqlInterpreterContextFactory.create();
		avroContext.getSchemaConfig().setSchemaNamesConfig(avroConfigOut);
		MqlDatum jsonDatum = null;
		// A given schema is enforced by the checker, and the mandatoryFields flag is ignored.
		// Without one, the reader infers a schema and applies mandatoryFields.
		if (inputMqlSchema != null) {
			JsonDatumChecker jsonChecker = new JsonDatumChecker(jsonContext, inputMqlSchema);
			jsonDatum = jsonChecker.checkJsonDatum(inputName, json);
		} else {
			JsonDatumReader jsonReader = new JsonDatumReader(jsonContext);
			jsonReader.setMandatoryFields(mandatoryFields);
			jsonDatum = jsonReader.readJsonDatum(inputName, json);
		}
		Object jsonValue = jsonDatum.getValue();
		// The caller's schema wins over the one attached to the JSON datum, so the walk follows
		// exactly what was requested.
		MqlSchema mqlSchema = inputMqlSchema != null ? inputMqlSchema : jsonDatum.getMqlSchema();
		return visitJson(jsonValue, mqlSchema, jsonContext, avroContext);
	}

	public Schema toAvroSchema(String inputName, String json) {
		return toAvroSchema(inputName, null, json, SchemaNamesConfig.getDefaultSchemaNamesConfig(),
				SchemaNamesConfig.getDefaultSchemaNamesConfig());
	}

	/**
	 * Runs the full conversion and returns the Avro form of the converted datum's MQL schema, so
	 * the schema reflects any inference done on the data.
	 */
	public Schema toAvroSchema(String inputName, MqlSchema mqlSchema, String json, SchemaNamesConfig avroConfigIn,
			SchemaNamesConfig avroConfigOut) {
		MqlDatum avroDatum = toAvroDatum(inputName, mqlSchema, json, avroConfigIn, avroConfigOut);
		return avroDatum.getMqlSchema().getSchema(Schema.class);
	}
	
	public Schema getOutputAvroSchema(String folder, String input, String inputName, String script) throws Exception {
		return getOutputAvroSchema(folder, input, inputName, null, script, SchemaNamesConfig.getDefaultSchemaNamesConfig());
	}
	
	/**
	 * Reads the input JSON, with or without a given Avro input schema, and parses the script. It
	 * builds the main function with the input's escaped name and MQL schema, then returns the
	 * function's output MQL schema as an Avro Schema. Parser setup and datum reading share one
	 * context, whose names config is avroConfig.
	 */
	public Schema getOutputAvroSchema(String folder, String input, String inputName, Schema inputSchema, String script, SchemaNamesConfig avroConfig) throws Exception {
		JsonMqlInterpreterContext context = JsonMqlInterpreterContextFactory.create(null, new JsonMqlIOConfig(true));
		context.getSchemaConfig().setSchemaNamesConfig(avroConfig);
		String json = readJsonFile(folder, input);
		MqlDatum inputDatum = null;
		if (inputSchema == null) {
			JsonDatumReader reader = new JsonDatumReader(context);
			inputDatum = reader.readJsonDatum(input, json);
		} else {
			// The Avro input schema is converted to MQL with the default names config, independent
			// of avroConfig.
			JsonDatumChecker checker = new JsonDatumChecker(context, getMqlSchema(inputSchema, context));
			inputDatum = checker.checkJsonDatum(input, json);
		}
		ScriptNode scriptNode = parse(script, context);
		BaseMqlFunctionBuilder builder = new BaseMqlFunctionBuilder(context);
		// The name is escaped the same way as record field names in visitJsonRecord, so the script
		// can refer to it in escaped form.
		builder.setInputName(DslEscapeUtils.escapeFieldName(inputName));
		builder.setInputMqlSchema(getInputMqlSchema(inputDatum));
		// The built function is cast to MainFunction, so a script whose top level builds anything
		// else fails here.
		MainFunction function = (MainFunction) builder.build(scriptNode, new NullProgressMonitor());
		MqlSchema outputMqlSchema = function.getOutputMqlSchema();
		return outputMqlSchema.getSchema(Schema.class);
	}
	
	private MqlSchema getMqlSchema(Schema schema, MqlInterpreterContext context) {
		return AvroSchemaUtils.toMqlSchema(context, schema, SchemaNamesConfig.getDefaultSchemaNamesConfig());
	}
	
	/**
	 * Yields null rather than throwing when the datum carries no schema.
	 */
	protected MqlSchema getInputMqlSchema(MqlDatum datum) {
		if (datum.hasMqlSchema()) {
			return datum.getMqlSchema();
		}
		return null;
	}
	
	/**
	 * All four collaborators are set before parse; the function and operator tables come from the
	 * context's expression-language context, so the script is parsed against the functions that
	 * context provides.
	 */
	private ScriptNode parse(String script, MqlInterpreterContext context) throws MqlParserException {
		MqlParser parser = new MqlParser();
		parser.setDslFunctions(getDslFunctions(context));
		parser.setCustomOperators(getCustomOperators(context));
		parser.setELNodeFactory(getELNodeFactory());
		parser.setMqlModelFactory(getMqlModelFactory());
		return parser.parse(script);
	}
	
	private DSLFunctions getDslFunctions(MqlInterpreterContext context) {
		return new ExprLangFunctions(context.getExprLangContext());
	}
	
	private CustomOperators getCustomOperators(MqlInterpreterContext context) {
		return new CustomOperatorsImpl(context.getExprLangContext());
	}
	
	private ELNodeFactory getELNodeFactory() {
		return new MqlELNodeFactory();
	}
	
	private MqlModelFactory getMqlModelFactory() {
		return new DefaultMqlModelFactory();
	}

	private String readFile(String path) throws IOException  {
		byte[] encoded = Files.readAllBytes(Paths.get(path));
		return new String(encoded, StandardCharsets.UTF_8);
	}

	/**
	 * With useCaseName "orders" and name "a", the path is src/test/data/orders/a.json; a null
	 * useCaseName reads src/test/data/a.json. The bytes are decoded as UTF-8.
	 */
	public String readJsonFile(String useCaseName, String name) throws IOException {
		String path = getDataFolder(useCaseName) + name + JSON_EXTENSION; 
		return readFile(path);
	}
	
	private String getDataFolder(String useCaseFolder) {
		return useCaseFolder == null ? DATA_FOLDER : DATA_FOLDER + useCaseFolder + SLASH;
	}

	/**
	 * The schema is unreferenced first, so reference schemas are followed to their target before
	 * any type test. JSON records must have a schema and may match a record, a map or a choice.
	 * Arrays may go on with no schema. Any other value is handled as a primitive.
	 */
	private MqlDatum visitJson(Object value, MqlSchema schema, MqlInterpreterContext jsonContext, MqlInterpreterContext avroContext) {
		MqlSchema mqlSchema = MqlSchemaUtils.unref(schema);
		if (value instanceof JsonRecord) {
			if (mqlSchema != null) {
				if (mqlSchema instanceof RecordMqlSchema) {
					return visitJsonRecord((JsonRecord) value, (RecordMqlSchema) mqlSchema, jsonContext, avroContext);
				} else if (MqlSchemaUtils.isMap(mqlSchema, true)) {
					return visitJsonMap((JsonRecord) value, (ArrayMqlSchema) mqlSchema, jsonContext, avroContext);
				} else if (mqlSchema instanceof ChoiceMqlSchema) {
					return visitJsonRecordAgainstChoice((JsonRecord) value, (ChoiceMqlSchema) mqlSchema, jsonContext, avroContext);
				} else {
					throw new IllegalArgumentException("Not valid schema for Json record");
				}
			}
			throw new IllegalArgumentException("No schema for Json record");
		} else if (value instanceof JsonArray) {
			ArrayMqlSchema arraySchema = null;
			if (mqlSchema != null) {
				if (mqlSchema instanceof ArrayMqlSchema) {
					arraySchema = (ArrayMqlSchema) mqlSchema;
				} else if (mqlSchema instanceof ChoiceMqlSchema) {
					return visitJsonArrayAgainstChoice((JsonArray) value, (ChoiceMqlSchema) mqlSchema, jsonContext, avroContext);
				} else {
					throw new IllegalArgumentException("Not valid schema for Json array");
				}
			}
			// A null array schema is allowed; visitJsonArray then visits every item with no
			// schema, so each primitive item gets a schema inferred from its value.
			return visitJsonArray((JsonArray) value, arraySchema, jsonContext, avroContext);
		}
		MqlSchema valueSchema = null;
		if (mqlSchema != null) {
			SchemaType schemaType = mqlSchema.getSchemaType();
			if (schemaType == SchemaType.CHOICE) {
				ValueSchemaChoiceResolver choiceResolver = new ValueSchemaChoiceResolver(new JsonMatcher());
				// A negative index means no alternative matched. A null value that matches none is
				// given alternative 0, so a null against a choice of, say, null and string still
				// gets a schema.
				int altIndex = choiceResolver.resolveChoice((ChoiceMqlSchema) mqlSchema, value);
				if (altIndex < 0 && value == null) {
					altIndex = 0;
				}
				// When nothing matched and the value is not null, schemaType stays CHOICE and
				// valueSchema stays null, and the check below decides what happens.
				if (altIndex >= 0) {
					valueSchema = ((ChoiceMqlSchema) mqlSchema).getAlternative(altIndex).getSchema();
					schemaType = valueSchema.getSchemaType();
				}
			}
			// After a resolved choice this tests the alternative's type, and the alternative is
			// kept as the value schema; otherwise the schema is used as it stands.
			if (schemaType.isPrimitive() || schemaType.isEnum()) {
				if (valueSchema == null) {
					valueSchema = mqlSchema;
				}
			} else {
				throw new IllegalArgumentException("Not primitive or enum schema");
			}
		}
 		// valueSchema may be null here, both when no schema was given and when no choice
 		// alternative was picked; visitJsonPrimitive then infers one from the value.
 		return visitJsonPrimitive(value, valueSchema, jsonContext, avroContext);
	}

	/**
	 * The matched alternative is cast straight to ArrayMqlSchema without unreferencing; an
	 * unmatched array raises the same error as an unfitting schema.
	 */
	private MqlDatum visitJsonArrayAgainstChoice(JsonArray jsonArray, ChoiceMqlSchema choiceSchema, MqlInterpreterContext jsonContext, MqlInterpreterContext avroContext) {
		ValueSchemaChoiceResolver choiceResolver = new ValueSchemaChoiceResolver(new JsonMatcher());
		int altIndex = choiceResolver.resolveChoice(choiceSchema, jsonArray);
		if (altIndex < 0) {
			throw new IllegalArgumentException("Not valid schema for Json array"); 
		}
		ArrayMqlSchema altSchema = (ArrayMqlSchema) choiceSchema.getAlternative(altIndex).getSchema();
		return visitJsonArray(jsonArray, altSchema, jsonContext, avroContext);
	}

	/**
	 * The matched alternative is unreferenced and then treated as a map if it has map form,
	 * otherwise as a record, so a JSON object can fit either shape inside a choice.
	 */
	private MqlDatum visitJsonRecordAgainstChoice(JsonRecord jsonRecord, ChoiceMqlSchema choiceSchema, MqlInterpreterContext jsonContext, MqlInterpreterContext avroContext) {
		ValueSchemaChoiceResolver choiceResolver = new ValueSchemaChoiceResolver(new JsonMatcher());
		int altIndex = choiceResolver.resolveChoice(choiceSchema, jsonRecord);
		if (altIndex < 0) {
			throw new IllegalArgumentException("Not valid schema for Json record");
		}
		MqlSchema altSchema = choiceSchema.getAlternative(altIndex).getSchema();
		altSchema = MqlSchemaUtils.unref(altSchema);
		if (MqlSchemaUtils.isMap(altSchema, true)) {
			return visitJsonMap(jsonRecord, (ArrayMqlSchema) altSchema, jsonContext, avroContext);
		} else {
			return visitJsonRecord(jsonRecord, (RecordMqlSchema) altSchema, jsonContext, avroContext);
		}
	}

	/**
	 * Fields with null values are skipped, so they are absent from the built record rather than
	 * set to null. A field unknown to the schema gets a null field schema, and its value is
	 * converted by inference. Field names are escaped before being added, while schema lookup uses
	 * the raw JSON name.
	 */
	private MqlDatum visitJsonRecord(JsonRecord jsonRecord, RecordMqlSchema recordSchema, MqlInterpreterContext jsonContext, MqlInterpreterContext avroContext) {
		MqlDatumBuilder avroDatumBuilder = avroContext.getDatumConfig().getMqlDatumBuilder();
		RecordDatumBuilder recordDatumBuilder = avroDatumBuilder.getRecordDatumBuilder(recordSchema, avroContext);
		for (Map.Entry<String, Object> entry : jsonRecord.fieldSet()) {
			String fieldName = entry.getKey();
			Object fieldValue = entry.getValue();
			MqlSchemaField mqlSchemaField = recordSchema != null ? recordSchema.getField(fieldName) : null;
			if (fieldValue == null) {
				continue;
			}
			MqlSchema fieldSchema = mqlSchemaField != null ? mqlSchemaField.getSchema() : null;
			MqlDatum fieldValueDatum = visitJson(fieldValue, fieldSchema, jsonContext, avroContext);
			recordDatumBuilder.addField(DslEscapeUtils.escapeFieldName(fieldName), fieldValueDatum, mqlSchemaField);
		}
		return recordDatumBuilder.build();
	}
	
	/**
	 * Each JSON field becomes one entry record with a string "key" datum and a "value" datum
	 * converted against the entry record's value schema. For example, {"a":1,"b":2} becomes two
	 * entries, key "a" with value 1 and key "b" with value 2, in the record's field order. Unlike
	 * visitJsonRecord, null values are not skipped here; they go through visitJson as primitives.
	 */
	private MqlDatum visitJsonMap(JsonRecord jsonRecord, ArrayMqlSchema mapSchema, MqlInterpreterContext jsonContext, MqlInterpreterContext avroContext) {
		RecordMqlSchema mapEntryMqlSchema = (RecordMqlSchema) mapSchema.getItemSchema();
		MqlSchema valueSchema = MqlSchemaUtils.getValueSchema(mapEntryMqlSchema);
		MqlDatumBuilder avroDatumBuilder = avroContext.getDatumConfig().getMqlDatumBuilder();
		ArrayMapDatumBuilder mapDatumBuilder = avroDatumBuilder.getMapDatumBuilder(mapSchema, avroContext);
		Set<Entry<String, Object>> fieldSet = jsonRecord.fieldSet();
		for (Entry<String, Object> entry : fieldSet) {
			// A fresh entry builder is taken for each field, so no entry shares state with the one
			// before it.
			RecordDatumBuilder mapEntryBuilder = avroDatumBuilder.getRecordDatumBuilder(mapEntryMqlSchema, avroContext);
			MqlDatum keyDatum = avroDatumBuilder.newSingleDatum(entry.getKey(), MqlSchemaConstants.STRING_SCHEMA.copy(), avroContext);
			mapEntryBuilder.addField("key", keyDatum, new MqlSchemaField("key"));
			MqlDatum valueDatum = visitJson(entry.getValue(), valueSchema, jsonContext, avroContext);
			mapEntryBuilder.addField("value", valueDatum, new MqlSchemaField("value"));
			MqlDatum mapEntryDatum = mapEntryBuilder.build();
			mapDatumBuilder.addItem(mapEntryDatum);
		}
		return mapDatumBuilder.build();
	}
	
	/**
	 * Items are visited in order against the same item schema and appended in that order, so the
	 * Avro array keeps the JSON order.
	 */
	private MqlDatum visitJsonArray(JsonArray jsonArray, ArrayMqlSchema arraySchema, MqlInterpreterContext jsonContext, MqlInterpreterContext avroContext) {
		MqlSchema itemSchema = arraySchema != null ? arraySchema.getItemSchema() : null;
		ArrayMapDatumBuilder arrayDatumBuilder = avroContext.getDatumConfig().getMqlDatumBuilder().getArrayDatumBuilder(arraySchema, avroContext);
		for (Object item : jsonArray.getItems()) {
			MqlDatum itemDatum = visitJson(item, itemSchema, jsonContext, avroContext);
			arrayDatumBuilder.addItem(itemDatum);
		}
		return arrayDatumBuilder.build();
	}

	/**
	 * The JSON context first turns the raw JSON value into its MQL form, guided by the schema when
	 * there is one. With no schema, the Avro context infers one from that adapted value. The datum
	 * is then built in the Avro context, which makes it an Avro-side value.
	 */
	private MqlDatum visitJsonPrimitive(Object jsonPrimitive, MqlSchema mqlSchema, MqlInterpreterContext jsonContext, MqlInterpreterContext avroContext) {
		Object mqlValue = jsonContext.adaptToMql(jsonPrimitive, mqlSchema);
		MqlSchema primitiveSchema = mqlSchema != null ? mqlSchema : avroContext.getMqlSchemaForValue(mqlValue);
		return avroContext.getDatumConfig().getMqlDatumBuilder().newSingleDatum(mqlValue, primitiveSchema, avroContext);
	}
}
