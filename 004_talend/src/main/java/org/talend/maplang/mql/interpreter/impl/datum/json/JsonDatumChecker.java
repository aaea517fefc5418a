/*
 * Validates parsed JSON against a given input MQL schema and attaches the matching schema to each
 * JSON record and array it accepts. Text, a Reader or a byte stream is parsed by JSONParser, then
 * visitObject walks the tree. It sends objects, arrays and primitives to visit and check methods,
 * which recurse back into visitObject for nested values. Choice schemas are handled by trying each
 * non-null alternative in turn, and a thrown exception means "try the next one". A counter tracks
 * how many such trials are on the stack, and primitive conversion passes that state to the datum
 * adapter.
 */
package org.talend.maplang.mql.interpreter.impl.datum.json;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map.Entry;

import org.apache.avro.Schema;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.json.JsonArray;
import org.talend.maplang.mql.interpreter.impl.json.JsonRecord;
import org.talend.maplang.mql.interpreter.impl.json.parser.JSONParser;
import org.talend.maplang.mql.interpreter.impl.json.parser.ParseException;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;

public class JsonDatumChecker {

    private static final String DEFAULT_ENCODING = "UTF-8";

    private MqlInterpreterContext context;

    private MqlSchema inputMqlSchema;

    /**
     * Depth of nested choice-alternative trials currently running. It is a counter rather than a
     * flag so an inner trial's exit does not clear an outer one. For example, a record tried
     * against a choice that holds an array also tried against a choice goes 1, 2, then back to 1.
     */
    private int choiceAlternativeCheckCounter = 0;

    public JsonDatumChecker(MqlInterpreterContext context, MqlSchema inputMqlSchema) {
        this.context = context;
        this.inputMqlSchema = inputMqlSchema;
    }

    /**
     * True while any choice trial is on the stack; convert passes this to the datum adapter.
     */
    private boolean isChoiceAlternativeCheckInProgress() {
        return choiceAlternativeCheckCounter > 0;
    }

    private void enterChoiceAlternativeCheck() {
        choiceAlternativeCheckCounter++;
    }

    private void exitChoiceAlternativeCheck() {
        choiceAlternativeCheckCounter--;
    }

    public MqlDatum checkJsonDatum(String name, String json) {
        JSONParser parser = new JSONParser(json);
        return parse(name, parser);
    }

    public MqlDatum checkJsonDatum(String name, Reader reader) {
        JSONParser parser = new JSONParser(reader);
        return parse(name, parser);
    }

    /**
     * Defaults the byte stream to UTF-8 decoding.
     */
    public MqlDatum checkJsonDatum(String name, InputStream inputStream) {
        return checkJsonDatum(name, inputStream, DEFAULT_ENCODING);
    }

    public MqlDatum checkJsonDatum(String name, InputStream inputStream, String encoding) {
        try {
            JSONParser parser = new JSONParser(inputStream, encoding);
            return parse(name, parser);
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding name is rethrown unchecked, so callers see no checked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses the whole input, validates it against the root input schema with no enclosing field,
     * and then wraps the object with that same schema. Only syntax errors are converted here;
     * validation failures propagate as the visit methods threw them.
     */
    protected MqlDatum parse(String name, JSONParser parser) {
        try {
            Object object = parser.parse();
            visitObject(object, inputMqlSchema, null);
            return new SingleMqlDatum(context, null, object, null, name, inputMqlSchema);
        } catch (ParseException e) {
            throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidJson"), e);
        }
    }

    protected void visitObject(Object object, MqlSchema mqlSchema, MqlSchemaField field) {
        // A null value is accepted without a type check only for an optional record field. Nulls
        // in arrays, map values or at the root have no field, so they go on to visitPrimitive.
        if (object == null && field != null && field.isOptional()) {
            // optional null field
            return;
        }
        // For JSON objects, choice is tested before map and map before plain record. JSON arrays
        // go to visitArray whatever the schema is.
        if (object instanceof JsonRecord) {
            if (MqlSchemaUtils.isChoice(mqlSchema)) {
                visitRecordAgainstChoice((JsonRecord) object, (ChoiceMqlSchema) mqlSchema);
            } else if (MqlSchemaUtils.isMap(mqlSchema, true)) {
                visitMap((JsonRecord) object, (ArrayMqlSchema) mqlSchema);
            } else {
                visitRecord((JsonRecord) object, mqlSchema);
            }
        } else if (object instanceof JsonArray) {
            visitArray((JsonArray) object, mqlSchema);
        } else {
            visitPrimitive(object, mqlSchema);
        }
    }

    /**
     * Record alternatives win on the first full match and return at once. A matching map
     * alternative does not stop the loop, so a later record alternative can still win. If nothing
     * matches, a JsonDatumException is thrown.
     */
    protected void visitRecordAgainstChoice(JsonRecord record, ChoiceMqlSchema choiceSchema) {
        MqlSchema altMapSchema = null;
        // Entered before any alternative is tried, so primitives converted during the trial see
        // the in-progress state.
        enterChoiceAlternativeCheck();
        try {
            for (MqlSchemaAlternative alternative : choiceSchema.getNotNullAlternatives()) {
                MqlSchema altSchema = alternative.getSchema();
                if (altSchema.getSchemaType() == SchemaType.RECORD) {
                    RecordMqlSchema recordAltSchema = (RecordMqlSchema) altSchema;
                    try {
                        // Mandatory fields are enforced here, so a record alternative missing a
                        // required field is rejected and the next alternative gets its turn.
                        checkRecord(record, recordAltSchema, true);
                        return;
                    } catch (JsonDatumException e) {
                        // continue with next alternative
                    }
                } else if (MqlSchemaUtils.isMap(altSchema, true)) {
                    ArrayMqlSchema mapSchema = (ArrayMqlSchema) altSchema;
                    try {
                        checkMap(record, mapSchema);
                    } catch (JsonDatumException e) {
                        // continue with next alternative
                        continue;
                    }
                    // Only the first map alternative that accepts the record is kept.
                    if (altMapSchema == null) {
                        altMapSchema = altSchema;
                    }
                }
            }
        } finally {
            // Runs on the early return and on exceptions alike, keeping the counter balanced.
            exitChoiceAlternativeCheck();
        }
        if (altMapSchema != null) {
            // The map schema is set only after the loop, because a later record alternative could
            // still have matched and returned first.
            record.setMqlSchema(altMapSchema);
        } else {
            throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidChoiceForJson", SchemaType.RECORD));
        }
    }

    /**
     * Plain map schema: every value is checked with no choice trial involved.
     */
    protected void visitMap(JsonRecord map, ArrayMqlSchema mapSchema) {
        // map is just a special record
        checkMap(map, mapSchema);
    }

    /**
     * Keys are not checked; each value is validated against the map's value schema. Because the
     * field is null, null values are not accepted through the optional-field path. The schema is
     * attached only after all values pass.
     */
    protected void checkMap(JsonRecord map, ArrayMqlSchema mapSchema) {
        MqlSchema valueSchema = MqlSchemaUtils.getValueSchema(mapSchema);
        for (Entry<String, Object> entry : map.fieldSet()) {
            Object value = entry.getValue();
            visitObject(value, valueSchema, null);
        }
        map.setMqlSchema(mapSchema);
    }

    /**
     * A plain RECORD schema is checked without enforcing mandatory fields, so absent fields are
     * tolerated. A CHOICE schema tries its record alternatives only, and any other schema type is
     * an error.
     */
    protected void visitRecord(JsonRecord record, MqlSchema mqlSchema) {
        SchemaType type = mqlSchema.getSchemaType();
        if (type == SchemaType.RECORD) {
            RecordMqlSchema recordSchema = (RecordMqlSchema) mqlSchema;
            checkRecord(record, recordSchema, false);
        } else if (type == SchemaType.CHOICE) {
            ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
            checkRecordAgainstChoice(record, choiceSchema);
        } else {
            throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidSchemaForJson", type, SchemaType.RECORD));
        }
    }

    /**
     * Same trial loop as visitRecordAgainstChoice, but only record alternatives count, with no map
     * fallback. If none matches, it throws.
     */
    protected void checkRecordAgainstChoice(JsonRecord record, ChoiceMqlSchema choiceSchema) {
        enterChoiceAlternativeCheck();
        try {
            for (MqlSchemaAlternative alternative : choiceSchema.getNotNullAlternatives()) {
                MqlSchema altSchema = alternative.getSchema();
                if (altSchema.getSchemaType() == SchemaType.RECORD) {
                    RecordMqlSchema recordAltSchema = (RecordMqlSchema) altSchema;
                    try {
                        checkRecord(record, recordAltSchema, true);
                        return;
                    } catch (JsonDatumException e) {
                        // continue with next alternative
                    }
                }
            }
        } finally {
            exitChoiceAlternativeCheck();
        }

        throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidChoiceForJson", SchemaType.RECORD));
    }

    /**
     * With checkMandatoryFields set, every non-optional schema field must be present in the JSON.
     * Every JSON field must then exist in the schema. Example: schema {a mandatory, b optional}
     * and JSON {"b":1} fails when the flag is true, but passes when it is false, and then only b
     * is checked.
     */
    protected void checkRecord(JsonRecord record, RecordMqlSchema recordSchema, boolean checkMandatoryFields) {
        if (checkMandatoryFields) {
            List<MqlSchemaField> fields = recordSchema.getFields();
            for (MqlSchemaField fieldSchema : fields) {
                String fieldname = fieldSchema.getName();
                if (!fieldSchema.isOptional() && !record.hasValue(fieldname)) {
                    // mandatory field not found in JSON
                    throw new JsonDatumException();
                }
            }
        }
        for (Entry<String, Object> entry : record.fieldSet()) {
            String fieldName = entry.getKey();
            if (!recordSchema.hasField(fieldName)) {
                throw new JsonDatumException(Messages.getMessage("MqlSchema.unknownRecordField", fieldName));
            }
            MqlSchemaField field = recordSchema.getField(fieldName);
            visitObject(entry.getValue(), field.getSchema(), field);
        }
        // Attached only after every field value has been validated.
        record.setMqlSchema(recordSchema);
    }

    protected void visitArray(JsonArray array, MqlSchema mqlSchema) {
        SchemaType type = mqlSchema.getSchemaType();
        if (type == SchemaType.ARRAY) {
            ArrayMqlSchema arraySchema = (ArrayMqlSchema) mqlSchema;
            checkArray(array, arraySchema);
        } else if (mqlSchema == inputMqlSchema) {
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

    /**
     * Every item is checked against the item schema, with no field context. An empty array passes,
     * and the schema is attached after all items pass.
     */
    protected void checkArray(JsonArray array, ArrayMqlSchema arraySchema) {
        MqlSchema itemSchema = arraySchema.getItemSchema();
        for (int i = 0; i < array.size(); i++) {
            visitObject(array.getItem(i), itemSchema, null);
        }
        array.setMqlSchema(arraySchema);
    }

    /**
     * The first array alternative whose items all validate wins. This loop catches any
     * RuntimeException, so a conversion failure also moves on to the next alternative.
     */
    protected void checkArrayAgainstChoice(JsonArray array, ChoiceMqlSchema choiceSchema) {
        enterChoiceAlternativeCheck();
        try {
            for (MqlSchemaAlternative alternative : choiceSchema.getNotNullAlternatives()) {
                MqlSchema altSchema = alternative.getSchema();
                if (altSchema.getSchemaType() == SchemaType.ARRAY) {
                    ArrayMqlSchema arrayAltSchema = (ArrayMqlSchema) altSchema;
                    try {
                        checkArray(array, arrayAltSchema);
                        return;
                    } catch (RuntimeException e) {
                        // continue with next alternative
                    }
                }
            }
        } finally {
            exitChoiceAlternativeCheck();
        }

        throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidChoiceForJson", SchemaType.ARRAY));
    }

    /**
     * Validation of a scalar is the adapter's conversion itself, which may throw. visitObject
     * discards the returned value.
     */
    protected Object visitPrimitive(Object value, MqlSchema mqlSchema) {
        Object convertedValue = convert(value, mqlSchema);
        return convertedValue;
    }

    /**
     * Asks the datum adapter for the Avro schema of the value, then maps it to an MQL type through
     * the configured schema content provider.
     */
    protected SchemaType getPrimitiveType(Object value) {
        Schema valueSchema = context.getDatumConfig().getDatumAdapter().getSchema(value, Schema.class);
        SchemaContentProvider<Schema> schemaContentProvider = (SchemaContentProvider<Schema>) context.getSchemaConfig().getSchemaContentProvider();
        return schemaContentProvider.getPrimitiveType(valueSchema);
    }

    protected void checkPrimitive(SchemaType valueType, MqlSchema schema) {
        if (!arePrimitiveTypeCompatible(valueType, schema.getSchemaType())) {
            throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidSchemaForJson", schema.getSchemaType(), valueType));
        }
    }

    /**
     * Types are compatible when they are equal or when both are numeric.
     */
    protected boolean arePrimitiveTypeCompatible(SchemaType schemaType, SchemaType refSchemaType) {
        return (schemaType.isNumeric() && refSchemaType.isNumeric()) || schemaType == refSchemaType;
    }

    /**
     * Passes whether a choice trial is in progress, so the adapter can treat conversion during a
     * trial differently.
     */
    protected Object convert(Object value, MqlSchema mqlSchema) throws MqlDatumException {
        return context.getDatumConfig().getDatumAdapter().adaptToMql(value, mqlSchema, isChoiceAlternativeCheckInProgress());
    }
}
