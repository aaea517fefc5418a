/*
 * Adapts Mavro values so the MQL interpreter can read, match, compare and build them, by extending
 * the Avro adapter. Almost every read path (field, array item, map value, schema lookup, choice
 * resolution, adaptation, equality) first passes values through unwrapChoice, so a MavroChoice or
 * a type wrapper record is seen as the value it holds. The nested MavroMatcher does the same for
 * schema matching, and its choice resolver uses a fresh MavroMatcher so nested choices follow the
 * same rules. Write paths (setArrayItem, setMapEntry) either change the given container or work on
 * a copy, as the caller's flag chooses.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.FastIndexes;
import org.talend.maplang.mql.datum.FastPath;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.avro.AvroDatumAdapter;
import org.talend.maplang.mql.datum.avro.AvroMatcher;
import org.talend.maplang.mql.datum.impl.ErrorDatum;
import org.talend.maplang.mql.datum.impl.MatchingResult;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.datum.impl.ValueSchemaChoiceResolver;
import org.talend.maplang.mql.datum.impl.ValueSchemaMatcher;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.ChoiceMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.transform.mavro.MavroArray;
import org.talend.transform.mavro.MavroChoice;
import org.talend.transform.mavro.MavroContainer;
import org.talend.transform.mavro.MavroMap;
import org.talend.transform.mavro.MavroRecord;

/**
 * Lets the interpreter read and build Mavro values: records are MavroRecord, arrays MavroArray, maps
 * MavroMap. A MavroChoice is read as the value of its alternative, and choices are resolved by
 * matching that value, as for plain Avro. Primitives follow the Avro encodings (date as days,
 * time as milliseconds of the day, timestamp as epoch milliseconds), except decimals, which are
 * BigDecimal values, and enum symbols, which are plain values of their symbol type.
 */
public class MavroDatumAdapter extends AvroDatumAdapter {

    /**
     * The context is handed to the Avro adapter unchanged; this class adds no state of its own.
     */
    public MavroDatumAdapter(DatumContext context) {
        super(context);
    }

    /**
     * The value of the chosen alternative for a MavroChoice, the "type" value for a type wrapper
     * record (nested ones included), otherwise the value itself. The MQL schemas of the content
     * provider see through both in the same way (effective schemas).
     */
    protected static Object unwrapChoice(Object value) {
        Object val = value;
        // The loop peels any number of layers: a choice whose alternative is a wrapper record
        // holding another choice unwraps three times before reaching the inner value.
        while (val instanceof MavroChoice || (val instanceof MavroRecord && ((MavroRecord) val).isTypeWrapper())) {
            if (val instanceof MavroChoice) {
                val = ((MavroChoice) val).getAlternativeValue();
            } else {
                MavroRecord wrapper = (MavroRecord) val;
                // A wrapper with no "type" value gives null, which is neither a choice nor a
                // record, so the loop stops and null is returned.
                val = wrapper.hasValue("type") ? wrapper.getWrappedType() : null;
            }
        }
        return val;
    }

    @Override
    protected ValueSchemaMatcher createValueSchemaMatcher() {
        // Matching uses Mavro's class tests and unwrapping rather than the Avro generic ones.
        return new MavroMatcher();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <S> S getSchema(Object value, Class<S> schemaClass) {
        // schemaClass must be Schema or one of its supertypes, so Object.class is accepted while
        // any unrelated schema class is rejected.
        if (!schemaClass.isAssignableFrom(Schema.class)) {
            throw new MqlDatumException(Messages.get("MqlDatum.invalidAvroSchemaClass", Schema.class));
        }
        Object val = unwrapChoice(value);
        if (val instanceof MavroContainer) {
            // A container reports the Avro schema it was built with; the cast to S holds because
            // schemaClass was checked above.
            return (S) ((MavroContainer) val).getSchema();
        }
        // primitives get the schema of their Java type
        return (S) AvroSchemaUtils.getSchema(val);
    }

    @Override
    public int resolveChoice(ChoiceMqlSchema choiceSchema, Object value) {
        // The base resolution sees the unwrapped value, so a MavroChoice is matched by the value
        // of its alternative, not by the choice object.
        return super.resolveChoice(choiceSchema, unwrapChoice(value));
    }

    @Override
    public Object getMatchedAlternativeValue(ChoiceMqlSchema choiceSchema, int alternativeIndex, Object value) {
        return super.getMatchedAlternativeValue(choiceSchema, alternativeIndex, unwrapChoice(value));
    }

    @Override
    public boolean isRecord(Object value) {
        return value instanceof MavroRecord;
    }

    @Override
    public Object getRecordFieldValue(Object record, String fieldName, FastIndexes fastIndexes)
            throws MqlDatumException {
        // A null record reads as missing. A non-record or an unknown field gives an error datum.
        if (record == null) {
            // Missing rather than error, so reading a field of an absent record does not fail the
            // expression.
            return MissingDatum.VALUE;
        }
        if (record instanceof MavroRecord) {
            MavroRecord mavroRecord = (MavroRecord) record;
            // The field is looked up by name with the adapter's schema naming configuration, not
            // by position.
            Schema.Field field = AvroSchemaUtils.getField(mavroRecord.getSchema(), fieldName, getSchemaNamesConfig());
            if (field != null) {
                if (fastIndexes != null) {
                    // Recording the position lets later reads of the same path take the
                    // index-based getRecordFieldValue(Object, int) instead of a name lookup.
                    fastIndexes.appendIndex(field.pos());
                }
                return getFieldValue(mavroRecord, field.pos());
            }
            return ErrorDatum.errorValue(Messages.get("MqlSchema.unknownRecordField", fieldName));
        }
        return ErrorDatum.errorValue(Messages.get("MqlDatum.notOfType", MqlSchema.SchemaType.RECORD));
    }

    /**
     * A field that was never set (e.g. an absent element) reads as missing.
     */
    protected Object getFieldValue(MavroRecord record, int pos) {
        // hasValue separates an unset field from one set to null: the first gives MissingDatum,
        // the second gives null.
        return record.hasValue(pos) ? unwrapChoice(record.get(pos)) : MissingDatum.VALUE;
    }

    @Override
    protected Object getRecordFieldValue(Object record, int fieldIndex) {
        // This index path is only reached for values already known to be records, so the cast is
        // not checked here.
        MavroRecord mavroRecord = (MavroRecord) record;
        // When the recorded index fails the inherited range check for this record's size, the fast
        // path reports an error.
        if (invalidFastIndex(fieldIndex, mavroRecord.size())) {
            return FastPath.ERROR;
        }
        return getFieldValue(mavroRecord, fieldIndex);
    }

    @Override
    protected Object getArrayItem(Object array, int itemIndex) {
        MavroArray<?> mavroArray = (MavroArray<?>) array;
        if (invalidFastIndex(itemIndex, mavroArray.size())) {
            // An array item beyond the range reads as missing, unlike the record index path above,
            // which gives FastPath.ERROR.
            return MissingDatum.VALUE;
        }
        return unwrapChoice(mavroArray.get(itemIndex));
    }

    @Override
    public boolean isArray(Object value) {
        return value instanceof MavroArray;
    }

    @Override
    protected List<?> getAsArray(Object value) throws MqlDatumException {
        // The base adapter supplies the list; a new list is built only when some item is changed
        // by unwrapping, otherwise the same list is returned without a copy.
        List<?> list = super.getAsArray(value);
        // items that are choices or type wrappers are given as the values they hold
        if (list.stream().anyMatch(item -> unwrapChoice(item) != item)) {
            return list.stream().map(MavroDatumAdapter::unwrapChoice).collect(Collectors.toList());
        }
        return list;
    }

    @Override
    public boolean isMap(Object value) {
        return value instanceof MavroMap;
    }

    @Override
    public boolean isPrimitive(Object value) {
        // Everything that is not a Mavro record, array or map counts as primitive, null included.
        return !isRecord(value) && !isArray(value) && !isMap(value);
    }

    @Override
    protected List<?> getMapEntriesAsList(Object map) throws MqlDatumException {
        if (isMap(map)) {
            // The entries are built anew on each call as {key, value} records, so the interpreter
            // can walk a map like an array of records.
            MavroMap mavroMap = (MavroMap) map;
            // Entries are records {key, value}, all of the same schema.
            Schema mapEntrySchema = SchemaBuilder.builder().record("MapEntry").fields() //
                    .name("key").type().stringType().noDefault() //
                    .name("value").type(mavroMap.getValueSchema()).noDefault() //
                    .endRecord();
            List<MavroRecord> mapEntries = new ArrayList<>();
            for (Map.Entry<CharSequence, Object> entry : mavroMap.entrySet()) {
                MavroRecord mapEntry = new MavroRecord(mapEntrySchema);
                // Keys are CharSequence values in the map; toString fixes them as String to fit
                // the "key" field typed as string above.
                mapEntry.put("key", entry.getKey().toString());
                mapEntry.put("value", entry.getValue());
                mapEntries.add(mapEntry);
            }
            return mapEntries;
        }
        throw new MqlDatumException(Messages.get("MqlDatum.cannotGetMapEntries"));
    }

    @Override
    public Object getMapValue(Object map, String key) throws MqlDatumException {
        if (isMap(map)) {
            // A key that the map lacks passes null to unwrapChoice, which returns null.
            return unwrapChoice(((MavroMap) map).get(key));
        }
        throw new MqlDatumException(Messages.get("MqlDatum.cannotGetMapValue"));
    }

    @Override
    public Object adaptToMql(Object value, MqlSchema targetMqlSchema, boolean strict) {
        Object val = unwrapChoice(value);
        // containers are read as they are
        if (val instanceof MavroContainer) {
            // Containers go back as they are, without the base conversion; only primitive values
            // are adapted to the target schema.
            return val;
        }
        return super.adaptToMql(val, targetMqlSchema, strict);
    }

    @Override
    public Object adaptFromMql(Object value, MqlSchema targetMqlSchema, boolean strict) {
        // containers (choices included) are already Mavro values
        if (value instanceof MavroContainer) {
            // The value is not unwrapped here, so a MavroChoice built by the interpreter is kept
            // as a choice.
            return value;
        }
        return super.adaptFromMql(value, targetMqlSchema, strict);
    }

    @Override
    protected Object adaptFromMqlWithSchema(ExprValue exprValue, MqlSchema mqlSchema) {
        switch (mqlSchema.getSchemaType()) {
        case DECIMAL:
            // Mavro keeps decimals as BigDecimal, whatever the Avro type carrying them
            return exprValue.bigDecimalValue();
        case ENUM:
            // Mavro keeps a symbol as a value of the symbol type (a string by default)
            MqlSchema symbolSchema = mqlSchema.getSymbolSchema();
            // The symbol value type comes from the symbol schema when there is one; with no symbol
            // schema, or no value type for it, the symbol is taken as a string.
            ExprValueType symbolValueType = symbolSchema != null ? MqlSchemaUtils.getExprValueType(symbolSchema) : null;
            return symbolValueType != null ? exprValue.getValue(symbolValueType) : exprValue.stringValue();
        default:
            return super.adaptFromMqlWithSchema(exprValue, mqlSchema);
        }
    }

    @Override
    public boolean areEqual(Object value1, MqlSchema schema1, Object value2, MqlSchema schema2) {
        Object val1 = unwrapChoice(value1);
        Object val2 = unwrapChoice(value2);
        // Identity after unwrapping also covers both values being null, and two choices holding
        // the same object.
        if (val1 == val2) {
            return true;
        }
        // Exactly one side is null here, so the values differ.
        if (val1 == null || val2 == null) {
            return false;
        }
        if (isRecord(val1)) {
            return isRecord(val2) && areRecordsEqual((MavroRecord) val1, schema1, (MavroRecord) val2, schema2);
        } else if (isArray(val1)) {
            return isArray(val2) && areArraysEqual((MavroArray<?>) val1, schema1, (MavroArray<?>) val2, schema2);
        } else if (isMap(val1)) {
            return isMap(val2) && areMapsEqual((Map<?, ?>) val1, schema1, (Map<?, ?>) val2, schema2);
        }
        // The second value must also be primitive; a primitive is never equal to a record, array
        // or map.
        return isPrimitive(val2) && arePrimitivesEqual(val1, schema1, val2, schema2);
    }

    /**
     * Records are equal when they have the same fields (by name) holding equal values.
     */
    protected boolean areRecordsEqual(MavroRecord record1, MqlSchema schema1, MavroRecord record2, MqlSchema schema2) {
        // Records of different field counts differ at once, before any field is read.
        if (record1.size() != record2.size()) {
            return false;
        }
        // Field schemas are taken only from record schemas; any other schema is dropped and field
        // values are compared without one.
        MqlSchema recordMqlSchema1 = (schema1 != null && MqlSchemaUtils.isRecord(schema1)) ? schema1 : null;
        MqlSchema recordMqlSchema2 = (schema2 != null && MqlSchemaUtils.isRecord(schema2)) ? schema2 : null;
        for (Schema.Field field : record1.getFields()) {
            String fieldName = field.name();
            if (!record2.hasField(fieldName)) {
                return false;
            }
            // Fields are matched by name, not position, so the same fields in a different order
            // still compare equal; an unset field reads as null on either side.
            Object fieldValue1 = record1.getOpt(field.pos()).orElse(null);
            Object fieldValue2 = record2.getOpt(record2.getField(fieldName).pos()).orElse(null);
            if (!areEqual(fieldValue1, getFieldMqlSchema(recordMqlSchema1, fieldName), fieldValue2,
                    getFieldMqlSchema(recordMqlSchema2, fieldName))) {
                return false;
            }
        }
        return true;
    }

    private MqlSchema getFieldMqlSchema(MqlSchema recordMqlSchema, String fieldName) {
        // With no record schema, or no field of that name in it, the field value is compared
        // without a schema.
        MqlSchemaField field = recordMqlSchema != null ? recordMqlSchema.getField(fieldName) : null;
        return field != null ? field.getSchema() : null;
    }

    protected boolean areArraysEqual(MavroArray<?> array1, MqlSchema schema1, MavroArray<?> array2, MqlSchema schema2) {
        if (array1.size() != array2.size()) {
            return false;
        }
        // Item schemas are used only when both sides are array schemas.
        boolean withSchemas = schema1 != null && MqlSchemaUtils.isArray(schema1) && schema2 != null
                && MqlSchemaUtils.isArray(schema2);
        // When either side lacks an array schema, items are compared without schemas on both
        // sides, so the two sides never mix a schema with no schema.
        MqlSchema itemSchema1 = withSchemas ? ((ArrayMqlSchema) schema1).getItemSchema() : null;
        MqlSchema itemSchema2 = withSchemas ? ((ArrayMqlSchema) schema2).getItemSchema() : null;
        for (int i = 0; i < array1.size(); i++) {
            // Items are compared in order: [1, 2] and [2, 1] differ.
            if (!areEqual(array1.get(i), itemSchema1, array2.get(i), itemSchema2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same placement as the Avro adapter: replaces, appends or pads with nulls.
     */
    @Override
    public Object setArrayItem(Object array, int index, Object item, boolean createNewArray) {
        if (!isArray(array)) {
            throw new UnsupportedOperationException();
        }
        @SuppressWarnings("unchecked")
        MavroArray<Object> src = (MavroArray<Object>) array;
        // With createNewArray the item goes into a copy built from the source's schema and items,
        // leaving the source array as it was.
        MavroArray<Object> dest = createNewArray ? new MavroArray<>(src.getSchema(), src) : src;
        int size = dest.size();
        if (index > size) {
            // Padding example: a size 2 array with index 4 gets nulls at 2 and 3, then the item at
            // 4, so its size is 5.
            IntStream.range(size, index).forEach(idx -> dest.add(null));
        } else if (index < size) {
            // Removing before the insert below makes the write a replacement; when index equals
            // the size nothing is removed and the item is appended.
            dest.remove(index);
        }
        dest.add(index, item);
        return dest;
    }

    @Override
    public Object setMapEntry(Object map, String key, Object value, boolean createNewMap) {
        if (!isMap(map)) {
            throw new UnsupportedOperationException();
        }
        MavroMap src = (MavroMap) map;
        MavroMap dest = src;
        if (createNewMap) {
            // The copy keeps the source's schema and all its entries, so the source map is left
            // unchanged.
            dest = new MavroMap(src.getSchema());
            dest.putAll(src);
        }
        // An existing key has its value replaced; a new key adds an entry.
        dest.put(key, value);
        return dest;
    }

    /**
     * Matches Mavro values against MQL schemas, as the Avro matcher does for Avro values.
     */
    protected static class MavroMatcher extends AvroMatcher {

        @Override
        protected boolean isRecord(Object value) {
            return value instanceof MavroRecord;
        }

        @Override
        protected Set<String> getRecordFields(Object record) {
            // only the fields holding a value count as present
            MavroRecord mavroRecord = (MavroRecord) record;
            // A field declared in the schema but never set is left out, so an absent element does
            // not count as present when matching.
            return mavroRecord.getFields().stream().filter(f -> mavroRecord.hasValue(f.pos())).map(f -> f.name())
                    .collect(Collectors.toSet());
        }

        @Override
        protected boolean hasField(Object record, String fieldName) {
            // Unlike getRecordFields, this reports a field declared in the schema even when it
            // holds no value.
            return ((MavroRecord) record).hasField(fieldName);
        }

        @Override
        protected Object getRecordFieldValue(Object record, String fieldName) {
            MavroRecord mavroRecord = (MavroRecord) record;
            if (!mavroRecord.hasField(fieldName)) {
                // A name the schema does not declare gives null rather than an error.
                return null;
            }
            // A declared but unset field also gives null here, not MissingDatum as the adapter's
            // own field read gives.
            return unwrapChoice(mavroRecord.getOpt(mavroRecord.getField(fieldName).pos()).orElse(null));
        }

        @Override
        protected boolean isArray(Object value) {
            return value instanceof MavroArray;
        }

        @Override
        protected int getArraySize(Object array) {
            return ((MavroArray<?>) array).size();
        }

        @Override
        protected Object getArrayItem(Object array, int index) {
            return unwrapChoice(((MavroArray<?>) array).get(index));
        }

        @Override
        protected boolean isMap(Object value) {
            return value instanceof MavroMap;
        }

        @Override
        protected Object getMapValue(Object value, String key) {
            return unwrapChoice(((MavroMap) value).get(key));
        }

        @Override
        protected ValueSchemaChoiceResolver createChoiceResolver() {
            // A new MavroMatcher, so alternatives nested inside a choice are matched by Mavro
            // rules and not by the plain Avro ones.
            return new ValueSchemaChoiceResolver(new MavroMatcher());
        }

        @Override
        protected boolean isPrimitive(Object value) {
            // Same rule as the adapter's isPrimitive: anything not a Mavro record, array or map,
            // null included.
            return !isRecord(value) && !isArray(value) && !isMap(value);
        }

        @Override
        protected MatchingResult matchesDecimal(Object value) {
            // A BigDecimal is an exact decimal match; any other value is left to the Avro
            // matcher's decimal check.
            return value instanceof BigDecimal ? MatchingResult.EXACT_MATCH : super.matchesDecimal(value);
        }
    }
}
