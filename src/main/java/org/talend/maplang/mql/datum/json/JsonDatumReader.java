package org.talend.maplang.mql.datum.json;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.impl.SingleMqlDatum;
import org.talend.maplang.mql.datum.json.impl.parser.JSONParser;
import org.talend.maplang.mql.datum.json.impl.parser.ParseException;
import org.talend.maplang.mql.datum.json.model.JsonArray;
import org.talend.maplang.mql.datum.json.model.JsonRecord;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.ChoiceMqlSchema;
import org.talend.maplang.mql.schema.impl.InternalMqlSchemaBuilder;
import org.talend.maplang.mql.schema.impl.MqlSchemaAlternative;
import org.talend.maplang.mql.schema.impl.MqlSchemaBuilderMode;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;
import org.talend.maplang.mql.schema.impl.MqlSchemaMergeStrategy;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.impl.PrimitiveMqlSchema;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;

/**
 * Json to Mql schema reader.
 */
public class JsonDatumReader {

    private static final String DEFAULT_ENCODING = "UTF-8";

    private DatumContext context;


    /**
     * Used to store the generated MqlSchema.
     */
    private InternalMqlSchemaBuilder mqlSchemaBuilder;

    /**
     * Whether json fields are considered mandatory or optional by default.
     *
     * Default to {@code false}.
     */
    private boolean mandatoryFields = false;

    private boolean validate = false;

    public JsonDatumReader(DatumContext context) {
        super();

        // TODO IDEA replace context by visitor?
        this.context = context;
        this.mqlSchemaBuilder = new InternalMqlSchemaBuilder(context);
    }

    public void setMqlSchemaBuilderMode(MqlSchemaBuilderMode mode) {
        setMqlSchemaBuilderMode(mode, false);
    }

    /**
     * The validate parameter only decides whether the merge listener is installed. The validate
     * field itself changes only when a merge happens.
     */
    public void setMqlSchemaBuilderMode(MqlSchemaBuilderMode mode, boolean validate) {
        // A null mode leaves the builder's current mode untouched.
        if (mode == null) {
            return;
        }

        mqlSchemaBuilder.setMode(mode);

        if (mode == MqlSchemaBuilderMode.FULL && validate) {
            MqlSchemaMergeStrategy mergeStrategy = new MqlSchemaMergeStrategy(context);
            mergeStrategy.setListener(new MqlSchemaMergeStrategy.MergeSchemaListener() {
                @Override
                public void onSchemaMerged(MqlSchema schema1, MqlSchema schema2, MqlSchema mergedSchema) {
                    // This is the only write to the field, so validation happens only after a
                    // schema merge. Once set, it stays true for every later read by this instance.
                    JsonDatumReader.this.validate = true;
                }
            });
            mqlSchemaBuilder.setMergeStrategy(mergeStrategy);
        }
    }

    /**
     * Get whether json fields are considered mandatory or optional by default.
     *
     * @return whether json fields are considered mandatory or optional by default
     */
    public boolean isMandatoryFields() {
        return mandatoryFields;
    }

    /**
     * Set whether json fields are considered mandatory or optional by default.
     * <br><br> Json fields are considered optional by default ({@code setMandatoryFields(false)}).
     * <br><br> Json fields can be considered mandatory by default ({@code setMandatoryFields(true)}).
     *
     * @param mandatoryFields whether json fields are considered mandatory or optional by default
     */
    public void setMandatoryFields(boolean mandatoryFields) {
        this.mandatoryFields = mandatoryFields;
    }

    /**
     * Parse given json string as member file datum.
     * <p>
     * Parses {@code json} as datum, with default encoding, and return the datum
     *
     * @param name
     * @param json
     * @return parsed datum
     */
    public MqlDatum readJsonDatum(String name, String json) {
        JSONParser parser = new JSONParser(json);
        return parse(name, parser);
    }

    /**
     * Parse given json reader as member file datum.
     * <p>
     * Parses {@code json} as datum, with default encoding, and return the datum
     *
     * @param name
     * @param reader
     * @return parsed datum
     */
    public MqlDatum readJsonDatum(String name, Reader reader) {
        JSONParser parser = new JSONParser(reader);
        return parse(name, parser);
    }

    /**
     * Parse given json input stream as member file datum.
     *
     * @param name
     * @param inputStream
     * @return parsed datum
     */
    public MqlDatum readJsonDatum(String name, InputStream inputStream) {
       return readJsonDatum(name, inputStream, DEFAULT_ENCODING);
    }

    /**
     * Parse given json input stream as member file datum.
     *
     * @param name
     * @param inputStream
     * @param encoding
     * @return parsed datum
     */
    public MqlDatum readJsonDatum(String name, InputStream inputStream, String encoding) {
        try {
            JSONParser parser = new JSONParser(inputStream, encoding);
            return parse(name, parser);
        } catch (UnsupportedEncodingException e) {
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
    private MqlDatum parse(String name, JSONParser parser) {
        // parse integers in a DSL compatible way
        parser.setCompatibleDslIntegers(true);

        Object object = null;
        try {
            object = parser.parse();
        } catch (ParseException e) {
            throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidJson"), e);
        }

        try {
            // A schema failure during inference is reported as needing an input schema.
            visitObject(object);
        } catch (MqlSchemaException e) {
            throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.needInputSchema"), e);
        }
        MqlSchema rootMqlSchema = mqlSchemaBuilder.getRootMqlSchema();
        // This runs after inference so that unresolved parts, such as the items of an empty array,
        // get filled in before the datum is built.
        finalize(rootMqlSchema);

        // After a merge, the JSON is re-checked against the merged root schema, because values
        // seen before the merge were typed against an earlier, narrower schema.
        if (mqlSchemaBuilder.isFullMode() && validate) {
            JsonDatumChecker checker = new JsonDatumChecker(context, rootMqlSchema);
            // TODO JsonDatumChecker#visitJsonObject() needs to change rootMqlSchema
            // for example [{a: 1}, {a: 2, b: 3}] gives ArrayMqlSchema{ itemSchema: RecordMqlSchema{ a, b? } }
            checker.visitJsonObject(object);
        }

        return new SingleMqlDatum(context, null, object, null, name, rootMqlSchema);
    }

    public MqlSchema getReadDatumMqlSchema() {
        // Returns the builder's root schema, which reflects the most recent read.
        return mqlSchemaBuilder.getRootMqlSchema();
    }

    /**
     * Public, but calling it directly skips finalize and the validation pass that parse performs.
     */
    public void visitObject(Object object) {
        if (object instanceof JsonRecord) {
            visitRecord((JsonRecord) object);
        } else if (object instanceof JsonArray) {
            visitArray((JsonArray) object);
        } else { // TODO ISSUE extract other collection instance and visit them as json
            visitPrimitive(object);
        }
    }

    private boolean isFieldOptional() {
        // Fields are optional unless setMandatoryFields(true) was called.
        return (!mandatoryFields);
    }

    private void visitRecord(JsonRecord record) {
        mqlSchemaBuilder.enterRecord();
        for (Map.Entry<String, Object> entry : record.fieldSet()) {
            String fieldName = entry.getKey();
            // When escaping changes the name, the escaped form becomes the schema field name and
            // the original JSON key is passed alongside it.
            String escapedFieldName = DslEscapeUtils.escapeFieldName(fieldName);
            if (escapedFieldName.equals(fieldName)) {
                mqlSchemaBuilder.enterField(fieldName, null, isFieldOptional());
            } else {
                mqlSchemaBuilder.enterField(escapedFieldName, fieldName, isFieldOptional());
            }
            visitObject(entry.getValue());
            // Every enterField must be paired with an exitField, and enterRecord with exitRecord,
            // or the builder's nesting goes wrong.
            mqlSchemaBuilder.exitField();
        }
        RecordMqlSchema schema = mqlSchemaBuilder.exitRecord();
        record.setMqlSchema(schema);
    }

    private void visitArray(JsonArray array) {
        mqlSchemaBuilder.enterArray();
        for (int i = 0; i < array.size(); i++) {
            visitObject(array.getItem(i));
        }
        ArrayMqlSchema schema = mqlSchemaBuilder.exitArray();
        array.setMqlSchema(schema);
    }

    private void visitPrimitive(Object value) {
        Object convertedValue = convert(value);
        mqlSchemaBuilder.enterPrimitive(convertedValue);
        MqlSchema mqlSchema = mqlSchemaBuilder.exitPrimitive(convertedValue);

        if (MqlSchemaUtils.isDecimal(mqlSchema)) {
            PrimitiveMqlSchema primMqlSchema = (PrimitiveMqlSchema) mqlSchema;
            if (value instanceof BigDecimal) {
                BigDecimal decimal = (BigDecimal) value;
                int scale;
                if (primMqlSchema.isScaleDefined()) {
                    // The schema can already carry a scale from earlier values, so the larger one
                    // is kept. For example, 1.5 and then 2.25 give a scale of 2. The parsed
                    // BigDecimal is read, not the converted value.
                    scale = Math.max(primMqlSchema.getScale(), decimal.scale());
                } else {
                    scale = decimal.scale();
                }
                primMqlSchema.setScale(scale);
            }
        }
    }

    private Object convert(Object value) {
        // No target schema is given here, so the type comes from the value alone.
        return context.adaptToMql(value, null);
    }

    private void finalize(MqlSchema schema) {
        SchemaType schemaType = schema.getSchemaType();
        switch (schemaType) {
            case ARRAY: {
                ArrayMqlSchema arrayMqlSchema = (ArrayMqlSchema) schema;
                MqlSchema itemSchema = arrayMqlSchema.getItemSchema();
                // An array with no item schema, as with [] or [{}], is given the unknown schema.
                if (itemSchema == null) {
                    // Missing item schema during schema inference
                    // TODO ISSUE FIXME [{}] / [[ ]]
                    arrayMqlSchema.setItemSchema(MqlSchemaConstants.getUnknownSchema());
                } else {
                    finalize(itemSchema);
                }
                break;
            }
            case RECORD: {
                RecordMqlSchema recordMqlSchema = (RecordMqlSchema) schema;
                List<MqlSchemaField> fields = recordMqlSchema.getFields();
                if (fields.isEmpty()) {
                    break;
                }
                for (MqlSchemaField field : fields) {
                    MqlSchema fieldSchema = field.getSchema();
                    finalize(fieldSchema);
                }
                break;
            }
            case CHOICE: {
                // A choice can only come out of inference in full mode, so in any other mode it is
                // reported as invalid JSON.
                if (!mqlSchemaBuilder.getMode().isFull()) {
                    throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidJson"));
                }

                ChoiceMqlSchema choiceMqlSchema  = (ChoiceMqlSchema) schema;
                List<MqlSchemaAlternative> alternatives = choiceMqlSchema.getAlternatives();
                for (MqlSchemaAlternative alternative : alternatives) {
                    MqlSchema altSchema = alternative.getSchema();
                    finalize(altSchema);
                }
                break;
            }
            default:
                // nothing to do
        }
    }

}
