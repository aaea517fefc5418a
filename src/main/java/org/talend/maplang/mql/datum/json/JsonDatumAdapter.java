/*
 * Adapts JSON-modelled values (JsonRecord, JsonArray and plain Java primitives) to the MQL datum
 * model so that generic code in BaseDatumAdapter can read fields, items and map entries, convert
 * values to and from MQL schemas, compare values and build modified copies. Schemas attached to
 * the JSON objects drive the reads: a record read by field name resolves the schema field first,
 * while records without a schema fall back to plain key lookup. Conversions in both directions
 * share one flow: handle null and missing values, normalise BigInteger, resolve the schema, then
 * switch on the schema type through an ExprValue. In non-strict mode, conversion errors are logged
 * through the context and the value becomes MissingDatum.VALUE.
 */
package org.talend.maplang.mql.datum.json;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.FastIndexes;
import org.talend.maplang.mql.datum.FastPath;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.expr.MqlExprValue;
import org.talend.maplang.mql.datum.impl.BaseDatumAdapter;
import org.talend.maplang.mql.datum.impl.ErrorDatum;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.datum.impl.ValueSchemaMatcher;
import org.talend.maplang.mql.datum.json.model.AbstractJsonObject;
import org.talend.maplang.mql.datum.json.model.JsonArray;
import org.talend.maplang.mql.datum.json.model.JsonRecord;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.ChoiceMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaAlternative;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.impl.PrimitiveMqlSchema;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;

public class JsonDatumAdapter extends BaseDatumAdapter {

    public JsonDatumAdapter(DatumContext context) {
        super(context);
    }

    @Override
    protected ValueSchemaMatcher createValueSchemaMatcher() {
        // Value-to-schema matching for this adapter is handled by JsonMatcher.
        return new JsonMatcher();
    }

    /**
     * JSON values carry no native schema object, so only the MQL schema accessors below give type
     * information.
     */
    @Override
    public boolean hasSchema(Object value) {
        return false;
    }

    @Override
    public <S> S getSchema(Object value, Class<S> schemaClass) {
        return null;
    }

    /**
     * Returns true for every value that is not a JSON object, because a schema can be derived from
     * a primitive's Java type; a JSON object only has one if it was attached.
     */
    @Override
    public boolean hasMqlSchema(Object value) {
        if (value instanceof AbstractJsonObject) {
            return ((AbstractJsonObject) value).getMqlSchema() != null;
        }
        return true;
    }

    @Override
    public MqlSchema getMqlSchema(Object value) {
        if (value instanceof AbstractJsonObject) {
            return ((AbstractJsonObject) value).getMqlSchema();
        }
        // BigInteger is narrowed first, so the schema reflects the stored form: 42 yields the
        // schema of an Integer, and 2^40 yields that of a BigDecimal.
        if (value instanceof BigInteger) {
            return getMqlSchema(convert((BigInteger) value));
        }
        return MqlSchemaUtils.getMqlSchemaFromValue(value);
    }

    /**
     * A JsonRecord with no schema counts as a record; a record whose schema resolves to a map or
     * another non-record type does not.
     */
    @Override
    public boolean isRecord(Object value) {
        if (value instanceof JsonRecord) {
            JsonRecord record = (JsonRecord) value;
            return !record.hasMqlSchema() || MqlSchemaUtils.isRecord(unref(record.getMqlSchema()));
        }
        return false;
    }

    /**
     * Resolves a field by name and, when fastIndexes is given, records the field's schema position
     * so later reads can go by index; lookups that cannot be replayed by position stop the fast
     * path.
     */
    @Override
    public Object getRecordFieldValue(Object record, String fieldName, FastIndexes fastIndexes) throws MqlDatumException {
        if (record == null) {
            return MissingDatum.VALUE;
        }

        if (record instanceof JsonRecord) {
            JsonRecord jsonRecord = (JsonRecord) record;
            MqlSchema mqlSchema = unref(jsonRecord.getMqlSchema());
            if (mqlSchema == null) {
                // A record without a schema is read by its JSON key; no field position is known.
                if (fastIndexes != null) {
                    fastIndexes.setStopped(true);
                }
                return jsonRecord.hasField(fieldName) ? jsonRecord.get(fieldName) : MissingDatum.VALUE;
            }
            // Map-typed records are read through getMapValue instead, so a named field read on
            // them is an error rather than a key lookup.
            if (MqlSchemaUtils.isMap(mqlSchema, true)) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.RECORD)); //$NON-NLS-1$
            }
            // The map check above leaves a record schema here; the cast relies on that.
            RecordMqlSchema recordMqlSchema = (RecordMqlSchema) mqlSchema;
            MqlSchemaField field = recordMqlSchema.getField(fieldName);
            if (field != null) {
                if (fastIndexes != null) {
                    fastIndexes.appendIndex(field.getPosition());
                }
                // The JSON key used for the lookup is derived from the schema field: the unescaped
                // MQL name, replaced by the original name when the schema keeps one.
                String mqlFieldName = field.getName();
                String fieldNameToUse;
                if (DslEscapeUtils.isEscaped(mqlFieldName)) {
                    fieldNameToUse = DslEscapeUtils.unescape(mqlFieldName);
                    if (fastIndexes != null) {
                        // Cannot use FastIndexes on escaped field names
                        fastIndexes.setStopped(true);
                    }
                } else {
                    fieldNameToUse = mqlFieldName;
                }
                // If the schema contains an original name check if it is same as the mqlFieldName not escaped
                String originalName = field.hasOriginalName() ? field.getOriginalName() : null;
                if (originalName != null) {
                    if (!originalName.equals(fieldNameToUse)) {
                        fieldNameToUse = originalName;
                    }
                }
                if (jsonRecord.hasField(fieldNameToUse)) {
                    return jsonRecord.get(fieldNameToUse);
                }
                // A field defined in the schema but absent from the JSON data yields a missing
                // value rather than an error.
                return getMissingValue(jsonRecord, fieldNameToUse);
            } else {
                // A name unknown to the schema is an error value, not an exception, so evaluation
                // can carry on.
                return ErrorDatum.errorValue(Messages.getMessage("MqlSchema.unknownRecordField", fieldName)); //$NON-NLS-1$
            }
        }
        // Any non-JsonRecord input, including arrays and primitives, ends here as an error value.
        return ErrorDatum.errorValue(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.RECORD)); //$NON-NLS-1$
    }

    /**
     * Returns a missing value typed with the field schema when the record's own record schema has
     * a field with that name, otherwise the untyped MissingDatum.VALUE.
     */
    protected Object getMissingValue(JsonRecord jsonRecord, String fieldName) {
        if (jsonRecord.hasRecordSchema()) {
            RecordMqlSchema recordSchema = jsonRecord.getRecordMqlSchema();
            if (recordSchema.hasField(fieldName)) {
                MqlSchemaField field = recordSchema.getField(fieldName);
                return MissingDatum.newMissingValue(field.getSchema());
            }

        }
        return MissingDatum.VALUE;
    }

    /**
     * Determine if the value is a "Container".<br>
     * By "Container" we mean a Record or an Array or a Map (which are records in json).
     * 
     * @param value The value to check.
     * @return true if the value is a container, false otherwise.
     */
    protected boolean isContainer(Object value) {
        return value instanceof AbstractJsonObject;
    }

    /**
     * Get a Record Field value by its index.<br>
     * An index that is not valid returns the special {@code #ERROR} field value.<br>
     * An index that points to a valid field but not one that is present in the actual record returns {@code #MISSING}.
     * 
     * @param record The record to get the field value from
     * @param fieldIndex The index of the field.
     * @return The field value at the given index or {@code #ERROR} if the index is invalid.
     */
    @Override
    protected Object getRecordFieldValue(Object record, int fieldIndex) {
        // The cast assumes the fast path only replays indexes recorded on JsonRecords.
        JsonRecord jsonRecord = (JsonRecord) record;
        // The index is checked against the record's field count; when invalidFastIndex reports it
        // out of range, FastPath.ERROR is returned so the caller can leave the fast path.
        if (invalidFastIndex(fieldIndex, jsonRecord.getNbrOfFields())) {
            return FastPath.ERROR;
        }
        if (jsonRecord.hasField(fieldIndex)) {
            return jsonRecord.get(fieldIndex);
        }
        return getMissingValue(jsonRecord, fieldIndex);
    }

    /**
     * Get a missing field value.<br>
     * Returns a missing value typed with the field schema if the record schema defines a field at the given index,
     * {@code #MISSING} otherwise.
     * 
     * @param jsonRecord The record containing the missing field.
     * @param index The index of the field.
     * @return The missing value.
     */
    protected Object getMissingValue(JsonRecord jsonRecord, int index) {
        if (jsonRecord.hasRecordSchema()) {
            RecordMqlSchema recordSchema = jsonRecord.getRecordMqlSchema();
            MqlSchemaField field = recordSchema.getField(index);
            if (field != null) {
                return MissingDatum.newMissingValue(field.getSchema());
            }
        }
        return MissingDatum.VALUE;
    }

    /**
     * Unlike record fields, an item index rejected by invalidFastIndex yields MissingDatum.VALUE
     * rather than FastPath.ERROR.
     */
    @Override
    protected Object getArrayItem(Object array, int itemIndex) {
        JsonArray jsonArray = (JsonArray) array;
        if (invalidFastIndex(itemIndex, jsonArray.size())) {
            return MissingDatum.VALUE;
        }
        return jsonArray.get(itemIndex);
    }

    @Override
    public boolean isArray(Object value) {
        return value instanceof JsonArray;
    }

    /**
     * These three array accessors go through getAsArray and so throw MqlDatumException for any
     * value that is not a JsonArray.
     */
    @Override
    public boolean isEmptyArray(Object value) {
        return getAsArray(value).isEmpty();
    }

    @Override
    public int getArraySize(Object value) {
        return getAsArray(value).size();
    }

    @Override
    public List<?> getArrayAsList(Object array) throws MqlDatumException {
        return getAsArray(array).getItems();
    }

    /**
     * A JsonRecord is a map only when its attached schema resolves to a map; a record without a
     * schema is never treated as a map.
     */
    @Override
    public boolean isMap(Object value) {
        if (value instanceof JsonRecord) {
            JsonRecord jsonRecord = (JsonRecord) value;
            return jsonRecord.hasMqlSchema() && MqlSchemaUtils.isMap(unref(jsonRecord.getMqlSchema()), false);
        }
        return false;
    }

    /**
     * Turns each key of a JSON map into a new entry record with "key" and "value" fields, in the
     * order fieldSet yields them.
     */
    @Override
    protected List<?> getMapEntriesAsList(Object map) throws MqlDatumException {
        if (isMap(map)) {
            JsonRecord jsonMap = (JsonRecord) map;
            // A map's schema here is an array schema whose item schema describes one key/value
            // entry; isMap above guarantees this cast.
            ArrayMqlSchema mapSchema = (ArrayMqlSchema) unref(jsonMap.getMqlSchema());
            MqlSchema mapEntrySchema = mapSchema.getItemSchema();
            List<JsonRecord> mapEntries = new ArrayList<>();
            for (Map.Entry<String, Object> fieldEntry : jsonMap.fieldSet()) {
                JsonRecord mapEntry = new JsonRecord();
                String key = fieldEntry.getKey();
                Object value = fieldEntry.getValue();
                mapEntry.put("key", key);
                mapEntry.put("value", value);
                // Each entry gets the item schema so it is read as a record with the map's entry
                // layout.
                mapEntry.setMqlSchema(mapEntrySchema);
                mapEntries.add(mapEntry);
            }
            return mapEntries;
        }
        throw new MqlDatumException(Messages.getMessage("MqlDatum.cannotGetMapEntries"));
    }

    @Override
    protected void finalizeMapEntriesSchema(ArrayMqlSchema mapEntriesSchema) {
        // For JSON nothing to do
    }

    /**
     * Reads a key directly from the JSON object; only records that pass isMap are accepted, other
     * values throw.
     */
    @Override
    public Object getMapValue(Object map, String key) throws MqlDatumException {
        if (isMap(map)) {
            JsonRecord jsonMap = (JsonRecord) map;
            return jsonMap.get(key);
        }
        throw new MqlDatumException(Messages.getMessage("MqlDatum.cannotGetMapValue"));
    }

    @Override
    protected Object convert(BigInteger bigInt) {
        Object ret = null;
        try {
            ret = bigInt.intValueExact();
        } catch (ArithmeticException e) {
            ret = new BigDecimal(bigInt);
        }
        return ret;
    }

    /**
     * Converts a raw JSON value to the Java form expected by the target MQL schema; the target
     * schema is optional.
     */
    @Override
    public Object adaptToMql(Object value, MqlSchema targetMqlSchema, boolean strict) throws MqlDatumException {
        Object valueToAdapt = value;
        if (valueToAdapt == null) {
            return null;
        }
        // Missing values pass through unchanged, whatever the target type.
        if (MissingDatum.isMissingValue(valueToAdapt)) {
            return valueToAdapt;
        }
        if (valueToAdapt instanceof BigInteger) {
            BigInteger bigInt = (BigInteger) valueToAdapt;
            valueToAdapt = convert(bigInt);
        }
        MqlSchema mqlSchema = unref(targetMqlSchema);
        // Without a usable schema, the value is returned as is, after BigInteger narrowing only.
        if (mqlSchema == null || !isSupportedSchema(mqlSchema)) {
            return valueToAdapt;
        }
        try {
            ExprValue exprValue = newExprValue(valueToAdapt);
            return adaptToMqlWithSchema(exprValue, mqlSchema);
        } catch (MqlDatumException e) {
            // strict decides whether a failed conversion aborts the caller or becomes a logged
            // missing value.
            if (strict) {
                throw e;
            }
            getContext().logException(e);
            return MissingDatum.VALUE;
        } catch (RuntimeException e) {
            // Unchecked exceptions from ExprValue conversion are wrapped so the message names the
            // original input and the target type.
            MqlDatumException ex = new MqlDatumException(
                    Messages.getMessage("MqlDatum.conversionError", String.valueOf(value), mqlSchema.getSchemaType()), e);
            if (strict) {
                throw ex;
            }
            getContext().logException(ex);
            return MissingDatum.VALUE;
        }
    }

    /**
     * Adapt a BigDecimal value to the scale defined by the provided decimal schema, if any.
     * 
     * @param decimalValue original BigDecimal value
     * @param mqlSchema the target schema
     * @return BigDecimal with scale from schema
     */
    protected BigDecimal adaptBigDecimalValueToSchema(BigDecimal decimalValue, MqlSchema mqlSchema) {
        // Only decimal primitive schemas with a declared scale change the value; any other schema
        // returns it untouched.
        if (mqlSchema instanceof PrimitiveMqlSchema
                && ((PrimitiveMqlSchema) mqlSchema).isDecimal()
                && ((PrimitiveMqlSchema) mqlSchema).isScaleDefined()) {
            PrimitiveMqlSchema primitiveMqlSchema = (PrimitiveMqlSchema) mqlSchema;
            int scaleFromSchema = primitiveMqlSchema.getScale();
            // Raising the scale only appends zeros, so no rounding mode is needed: 1.5 with scale
            // 3 becomes 1.500.
            if (scaleFromSchema > decimalValue.scale()) {
                return decimalValue.setScale(scaleFromSchema);
            } else {
                // Lowering the scale rounds half down: 1.2345 to scale 2 gives 1.23, and the tie
                // 1.225 gives 1.22; an equal scale leaves the value as it is.
                return decimalValue.setScale(scaleFromSchema, RoundingMode.HALF_DOWN);
            }
        }
        return decimalValue;
    }

    /**
     * Maps each primitive schema type to the matching ExprValue conversion; container schema types
     * reach the default branch and fail fatally.
     */
    protected Object adaptToMqlWithSchema(ExprValue exprValue, MqlSchema mqlSchema) {
        switch (mqlSchema.getSchemaType()) {
        case BOOLEAN:
            return exprValue.booleanValue();
        case BYTES:
            return exprValue.bytesValue();
        case DATE:
            return exprValue.dateValue();
        case DATETIME:
            return exprValue.dateTimeAsTemporalValue();
        case DECIMAL:
            return adaptBigDecimalValueToSchema(exprValue.bigDecimalValue(), mqlSchema);
        case DOUBLE:
            // Accept other types than double with this schema
            return exprValue.doubleValue();
        case FLOAT:
            // Accept other types than float with this schema
            return exprValue.floatValue();
        case INTEGER:
            // Accept other types than int with this schema
            // Might be a byte, a short, etc.
            return exprValue.intValue();
        case LONG:
            // Accept other types than long with this schema
            // might be an int, a short, etc.
            return exprValue.longValue();
        case STRING:
            return exprValue.stringValue();
        case TIME:
            return exprValue.timeAsTemporalValue();
        // For a union, the schema derived from the value's own ExprValue type picks the best
        // alternative, and conversion recurses with that alternative's schema.
        case CHOICE:
            ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) mqlSchema;
            ExprValueType valueType = exprValue.getType();
            MqlSchema valueSchema = MqlSchemaUtils.get(valueType);
            MqlSchemaAlternative alternative = MqlSchemaUtils.getBestAlternative(choiceMqlSchema, valueSchema);
            if (alternative != null) {
                return adaptToMqlWithSchema(exprValue, alternative.getSchema());
            } else {
                throwCannotAdaptValue(exprValue, choiceMqlSchema);
            }
        // Enum values are converted to the type of the enum's symbol schema rather than always to
        // a string.
        case ENUM:
            MqlSchema symbolSchema = mqlSchema.getSymbolSchema();
            ExprValueType symbolValueType = MqlSchemaUtils.getExprValueType(symbolSchema);
            return exprValue.getValue(symbolValueType);
        default:
            MqlDatumException e = new MqlDatumException(Messages.getMessage("JsonMqlDatum.unsupportedDataType", mqlSchema.getSchemaType()));
            // Marked fatal because an unsupported schema type is a setup problem, not a data
            // problem for one value.
            e.setFatal();
            throw e;
        }
    }

    /**
     * Converts an MQL value back to its JSON form; JSON objects and missing values are returned as
     * they are.
     */
    @Override
    public Object adaptFromMql(Object value, MqlSchema targetMqlSchema, boolean strict) {
        Object valueToAdapt = value;
        if (valueToAdapt == null) {
            return null;
        }
        if (MissingDatum.isMissingValue(valueToAdapt)) {
            return valueToAdapt;
        }
        if (valueToAdapt instanceof AbstractJsonObject) {
            return valueToAdapt;
        }
        if (valueToAdapt instanceof BigInteger) {
            if (targetMqlSchema == null) {
                return valueToAdapt;
            }
            BigInteger bigInt = (BigInteger) valueToAdapt;
            // A BigInteger in the long range becomes a Long, a larger one a BigDecimal, so no digit is
            // lost. A BigInteger with no target schema was already returned unchanged above.
            valueToAdapt = bigInt.bitLength() < Long.SIZE ? bigInt.longValue() : new BigDecimal(bigInt);
        }
        // Without a usable schema, byte arrays become strings through ExprValue, so the result
        // stays representable in JSON; other values pass through.
        MqlSchema mqlSchema = unref(targetMqlSchema);
        if (mqlSchema == null || !isSupportedSchema(mqlSchema)) {
            if (valueToAdapt instanceof byte[]) {
                ExprValue exprValue = newExprValue(valueToAdapt);
                return exprValue.stringValue();
            }
            return valueToAdapt;
        }
        // Same strict and non-strict error handling as adaptToMql, with MissingDatum.VALUE as the
        // non-strict result.
        try {
            ExprValue exprValue = newExprValue(valueToAdapt);
            return adaptFromMqlWithSchema(exprValue, mqlSchema);
        } catch (MqlDatumException e) {
            if (strict) {
                throw e;
            }
            getContext().logException(e);
        } catch (RuntimeException e) {
            MqlDatumException ex = new MqlDatumException(Messages.getMessage("MqlDatum.conversionError", value, mqlSchema.getSchemaType()), e);
            if (strict) {
                throw ex;
            }
            getContext().logException(ex);
        }
        return MissingDatum.VALUE;
    }

    /**
     * Mirrors adaptToMqlWithSchema for output; this switch has no BYTES case, and enums are always
     * written as their string value.
     */
    protected Object adaptFromMqlWithSchema(ExprValue exprValue, MqlSchema mqlSchema) {
        switch (mqlSchema.getSchemaType()) {
        case BOOLEAN:
            return exprValue.booleanValue();
        case DATE:
            return exprValue.dateValue();
        case DATETIME:
            return exprValue.dateTimeAsTemporalValue();
        case DECIMAL:
            return adaptBigDecimalValueToSchema(exprValue.bigDecimalValue(), mqlSchema);
        case DOUBLE:
            return exprValue.doubleValue();
        case FLOAT:
            return exprValue.floatValue();
        case INTEGER:
            return exprValue.intValue();
        case LONG:
            return exprValue.longValue();
        case STRING:
            return exprValue.stringValue();
        case TIME:
            return exprValue.timeAsTemporalValue();
        case CHOICE:
            ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) mqlSchema;
            // Before an alternative is chosen, the value type is checked by
            // checkUnsupportedMqlExprValueType; the cast requires an MqlExprValue.
            checkUnsupportedMqlExprValueType((MqlExprValue) exprValue);
            ExprValueType valueType = exprValue.getType();
            MqlSchema valueSchema = MqlSchemaUtils.get(valueType);
            MqlSchemaAlternative alternative = MqlSchemaUtils.getBestAlternative(choiceMqlSchema, valueSchema);
            if (alternative != null) {
                return adaptFromMqlWithSchema(exprValue, alternative.getSchema());
            } else {
                throwCannotAdaptValue(exprValue, choiceMqlSchema);
            }
        case ENUM:
            return exprValue.stringValue();
        default:
            MqlDatumException e = new MqlDatumException(Messages.getMessage("JsonMqlDatum.unsupportedDataType", mqlSchema.getSchemaType()));
            e.setFatal();
            throw e;
        }
    }

    /**
     * Shared guard for the array accessors: returns the value as a JsonArray or throws a
     * not-of-type ARRAY exception.
     */
    protected JsonArray getAsArray(Object value) {
        if (value instanceof JsonArray) {
            return (JsonArray) value;
        }
        throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.ARRAY)); //$NON-NLS-1$
    }

    /**
     * Anything that is not a JSON record or array counts as primitive, including null.
     */
    @Override
    public boolean isPrimitive(Object value) {
        return !(value instanceof AbstractJsonObject);
    }

    /**
     * Compares structurally: same reference or both null gives true, records and arrays are
     * compared member by member, a container never equals a primitive, and primitives are compared
     * through ExprValue.
     */
    @Override
    public boolean areEqual(Object value1, MqlSchema schema1, Object value2, MqlSchema schema2) {
        if (value1 == value2) {
            return true;
        }
        if (value1 == null && value2 != null) {
            return false;
        }
        if (value2 == null && value1 != null) {
            return false;
        }
        if (value1 instanceof JsonRecord) {
            if (!(value2 instanceof JsonRecord)) {
                return false;
            }
            return areRecordsEqual((JsonRecord) value1, schema1, (JsonRecord) value2, schema2);
        }
        if (value1 instanceof JsonArray) {
            if (!(value2 instanceof JsonArray)) {
                return false;
            }
            return areArraysEqual((JsonArray) value1, schema1, (JsonArray) value2, schema2);
        }
        if (value2 instanceof JsonRecord || value2 instanceof JsonArray) {
            return false;
        }
        // Delegate to ExprValue to compare primitives
        return arePrimitivesEqual(value1, value2);
    }

    /**
     * The schema attached to a record takes precedence over the one passed in; when both sides
     * have a schema, both must be records or both must be maps.
     */
    protected boolean areRecordsEqual(JsonRecord record1, MqlSchema schema1, JsonRecord record2, MqlSchema schema2) {
        MqlSchema recordSchema1 = record1.hasMqlSchema() ? record1.getMqlSchema() : schema1;
        MqlSchema recordSchema2 = record2.hasMqlSchema() ? record2.getMqlSchema() : schema2;
        if (recordSchema1 != null && recordSchema2 != null) {
            if (!MqlSchemaUtils.isRecord(recordSchema1) || !MqlSchemaUtils.isRecord(recordSchema2)) {
                if (!MqlSchemaUtils.isMap(recordSchema1, true) || !MqlSchemaUtils.isMap(recordSchema2, true)) {
                    return false;
                }
            }
        }
        // Equal sizes plus every key of record1 being present in record2 with an equal value makes
        // the records equal; key order is not compared.
        if (record1.size() != record2.size()) {
            return false;
        }
        Set<String> keys1 = record1.keySet();
        for (String key1 : keys1) {
            if (!record2.hasField(key1)) {
                return false;
            }
            // Nested field values are compared without schemas.
            if (!areEqual(record1.get(key1), record2.get(key1))) {
                return false;
            }
        }
        return true;
    }

    /**
     * When both schemas are array schemas, each pair of items is compared with its item schema;
     * otherwise items are compared without schemas.
     */
    protected boolean areArraysEqual(JsonArray array1, MqlSchema schema1, JsonArray array2, MqlSchema schema2) {
        if (array1.size() != array2.size()) {
            return false;
        }
        if (schema1 != null && MqlSchemaUtils.isArray(schema1) && schema2 != null && MqlSchemaUtils.isArray(schema2)) {
            ArrayMqlSchema arraySchema1 = (ArrayMqlSchema) schema1;
            MqlSchema itemSchema1 = arraySchema1.getItemSchema();
            ArrayMqlSchema arraySchema2 = (ArrayMqlSchema) schema2;
            MqlSchema itemSchema2 = arraySchema2.getItemSchema();
            for (int i = 0; i < array1.size(); i++) {
                if (!areEqual(array1.get(i), itemSchema1, array2.get(i), itemSchema2)) {
                    return false;
                }
            }
            return true;
        }
        for (int i = 0; i < array1.size(); i++) {
            if (!areEqual(array1.get(i), array2.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both values are wrapped by the context's ExprValue factory, so how they compare is decided
     * by ExprValue.isEqualTo.
     */
    protected boolean arePrimitivesEqual(Object value1, Object value2) {
        ExprValue v1 = getContext().getExprLangContext().getExprValueFactory().create(value1);
        ExprValue v2 = getContext().getExprLangContext().getExprValueFactory().create(value2);
        return v1.isEqualTo(v2);
    }

    /**
     * Sets an item in place or on a new array that takes the source's schema and items, so edits
     * apply only to the returned array.
     */
    @Override
    public Object setArrayItem(Object array, int index, Object item, boolean createNewArray) {
        if (!isArray(array)) {
            throw new UnsupportedOperationException();
        }
        JsonArray src = (JsonArray) array;
        JsonArray dest;
        if (createNewArray) {
            dest = new JsonArray();
            dest.setMqlSchema(src.getMqlSchema());
            dest.addAll(src);
        } else {
            dest = src;
        }
        // Example with size 3: index 5 first pads positions 3 and 4 with null and then adds the
        // item, giving size 6; index 1 removes the old item and inserts the new one, replacing it;
        // index 3 simply appends.
        int size = src.size();
        if (index > size) {
            IntStream.range(size, index).forEach(idx -> dest.add(null));
        } else if (index < size) {
            dest.remove(index);
        }
        dest.add(index, item);
        return dest;
    }

    /**
     * Writes one key into the map, either in place or on a new record that takes the source schema
     * and all its fields before the key is put.
     */
    @Override
    public Object setMapEntry(Object map, String key, Object value, boolean createNewMap) {
        JsonRecord src = (JsonRecord) map;
        JsonRecord dest;
        if (createNewMap) {
            dest = new JsonRecord();
            dest.setMqlSchema(src.getMqlSchema());
            ((JsonRecord) map).fieldSet().forEach(field -> dest.put(field.getKey(), field.getValue()));
        } else {
            dest = src;
        }
        dest.put(key, value);
        return dest;
    }

    /**
     * A record has fields when its JSON object is non-empty; non-record values throw rather than
     * return false.
     */
    @Override
    public boolean hasFields(Object record) {
        if (record instanceof JsonRecord) {
            JsonRecord jsonRecord = (JsonRecord) record;
            return jsonRecord.size() > 0;
        }
        throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.RECORD)); //$NON-NLS-1$
    }
}
