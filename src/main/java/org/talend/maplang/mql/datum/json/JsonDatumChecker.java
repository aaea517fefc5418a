package org.talend.maplang.mql.datum.json;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.impl.SingleMqlDatum;
import org.talend.maplang.mql.datum.json.impl.parser.JSONParser;
import org.talend.maplang.mql.datum.json.impl.parser.ParseException;
import org.talend.maplang.mql.datum.json.model.JsonArray;
import org.talend.maplang.mql.datum.json.model.JsonRecord;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.ChoiceMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaAlternative;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;

/**
 * JSON checker against a MqlSchema.
 * <p>
 * Input Json record will cast to map regarding to provided schema.
 * Object values will cast to provided datum schema
 *
 */
public class JsonDatumChecker {

    /**
     * Used when the InputStream overload is called without an explicit encoding.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";

    private DatumContext context;

    private MqlSchema inputMqlSchema;

    // TODO AWARE best way to check choice alternatives?
    private int choiceAlternativeCheckCounter = 0;

    public JsonDatumChecker(DatumContext context, MqlSchema inputMqlSchema) {
        super();
        // TODO IDEA replace context by visitor?
        this.context = context;
        this.inputMqlSchema = inputMqlSchema;
    }

    /**
     * Return whether we are currently checking some {@link ChoiceMqlSchema} alternative
     * 
     * @return {@code true} when we are in the process of checking that json object matches
     * some choice alternative
     */
    private boolean isChoiceAlternativeCheckInProgress() {
        return choiceAlternativeCheckCounter > 0;
    }

    /**
     * Tell that we are starting to check json object against a new choice alternative
     * 
     * It is used to allow restricted casts to json object against choice
     */
    private void enterChoiceAlternativeCheck() {
        choiceAlternativeCheckCounter++;
    }

    /**
     * Tell that we are ending to check json object against some choice alternative
     */
    private void exitChoiceAlternativeCheck() {
        choiceAlternativeCheckCounter--;
    }

    /**
     * Parse given json string as member file datum.
     * <p>
     * Parses {@code json} as datum, with default encoding, and return the datum
     * <p>
     * Json string is parse without trying to guess correct MqlSchema because given
     * {@code inputMqlSchema} is used to check json object.
     *
     * @param name
     * @param json
     * @return parsed datum
     */
    public MqlDatum checkJsonDatum(String name, String json) {
        JSONParser parser = new JSONParser(json);
        return parse(name, parser);
    }

    /**
     * Parse given json reader as member file datum.
     * <p>
     * Parses {@code json} as datum, with default encoding, and return the datum
     * <p>
     * Json string is parse without trying to guess correct MqlSchema because given
     * {@code inputMqlSchema} is used to check json object.
     *
     * @param name
     * @param reader
     * @return parsed datum
     */
    public MqlDatum checkJsonDatum(String name, Reader reader) {
        JSONParser parser = new JSONParser(reader);
        return parse(name, parser);
    }

    /**
     * Parse given json input stream as member file datum.
     * <p>
     * Json string is parse without trying to guess correct MqlSchema because given
     * {@code inputMqlSchema} is used to check json object.
     *
     * @param name
     * @param inputStream
     * @return parsed datum
     */
    public MqlDatum checkJsonDatum(String name, InputStream inputStream) {
       return checkJsonDatum(name, inputStream, DEFAULT_ENCODING);
    }

    /**
     * Parse given json input stream as member file datum.
     * <p>
     * Json string is parse without trying to guess correct MqlSchema because given
     * {@code inputMqlSchema} is used to check json object.
     *
     * @param name
     * @param inputStream
     * @param encoding
     * @return parsed datum
     */
    public MqlDatum checkJsonDatum(String name, InputStream inputStream, String encoding) {
        try {
            JSONParser parser = new JSONParser(inputStream, encoding);
            return parse(name, parser);
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding name is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Parse given json string as member file datum.
     * <p>
     * Parses {@code json} as datum, with default encoding, and return the datum
     *
     * @param name
     * @param parser
     * @return parsed datum
     */
    protected MqlDatum parse(String name, JSONParser parser) {
        try {
            // parse integers in a DSL compatible way
            parser.setCompatibleDslIntegers(true);
            // checking json object using inputMqlSchema
            Object object = parser.parse();
            // The visit sets schemas on the nested records and arrays, so it has to finish before
            // the datum is built. Schema mismatches throw JsonDatumException and are not wrapped.
            visitObject(object, inputMqlSchema, null);
            return new SingleMqlDatum(context, null, object, null, name, inputMqlSchema);
        } catch (ParseException e) {
            throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidJson"), e);
        }
    }

    public void visitJsonObject(Object object) {
        visitObject(object, inputMqlSchema, null);
    }

    protected void visitObject(Object object, MqlSchema mqlSchema, MqlSchemaField field) {
        // A null value passes only for an optional record field. A null array item, map value or
        // root value goes on to conversion, where adaptToMql decides.
        if (object == null && field != null && field.isOptional()) {
            // JSON null value against optional schema
            return;
        }
        // The schema is unref'd once here, so all the visit methods below receive a schema that is
        // not a reference.
        MqlSchema schema = unref(mqlSchema, true);
        if (object instanceof JsonRecord) {
            if (MqlSchemaUtils.isChoice(schema)) {
                visitRecordAgainstChoice((JsonRecord) object, (ChoiceMqlSchema) schema);
            } else if (MqlSchemaUtils.isMap(schema, true)) {
                visitMap((JsonRecord) object, (ArrayMqlSchema) schema);
            } else {
                visitRecord((JsonRecord) object, schema);
            }
        } else if (object instanceof JsonArray) {
            visitArray((JsonArray) object, schema);
        } else { // TODO ISSUE extract other collection instance and visit them as json
            visitPrimitive(object, schema);
        }
    }

    /**
     * A record alternative that passes returns at once and keeps its schema on the record, even if
     * a map alternative listed earlier also passed. If no alternative matches, a
     * JsonDatumException is thrown.
     */
    protected void visitRecordAgainstChoice(JsonRecord record, ChoiceMqlSchema choiceSchema) {
        MqlSchema altMapSchema = null;
        enterChoiceAlternativeCheck();
        try {
            for (MqlSchemaAlternative alternative : choiceSchema.getNotNullAlternatives()) {
                // The schema is unref'd with expand set to true before its type is tested, so
                // reference alternatives are compared by what they point to.
                MqlSchema altSchema = unref(alternative.getSchema(), true);
                if (altSchema.getSchemaType() == SchemaType.RECORD) {
                    RecordMqlSchema recordAltSchema = (RecordMqlSchema) altSchema;
                    try {
                        // Mandatory fields are checked here so that alternatives can be told apart
                        // by which fields they require.
                        checkRecord(record, recordAltSchema, true);
                        return;
                    } catch (JsonDatumException e) {
                        // failed checking record => try next alternative!
                    }
                } else if (MqlSchemaUtils.isMap(altSchema, true)) {
                    ArrayMqlSchema mapSchema = (ArrayMqlSchema) altSchema;
                    try {
                        checkMap(record, mapSchema);
                    } catch (JsonDatumException e) {
                        continue;
                    }
                    // keep trace of first success map conformance
                    if (altMapSchema == null) {
                        altMapSchema = altSchema;
                    }
                }
            }
        } finally {
            exitChoiceAlternativeCheck();
        }
        // checkMap sets the map schema on every alternative that passes, so the first passing one
        // has to be written back here after the loop.
        if (altMapSchema != null) {
            record.setMqlSchema(altMapSchema);
        } else {
            throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidChoiceForJson", MqlSchema.SchemaType.RECORD));
        }
    }

    protected void visitMap(JsonRecord map, ArrayMqlSchema mapSchema) {
        checkMap(map, mapSchema);
    }

    protected void checkMap(JsonRecord map, ArrayMqlSchema mapSchema) {
        // Only the values are checked, against the map's value schema. Keys are not checked.
        MqlSchema valueSchema = MqlSchemaUtils.getValueSchema(mapSchema);
        for (Map.Entry<String, Object> entry : map.fieldSet()) {
            Object value = entry.getValue();
            visitObject(value, valueSchema, null);
        }
        map.setMqlSchema(mapSchema);
    }

    protected void visitRecord(JsonRecord record, MqlSchema mqlSchema) {
        SchemaType type = mqlSchema.getSchemaType();
        switch(type) {
            case RECORD: {
                RecordMqlSchema recordSchema = (RecordMqlSchema) mqlSchema;
                checkRecord(record, recordSchema, false);
                break;
            }
            case CHOICE: {
                ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
                checkRecordAgainstChoice(record, choiceSchema);
                break;
            }
            default: {
                throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidSchemaForJson", type, SchemaType.RECORD));
            }
        }
    }

    /**
     * Only RECORD alternatives are tried, and the first one that passes wins. A failure that is
     * not a JsonDatumException is not caught and stops the search.
     */
    protected void checkRecordAgainstChoice(JsonRecord record, ChoiceMqlSchema choiceSchema) {
        enterChoiceAlternativeCheck();
        try {
            for (MqlSchemaAlternative alternative : choiceSchema.getNotNullAlternatives()) {
                MqlSchema altSchema = unref(alternative.getSchema(), true);
                if (altSchema.getSchemaType() != SchemaType.RECORD) {
                    continue;
                }
                RecordMqlSchema recordAltSchema = (RecordMqlSchema) altSchema;
                try {
                    checkRecord(record, recordAltSchema, true);
                    // TODO IDEA other strategies to choose alternative
                    return;
                } catch (JsonDatumException e) {
                    // failed checking record => try next alternative!
                }
            }
        } finally {
            exitChoiceAlternativeCheck();
        }
        String error = Messages.getMessage("JsonMqlDatum.invalidChoiceForJson", MqlSchema.SchemaType.RECORD);
        throw new JsonDatumException(error);
    }

    protected void checkRecord(JsonRecord record, RecordMqlSchema recordSchema, boolean checkMandatoryFields) {
        // mandatory fields checking
        if (checkMandatoryFields) {
            List<MqlSchemaField> fields = recordSchema.getFields();
            for (MqlSchemaField fieldSchema : fields) {
                String fieldname = fieldSchema.getName();
                // This throws without a message because the choice loops catch it to move on to
                // the next alternative.
                if (!fieldSchema.isOptional() && !record.hasValue(fieldname)) {
                    throw new JsonDatumException();
                }
            }
        }
        // Unknown fields are rejected in every mode. Missing mandatory fields are only reported
        // when checkMandatoryFields is true.
        for (Map.Entry<String, Object> entry : record.fieldSet()) {
            String fieldName = entry.getKey();
            if (!recordSchema.hasField(fieldName)) {
                throw new JsonDatumException(Messages.getMessage("MqlSchema.unknownRecordField", fieldName));
            }
            MqlSchemaField field = recordSchema.getField(fieldName);
            visitObject(entry.getValue(), field.getSchema(), field);
        }
        // The schema is set only after every field has passed, so a record that fails keeps its
        // previous schema.
        record.setMqlSchema(recordSchema);
    }

    protected void visitArray(JsonArray array, MqlSchema mqlSchema) {
        SchemaType type = mqlSchema.getSchemaType();
        if (type == SchemaType.ARRAY) {
            ArrayMqlSchema arraySchema = (ArrayMqlSchema) mqlSchema;
            checkArray(array, arraySchema);
        } else if (mqlSchema == inputMqlSchema) {
            // array against root MQL schema
            ArrayMqlSchema arrayRootSchema = new ArrayMqlSchema();
            arrayRootSchema.setItemSchema(mqlSchema);
            visitArray(array, arrayRootSchema);
        } else if (type == SchemaType.CHOICE) {
            ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
            checkArrayAgainstChoice(array, choiceSchema);
        } else {
            throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidSchemaForJson", type, SchemaType.ARRAY));
        }
    }

    protected void checkArray(JsonArray array, ArrayMqlSchema arraySchema) {
        MqlSchema itemSchema = arraySchema.getItemSchema();
        for (int i = 0; i < array.size(); i++) {
            visitObject(array.getItem(i), itemSchema, null);
        }
        array.setMqlSchema(arraySchema);
    }

    protected void checkArrayAgainstChoice(JsonArray array, ChoiceMqlSchema choiceSchema) {
        enterChoiceAlternativeCheck();
        try {
            for (MqlSchemaAlternative alternative : choiceSchema.getNotNullAlternatives()) {
                MqlSchema altSchema = unref(alternative.getSchema(), true);
                if(altSchema.getSchemaType() != SchemaType.ARRAY) {
                    continue;
                }
                ArrayMqlSchema arrayAltSchema = (ArrayMqlSchema) altSchema;
                try {
                    checkArray(array, arrayAltSchema);
                    // TODO IDEA other strategies to choose alternative
                    return;
                } catch (RuntimeException e) {
                    // failed checking array => try next alternative!
                }
            }
        } finally {
            exitChoiceAlternativeCheck();
        }
        String error = Messages.getMessage("JsonMqlDatum.invalidChoiceForJson", MqlSchema.SchemaType.ARRAY);
        throw new JsonDatumException(error);
    }

    protected Object visitPrimitive(Object value, MqlSchema mqlSchema) {
        // The converted value is used only for validation. visitObject discards it and the JSON
        // tree keeps the parsed value.
        Object convertedValue = convert(value, mqlSchema);
        return convertedValue;
    }

    protected Object convert(Object value, MqlSchema mqlSchema) throws MqlDatumException {
        // The third argument is true while any choice alternative is being checked.
        return context.adaptToMql(value, mqlSchema, isChoiceAlternativeCheckInProgress());
    }

    protected MqlSchema unref(MqlSchema mqlSchema) {
        return unref(mqlSchema, false);
    }

    protected MqlSchema unref(MqlSchema mqlSchema, boolean expand) {
        return MqlSchemaUtils.unref(mqlSchema, expand);
    }

}
