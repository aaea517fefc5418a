/*
 * Builds MQL datums backed by Avro values: single values, records, arrays and maps. Each builder
 * finds an Avro schema for its MQL schema and runs incoming values through the context's datum
 * adapter. It drops values the adapter reports as missing. When type wrappers are enabled for
 * output, values go into single-field wrapper records whose "type" field holds the real value,
 * descending through nested union wrappers when needed. The record and array builders can start
 * without an MQL schema: they collect values and infer both schemas in build, while the map
 * builder needs its schema when it is constructed.
 */
package org.talend.maplang.mql.interpreter.impl.datum.avro;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.avro.Schema;
import org.apache.avro.UnresolvedUnionException;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;

/**
 * Implementation of MqlDatumBuilder to create MQL datums from Avro values.
 * 
 */
public class AvroMqlDatumBuilder implements MqlDatumBuilder {

    /**
     * Tells whether type wrappers are enabled for output, and is passed to every schema conversion
     * and field lookup.
     */
    private AvroConfig avroConfig;

    public AvroMqlDatumBuilder(AvroConfig avroConfig) {
        this.avroConfig = avroConfig;
    }

    @Override
    public MqlDatum newSingleDatum(Object value, MqlSchema mqlSchema, MqlInterpreterContext context) {
        // Adapt the value with the datum adapter
        Object adaptedValue = context.getDatumConfig().getDatumAdapter().adaptFromMql(value, mqlSchema);
        // The missing check runs on the adapted value, so the adapter itself can turn a value into
        // a missing one and get a MissingDatum back.
        if (MissingDatum.isMissingValue(adaptedValue)) {
            return new MissingDatum();
        }
        if (mqlSchema != null) {
            // Wrap value if needed
            Schema schema = getSchema(mqlSchema, context, avroConfig);
            // With a null MQL schema no Avro schema is resolved and the adapted value is stored
            // unwrapped.
            if (needWrapper(adaptedValue, schema)) {
                adaptedValue = wrap(adaptedValue, schema);
            }
        }
        return new SingleMqlDatum(context, adaptedValue, mqlSchema);
    }

    @Override
    public RecordDatumBuilder getRecordDatumBuilder(RecordMqlSchema mqlSchema, MqlInterpreterContext context) {
        return new AvroRecordBuilder(mqlSchema, context);
    }

    @Override
    public ArrayMapDatumBuilder getArrayMapDatumBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context) {
        // Only a non-null schema that MqlSchemaUtils reports as a map selects the map builder; a
        // null schema falls to the array builder, which then infers an array schema from its
        // items.
        if (mqlSchema != null && MqlSchemaUtils.isMap(mqlSchema, true)) {
            return new AvroMapBuilder(mqlSchema, context);
        } else { // Array
            return new AvroArrayBuilder(mqlSchema, context);
        }
    }

    /**
     * Resolution order: a schema already attached to the MQL schema, then the context's cache,
     * then a fresh conversion, so conversion only runs when the first two give null.
     */
    protected Schema getSchema(MqlSchema mqlSchema, MqlInterpreterContext context, AvroConfig avroConfig) {
        Schema schema = mqlSchema.getSchema(Schema.class);
        if (schema == null) {
            schema = getSchemaFromCache(mqlSchema, context);
        }
        if (schema == null) {
            schema = buildSchema(mqlSchema, context, avroConfig);
        }
        return schema;
    }

    protected Schema getSchemaFromCache(MqlSchema mqlSchema, MqlInterpreterContext context) {
        // The cast requires an Avro interpreter context whenever the MQL schema has no attached
        // Avro schema; any other context type throws ClassCastException here.
        AvroMqlInterpreterContext avroContext = (AvroMqlInterpreterContext) context;
        return avroContext.getSchema(mqlSchema);
    }

    /**
     * Create the Avro schema for this Datum.
     * 
     * @return The Avro schema
     */
    protected Schema buildSchema(MqlSchema mqlSchema, MqlInterpreterContext context, AvroConfig avroConfig) {
        // Conversion always uses the OUT kind, the same kind used to check whether type wrappers
        // are enabled.
        return AvroSchemaUtils.toAvroSchema(mqlSchema, avroConfig, MqlSchemaKind.OUT);
    }

    /**
     * Returns the Avro schema for a given value, creating the schema when appropiate.
     */
    protected Schema getSchema(Object value) {
        // Avro containers report their own schema; any other Java value gets one induced by
        // GenericData, for example an Integer gives an int schema and a String a string schema.
        if (value instanceof GenericContainer) {
            return ((GenericContainer) value).getSchema();
        } else {
            return GenericData.get().induce(value);
        }
    }

    protected boolean areTypeWrappersEnabled() {
        return avroConfig.areTypeWrappersEnabled(MqlSchemaKind.OUT);
    }

    /**
     * Indicate if the Avro value must be wrapped in a type wrapper (union wrapper) for the specified Avro schema.
     */
    protected boolean needWrapper(Object value, Schema schema) {
        // True only when wrappers are enabled, the target schema is a type wrapper, and the value
        // is not already a wrapper record with exactly that schema; a value wrapped in a different
        // wrapper schema is wrapped again inside the new one rather than replaced.
        if (areTypeWrappersEnabled() && schema != null && AvroSchemaUtils.isTypeWrapper(schema)) {
            // Check if the value needs to be wrapped
            if (AvroUtils.isWrapper(value)) {
                Schema recordSchema = ((GenericRecord) value).getSchema();
                return !schema.equals(recordSchema);
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Check if the union wrapped by the union wrapper schema contains type wrappers.
     */
    protected boolean hasNestedWrappers(Schema wrapperSchema) {
        // The "type" field of a wrapper holds the wrapped schema; an optional null branch is
        // removed first so that [null, X] is judged by X alone.
        Schema wrappedSchema = wrapperSchema.getField("type").schema();
        if (AvroSchemaUtils.isOptional(wrappedSchema)) {
            wrappedSchema = AvroSchemaUtils.removeOptional(wrappedSchema);
        }
        if (wrappedSchema.getType() == Schema.Type.UNION) {
            return wrappedSchema.getTypes().stream()
                    .anyMatch(s -> AvroSchemaUtils.isTypeWrapper(s));
        }
        return false;
    }

    /**
     * Wrap a Avro value in a union wrapper using the specified Avro schema.
     */
    protected Object wrap(Object value, Schema wrapperSchema) {
        Object wrappedValue = value;
        // Inner wrappers are built first and the outer wrapper is then placed around the result;
        // when no nested wrapper is needed the value goes directly into the outer wrapper's "type"
        // field.
        if (hasNestedWrappers(wrapperSchema)) {
            wrappedValue = nestedWrap(value, wrapperSchema);
        }

        return createWrapper(wrappedValue, wrapperSchema);

    }

    /**
     * Check if there are nested wrappers for the specified value and create them if found.
     */
    protected Object nestedWrap(Object value, Schema wrapperSchema) {

        // The stack ends up holding the path of inner wrapper schemas from outermost to innermost,
        // so popping it builds the innermost wrapper first.
        Stack<Schema> wrapperSchemaStack = new Stack<>();
        boolean found = populateNestedWrappers(wrapperSchemaStack, value, wrapperSchema);

        // When no path is found the value is returned unchanged and wrap then stores it directly
        // in the outer wrapper.
        return found ? createNestedWrappers(value, wrapperSchemaStack) : value;
    }

    /**
     * Depth-first search for the wrapper path that leads to the value. Three tests run in order: a
     * direct union branch match (nothing pushed), a direct wrapper branch around the value's exact
     * schema (pushed), and finally a recursive search through union wrappers.
     */
    protected boolean populateNestedWrappers(Stack<Schema> wrapperSchemaStack, Object value, Schema wrapperSchema) {
        Schema wrappedSchema = wrapperSchema.getField("type").schema();
        if (AvroSchemaUtils.isOptional(wrappedSchema)) {
            wrappedSchema = AvroSchemaUtils.removeOptional(wrappedSchema);
        }
        Schema unionSchema = wrappedSchema;
        // First check that the value does not match one of the alternatives
        int altIndex = -1;
        try {
            // GenericData throws UnresolvedUnionException when no branch accepts the value; the
            // caught exception leaves altIndex at -1 to mean no direct match.
            altIndex = GenericData.get().resolveUnion(unionSchema, value);
        } catch (UnresolvedUnionException e) {
            // Ignore. altIndex will be -1
        }
        if (altIndex >= 0) {
            // The value matches a union alternative
            return true;
        }

        // Check if the alternative schemas match the value
        List<Schema> altTypes = unionSchema.getTypes();
        // Only the first wrapper branch whose wrapped schema equals the value's schema is used;
        // later matching branches are never considered.
        for (Schema altType : altTypes) {
            if (isAlternativeWrapperForValue(altType, value)) {
                wrapperSchemaStack.push(altType);
                return true;
            }
        }

        // Check nested alternatives
        for (Schema altType : altTypes) {
            // Each union wrapper is pushed before recursing and popped if the recursion fails, so
            // a false result leaves the stack as it was on entry and a true result leaves only the
            // successful path.
            if (isUnionWrapper(altType)) {
                wrapperSchemaStack.push(altType);
                if (populateNestedWrappers(wrapperSchemaStack, value, altType)) {
                    return true;
                }
                wrapperSchemaStack.pop();
            }
        }

        return false;
    }

    /**
     * Worked example: a long value, outer W0 with type [string, W1], W1 with type [int, W2], and
     * W2 wrapping long. The search pushes W1 and then W2, so the stack is [W1, W2]. Popping gives
     * W2{type: long}, then W1{type: W2{...}}, and wrap finally builds W0{type: W1{...}}.
     */
    protected Object createNestedWrappers(Object value, Stack<Schema> wrapperSchemaStack) {
        Object wrappedValue = value;
        while (!wrapperSchemaStack.isEmpty()) {
            wrappedValue = createWrapper(wrappedValue, wrapperSchemaStack.pop());
        }
        return wrappedValue;
    }

    protected Object createWrapper(Object value, Schema wrapperSchema) {
        // A new record of the wrapper schema with only the "type" field set; any other fields the
        // schema declares stay null.
        GenericRecord wrapper = new GenericData.Record(wrapperSchema);
        wrapper.put("type", value);
        return wrapper;
    }

    /**
     * Wraps a Avro value in a union wrapper if required by the actual Avro schema. The value is not wrapped if it has already
     * been wrapped at creation time using the same schema.
     */
    protected Object wrapIfNeeded(Object value, Schema schema) {
        // Skips wrapping when needWrapper says the value is already wrapped with this schema, so
        // calling it twice on the same value does not add a second layer.
        return needWrapper(value, schema) ? wrap(value, schema) : value;
    }

    /**
     * Indicate if the schema is a type wrapper that wraps a union type, without considering an optional type
     * (union of <null, SOMETHING>). For example, true for <code>{ type: [null, int, long] }, false for <code>{ type: [null, int] }}</code>.
     */
    protected boolean isUnionWrapper(Schema schema) {
        if (AvroSchemaUtils.isTypeWrapper(schema)) {
            Schema wrappedSchema = schema.getField("type").schema();
            return wrappedSchema.getType() == Schema.Type.UNION && !AvroSchemaUtils.isOptional(wrappedSchema);
        }
        return false;
    }

    /**
     * Check that the given schema is an alternative of th union wrapper, and the schema can accept the value by checking if the
     * value schema is equal to the schema. This check does not consider nested wrappers.
     */
    protected boolean isAlternativeWrapperForValue(Schema schema, Object value) {
        if (AvroSchemaUtils.isTypeWrapper(schema)) {
            Schema wrappedSchema = schema.getField("type").schema();
            // Accepts wrappers around a plain schema or around an optional [null, X]. A wrapper
            // around a real union is left to the recursive search in populateNestedWrappers.
            if (wrappedSchema.getType() != Schema.Type.UNION || AvroSchemaUtils.isOptional(wrappedSchema)) {
                Schema altSchema = AvroSchemaUtils.isOptional(wrappedSchema) ? AvroSchemaUtils.removeOptional(wrappedSchema)
                        : wrappedSchema;
                // Schema equality is exact. A record with a different schema, or a plain value
                // whose induced schema differs (an Integer gives int, which is not equal to long),
                // does not match.
                Schema valueSchema = getSchema(value);
                return valueSchema.equals(altSchema);
            }
        }
        return false;
    }

    /**
     * Works in one of two modes. With an MQL schema the Avro record is created at once and fields
     * are set as they are added. Without one, fields are buffered in recordFields and both schemas
     * are inferred in build.
     */
    private class AvroRecordBuilder implements RecordDatumBuilder {

        private MqlInterpreterContext context;
        private List<RecordField> recordFields;
        private GenericRecord avroRecord;
        private MqlSchema mqlSchema;

        public AvroRecordBuilder(MqlSchema mqlSchema, MqlInterpreterContext context) {
            this.context = context;
            this.mqlSchema = mqlSchema;
            if (mqlSchema == null) {
                recordFields = new ArrayList<>();
            } else {
                // Exactly one of avroRecord and recordFields is non-null after construction, and
                // the later methods branch on which one it is.
                avroRecord = new GenericData.Record(getSchema(mqlSchema, context, avroConfig));
            }
        }

        @Override
        public RecordDatumBuilder addField(String name, MqlDatum value, MqlSchemaField mqlSchemaField) {
            // Missing datums and values that adapt to missing are skipped, so the field stays
            // unset in a schema-backed record and is left out of an inferred schema.
            if (!MissingDatum.isMissingDatum(value)) { // Ignore field if datum is missing
                Object adaptedValue = context.getDatumConfig().getDatumAdapter().adaptFromMql(value.getValue(),
                        value.getMqlSchema());
                if (!MissingDatum.isMissingValue(adaptedValue)) { // Ignore field if the value is missing
                    if (avroRecord != null) {
                        // Schema was available: set the value in the record
                        Schema recordSchema = avroRecord.getSchema();
                        // The field is found through AvroSchemaUtils with the config rather than
                        // by exact name, and the value is stored under the Avro field's own name.
                        Schema.Field field = AvroSchemaUtils.getField(recordSchema, name, avroConfig);
                        // Wrap the value if needed
                        Object fieldValue = adaptedValue;
                        // The optional null branch is stripped so needWrapper sees the wrapper
                        // record schema itself rather than a [null, wrapper] union.
                        Schema fieldSchema = AvroSchemaUtils.removeOptional(field.schema());
                        fieldValue = wrapIfNeeded(fieldValue, fieldSchema);
                        avroRecord.put(field.name(), fieldValue);
                    } else {
                        // Schema is not available: just store the field value for later use
                        recordFields.add(new RecordField(name, adaptedValue, mqlSchemaField.isOptional()));
                    }
                }
            }
            return this;
        }

        @Override
        public MqlDatum build() {
            if (avroRecord == null) {
                // With no buffered fields there is no value to infer a schema from, so building an
                // empty schemaless record throws.
                if (recordFields.isEmpty()) {
                    throw new MqlDatumException(Messages.getMessage("MqlDatum.cannotCreateEmptyRecord"));
                }
                // Create the MQL schema
                RecordMqlSchema recordSchema = new RecordMqlSchema(context);
                for (RecordField recordField : recordFields) {
                    String fieldName = recordField.getName();
                    // Each field's MQL schema is inferred from its adapted value with the OUT
                    // kind.
                    MqlSchema fieldMqlSchema = context.getMqlSchemaForValue(recordField.getValue(), MqlSchemaKind.OUT);
                    // Escaped field names keep their unescaped form as the original name;
                    // unescaped names pass null.
                    String originalFieldName = DslEscapeUtils.isEscaped(fieldName)
                            ? DslEscapeUtils.unescape(fieldName)
                            : null;
                    recordSchema.addField(fieldName, originalFieldName, fieldMqlSchema, recordField.isOptional());
                }
                // The inferred schema replaces the null MQL schema so the returned datum carries
                // it.
                mqlSchema = recordSchema;
                // Create the Avro record
                Schema schema = buildSchema(mqlSchema, context, avroConfig);
                avroRecord = new GenericData.Record(schema);
                for (RecordField recordField : recordFields) {
                    String fieldName = recordField.getName();
                    Schema.Field field = AvroSchemaUtils.getField(schema, fieldName, avroConfig);
                    // Wrap the value if needed
                    Object fieldValue = recordField.getValue();
                    Schema fieldSchema = AvroSchemaUtils.removeOptional(field.schema());
                    fieldValue = wrapIfNeeded(fieldValue, fieldSchema);
                    avroRecord.put(field.name(), fieldValue);
                }
            }
            // Once avroRecord is set, any later call to build skips inference and returns a datum
            // over the same record.
            return new SingleMqlDatum(context, avroRecord, mqlSchema);
        }

        private class RecordField {

            private String name;
            private Object value;
            private boolean optional;

            public RecordField(String name, Object value, boolean optional) {
                this.name = name;
                this.value = value;
                this.optional = optional;
            }

            public String getName() {
                return name;
            }

            public Object getValue() {
                return value;
            }

            public boolean isOptional() {
                return optional;
            }
        }

    }

    /**
     * Like the record builder, it either fills an Avro array against a known schema or buffers
     * values and infers an item schema in build. When the array schema is itself a type wrapper,
     * the finished array is wrapped at build time.
     */
    private class AvroArrayBuilder implements ArrayMapDatumBuilder {

        private MqlInterpreterContext context;
        private List<Object> values;
        private GenericArray<Object> avroArray;
        private MqlSchema mqlSchema;
        private boolean isWrapped = false;

        public AvroArrayBuilder(MqlSchema mqlSchema, MqlInterpreterContext context) {
            this.context = context;
            this.mqlSchema = mqlSchema;
            if (mqlSchema == null) {
                values = new ArrayList<>();
            } else {
                Schema schema = getSchema(mqlSchema, context, avroConfig);
                // The array is built against the unwrapped inner array schema; isWrapped records
                // that the outer wrapper still has to be applied in build.
                if (areTypeWrappersEnabled() && AvroSchemaUtils.isTypeWrapper(schema)) {
                    schema = AvroSchemaUtils.unwrapSchema(schema);
                    isWrapped = true;
                }
                // The 10 is only an initial capacity for the array.
                avroArray = new GenericData.Array<>(10, schema);
            }
        }

        @Override
        public ArrayMapDatumBuilder addItem(MqlDatum item) {
            if (!MissingDatum.isMissingDatum(item)) {
                Object adaptedValue = context.getDatumConfig().getDatumAdapter().adaptFromMql(item.getValue(),
                        item.getMqlSchema());
                // Items are wrapped only when the element type is a wrapper, and needWrapArrayItem
                // and getElementType resolve the schema again on each call; with a null MQL schema
                // both give no wrapping.
                if (areTypeWrappersEnabled() && needWrapArrayItem(mqlSchema)) {
                    addAvroItem(wrapIfNeeded(adaptedValue, getElementType(this.mqlSchema)));
                } else {
                    addAvroItem(adaptedValue);
                }
            }
            return this;
        }

        protected void addAvroItem(Object item) {
            // Values that adapt to missing are dropped here, after addItem has already skipped
            // missing datums.
            if (!MissingDatum.isMissingValue(item)) {
                if (avroArray != null) {
                    avroArray.add(item);
                } else {
                    values.add(item);
                }
            }
        }

        @Override
        public ArrayMapDatumBuilder addAllItems(MqlDatum items) {
            // The source must already be an Avro GenericArray; any other value throws.
            if (!(items.getValue() instanceof GenericArray)) {
                throw new MqlDatumException(Messages.getMessage("AvroMqlDatum.invalidAddItems"));
            }
            GenericArray<?> avroSourceArray = (GenericArray<?>) items.getValue();
            if (areTypeWrappersEnabled() && needWrapArrayItem(mqlSchema)) {
                Schema elementType = getElementType(mqlSchema);
                for (Object item : avroSourceArray) {
                    addAvroItem(wrapIfNeeded(item, elementType));
                }
            } else {
                // Without element wrapping the source items are copied as they are, without going
                // through the adapter or addAvroItem's missing-value filter.
                if (avroArray != null) {
                    avroArray.addAll(avroSourceArray);
                } else {
                    values.addAll(avroSourceArray);
                }
            }
            return this;
        }

        @Override
        public MqlDatum build() {
            if (avroArray == null) {
                MqlSchema itemSchema = null;
                // An empty schemaless array gets a copy of the null schema constant as its item
                // schema.
                if (values.isEmpty()) {
                    itemSchema = MqlSchemaConstants.NULL_SCHEMA.copy();
                } else {
                    // Create a MQL schema based on the first item
                    itemSchema = context.getMqlSchemaForValue(values.get(0), MqlSchemaKind.OUT);
                }
                ArrayMqlSchema arraySchema = new ArrayMqlSchema();
                arraySchema.setItemSchema(itemSchema);
                mqlSchema = arraySchema;
                Schema schema = buildSchema(mqlSchema, context, avroConfig);
                avroArray = new GenericData.Array<>(10, schema);
                if (!values.isEmpty()) {
                    avroArray.addAll(values);
                }
            } else if (isWrapped) {
                // Only a schema-backed array can be wrapped; the wrapper schema is resolved again
                // from the original MQL schema.
                Object wrapper = wrap(avroArray, getSchema(mqlSchema, context, avroConfig));
                return new SingleMqlDatum(context, wrapper, mqlSchema);
            }
            return new SingleMqlDatum(context, avroArray, mqlSchema);
        }

        /**
         * The array schema is unwrapped first when it is a type wrapper, because element wrapping
         * depends on the inner array's element type.
         */
        protected boolean needWrapArrayItem(MqlSchema mqlSchema) {
            if (mqlSchema != null && mqlSchema.getSchemaType() == MqlSchema.SchemaType.ARRAY) {
                Schema schema = getSchema(mqlSchema, context, avroConfig);
                if (schema != null && AvroSchemaUtils.isTypeWrapper(schema)) {
                    schema = AvroSchemaUtils.unwrapSchema(schema);
                }
                return schema != null && AvroSchemaUtils.isTypeWrapper(schema.getElementType());
            } else {
                return false;
            }
        }

        /**
         * Unwraps the array schema the same way needWrapArrayItem does, so the two agree on which
         * element schema is checked and used for wrapping.
         */
        protected Schema getElementType(MqlSchema mqlSchema) {
            if (mqlSchema != null && mqlSchema.getSchemaType() == MqlSchema.SchemaType.ARRAY) {
                Schema schema = getSchema(mqlSchema, context, avroConfig);
                if (schema != null && AvroSchemaUtils.isTypeWrapper(schema)) {
                    schema = AvroSchemaUtils.unwrapSchema(schema);
                }
                return schema != null ? schema.getElementType() : null;
            } else {
                return null;
            }
        }

    }

    /**
     * Collects entries in a LinkedHashMap, which keeps insertion order, and wraps the whole map in
     * build when its schema is a type wrapper. A non-null MQL schema is needed, because the
     * constructor resolves the Avro schema and its value type from it.
     */
    private class AvroMapBuilder implements ArrayMapDatumBuilder {

        private MqlInterpreterContext context;
        private MqlSchema mqlSchema;
        private MqlSchema valueMqlSchema;
        private Schema valueSchema;
        private Map<String, Object> avroMap;
        private boolean isWrapped = false;

        public AvroMapBuilder(MqlSchema mqlSchema, MqlInterpreterContext context) {
            this.context = context;
            this.mqlSchema = mqlSchema;
            // valueMqlSchema drives the adapter for entry values, while the Avro valueSchema
            // decides wrapping in addAllItems. The context field must be assigned before this line
            // because getValueSchema reads it.
            this.valueMqlSchema = MqlSchemaUtils.getValueSchema(mqlSchema);
            this.valueSchema = getValueSchema(mqlSchema);
            avroMap = new LinkedHashMap<>();
            Schema schema = getSchema(mqlSchema, context, avroConfig);
            if (areTypeWrappersEnabled() && AvroSchemaUtils.isTypeWrapper(schema)) {
                isWrapped = true;
            }
        }

        protected Schema getValueSchema(MqlSchema mqlSchema) {
            Schema schema = getSchema(mqlSchema, context, avroConfig);
            return schema.getValueType();
        }

        @Override
        public ArrayMapDatumBuilder addItem(MqlDatum item) {
            addMapEntry(item.getValue());
            return this;
        }

        /**
         * Each entry must be a record with "key" and "value" fields, otherwise it throws. The key
         * is adapted as a string, and a repeated key replaces the earlier value while keeping its
         * position. Values that adapt to missing are not stored.
         */
        protected void addMapEntry(Object mapEntry) {
            if (!(mapEntry instanceof GenericRecord)) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.mapEntryNotRecord"));
            }
            GenericRecord mapEntryRecord = (GenericRecord) mapEntry;
            Schema mapEntrySchema = mapEntryRecord.getSchema();
            if (mapEntrySchema.getField("key") == null) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.mapEntryMissingField", "key".toLowerCase()));
            }
            Object key = mapEntryRecord.get("key");
            String adaptedKey = (String) context.getDatumConfig().getDatumAdapter().adaptFromMql(key,
                    MqlSchemaConstants.STRING_SCHEMA);
            if (mapEntrySchema.getField("value") == null) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.mapEntryMissingField", "value".toLowerCase()));
            }
            Object value = mapEntryRecord.get("value");
            Object adaptedValue = context.getDatumConfig().getDatumAdapter().adaptFromMql(value, valueMqlSchema);
            if (!MissingDatum.isMissingValue(adaptedValue)) {
                avroMap.put(adaptedKey, adaptedValue);
            }
        }

        @Override
        public ArrayMapDatumBuilder addAllItems(MqlDatum items) {
            if (!(items.getValue() instanceof Map)) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.notMapEntries"));
            }
            // Decided once per call from the Avro value schema, so either every stored value in
            // the batch is wrapped or none is.
            boolean wrap = areTypeWrappersEnabled() && AvroSchemaUtils.isTypeWrapper(valueSchema);
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) items.getValue();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String adaptedKey = (String) context.getDatumConfig().getDatumAdapter().adaptFromMql(entry.getKey(),
                        MqlSchemaConstants.STRING_SCHEMA);
                Object adaptedValue = context.getDatumConfig().getDatumAdapter().adaptFromMql(entry.getValue(),
                        valueMqlSchema);
                // The missing check comes before wrapping so a missing marker is never placed
                // inside a wrapper record.
                if (wrap && !MissingDatum.isMissingValue(adaptedValue)) {
                    adaptedValue = wrap(adaptedValue, valueSchema);
                }
                if (!MissingDatum.isMissingValue(adaptedValue)) {
                    avroMap.put(adaptedKey, adaptedValue);
                }
            }
            return this;
        }

        @Override
        public MqlDatum build() {
            // isWrapped was fixed in the constructor; the wrapper schema is resolved again from
            // the MQL schema and receives the map as its "type" value.
            if (isWrapped) {
                Object wrapper = wrap(avroMap, getSchema(mqlSchema, context, avroConfig));
                return new SingleMqlDatum(context, wrapper, mqlSchema);
            }
            return new SingleMqlDatum(context, avroMap, mqlSchema);
        }

    }
}
