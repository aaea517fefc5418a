/*
 * Builds MQL datums whose payloads are Avro in-memory values: generic records, generic arrays and
 * string-keyed maps. Single values are adapted through the DatumContext. Records, arrays and maps
 * each get their own builder. Each builder takes one of two paths. When the requested MQL schema
 * is present and fully known, it resolves an Avro schema up front and writes adapted values
 * straight into the Avro container. Otherwise it collects the adapted values and derives the MQL
 * and Avro schemas from them in build(). Avro schemas are looked up on the MqlSchema, then in the
 * context's schema cache, and only then generated.
 */
package org.talend.maplang.mql.datum.avro;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.datum.impl.SingleMqlDatum;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.SchemaCache;
import org.talend.maplang.mql.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.schema.avro.AvroUtils;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;

/**
 * Creates MqlDatum instances with Avro data.
 */
public class AvroMqlDatumBuilder implements MqlDatumBuilder {
    public AvroMqlDatumBuilder() {
    }

    @Override
    public MqlDatum newSingleDatum(Object value,
                                   MqlSchema mqlSchema,
                                   DatumContext context)
    {
        // The value is converted from its MQL form into the Avro storage form before the
        // missing-value check, so the check sees what would actually be stored.
        Object adaptedValue = context.adaptFromMql(value, mqlSchema);
        if (MissingDatum.isMissingValue(adaptedValue)) {
            return new MissingDatum();
        } else {
            // The stored schema is derived from the original value and the requested schema, not
            // from the adapted value.
            return new SingleMqlDatum(context, adaptedValue, context.getMqlSchemaForAdapt(value, mqlSchema));
        }
    }

    @Override
    public RecordDatumBuilder getRecordDatumBuilder(RecordMqlSchema mqlSchema, DatumContext context) {
        return new AvroRecordBuilder(mqlSchema, context);
    }

    @Override
    public ArrayMapDatumBuilder getArrayMapDatumBuilder(ArrayMqlSchema mqlSchema, DatumContext context) {
        // A null schema falls through to the array builder, so a builder for an unknown schema
        // always produces an array rather than a map.
        if (mqlSchema != null && MqlSchemaUtils.isMap(mqlSchema, true)) {
            return new AvroMapBuilder(mqlSchema, context);
        } else {
            return new AvroArrayBuilder(mqlSchema, context);
        }
    }

    @Override
    public ArrayMapDatumBuilder getArrayDatumBuilder(ArrayMqlSchema mqlSchema, DatumContext context) {
        return new AvroArrayBuilder(mqlSchema, context);
    }

    @Override
    public ArrayMapDatumBuilder getMapDatumBuilder(ArrayMqlSchema mqlSchema, DatumContext context) {
        return new AvroMapBuilder(mqlSchema, context);
    }

    /**
     * Retrieves the schema for the MqlSchema passed in. The schema is first
     * taken from the MqlSchema object, then from the context's schema cache.
     * If neither has the Avro schema, then AvroSchemaUtils will be used to
     * build it.
     * @param mqlSchema an ML schema to get the core Avro schema from
     * @param context context for transforming data to and from ML
     * @return core Avro schema
     */
    protected Schema getSchema(MqlSchema mqlSchema, DatumContext context) {
        Schema schema = mqlSchema.getSchema(Schema.class);
        if (schema == null) {
            schema = getSchemaFromCache(mqlSchema, context);
        }
        if (schema == null) {
            schema = buildSchema(mqlSchema, context);
        }
        return schema;
    }

    /**
     * The cache is typed by wildcard, so this cast requires that the context's cache holds Avro
     * Schema objects; a cache miss returns null and lets getSchema fall back to buildSchema.
     */
    protected Schema getSchemaFromCache(MqlSchema mqlSchema, DatumContext context) {
        SchemaCache<?> schemaCache = context.getSchemaCache();
        return (Schema)schemaCache.getSchema(mqlSchema);
    }

    /**
     * Last step of getSchema's lookup chain; the record and array builders also call it directly
     * to turn a schema they derived themselves into Avro.
     */
    protected Schema buildSchema(MqlSchema mqlSchema, DatumContext context) {
        return AvroSchemaUtils.toAvroSchema(mqlSchema, context);
    }

    /**
     * Avro containers such as records, arrays and fixed values carry their own schema; any other
     * value has a schema induced from its runtime structure by Avro's GenericData.
     */
    protected Schema getSchema(Object value) {
        if (value instanceof GenericContainer) {
            return ((GenericContainer)value).getSchema();
        } else {
            return GenericData.get().induce(value);
        }
    }

    /**
     * Creates a fixed record of data. If the schema is missing or has unknown
     * parts, then a temp list is created so the schema of the built record
     * can be determined. If the schema is known, then Avro's record is used to
     * build the record and supply data.
     */
    private class AvroRecordBuilder implements RecordDatumBuilder {
        /**
         * Exactly one of recordFields or avroRecord is non-null after construction; every method
         * branches on avroRecord to tell which path is active.
         */
        private DatumContext context;
        private List<RecordField> recordFields;
        private GenericRecord avroRecord;
        private MqlSchema mqlSchema;

        public AvroRecordBuilder(MqlSchema mqlSchema, DatumContext context) {
            this.context = context;
            // A schema with unknown parts cannot yield a complete Avro record schema, so such
            // schemas are treated like a missing one and resolved at build time.
            if (mqlSchema != null && !MqlSchemaUtils.hasUnknown(mqlSchema)) {
                this.mqlSchema = mqlSchema;
                avroRecord = new GenericData.Record(getSchema(mqlSchema, context));
            } else {
                recordFields = new ArrayList<>();
            }
        }

        @Override
        public RecordDatumBuilder addField(String name, MqlDatum value, MqlSchemaField mqlSchemaField) {
            // TODO: we need a way for db's to be able to detect null's and write them out
            //       Add a configuration to the DatumContext to retrieve / detect there
            //       null values if needed as well as a special "writeNull" indicator
            //       for the function.
            if (!MissingDatum.isMissingDatum(value)) {
                // A missing datum, or a value that adapts to a missing value, is skipped entirely,
                // so the field is simply never put into the record.
                Object adaptedValue = adaptToFieldMqlSchema(value, mqlSchemaField);
                if (!MissingDatum.isMissingValue(adaptedValue)) {
                    if (avroRecord != null) {
                        Schema recordSchema = avroRecord.getSchema();
                        // The field is resolved through the context's schema-names configuration,
                        // and its resolved Avro name is used for the put; the incoming name may
                        // differ from the Avro field name.
                        Schema.Field field = AvroSchemaUtils.getField(recordSchema, name, context.getSchemaNamesConfig());
                        avroRecord.put(field.name(), adaptedValue);
                    } else {
                        // Deferred path: the field's declared schema is kept over the value's own
                        // schema when a field is given, along with its optionality, so build() can
                        // reproduce them.
                        recordFields.add(new RecordField(name, adaptedValue, getMqlSchema(value, mqlSchemaField), isOptional(mqlSchemaField)));
                    }
                }
            }
            return this;
        }

        private Object adaptToFieldMqlSchema(MqlDatum value, MqlSchemaField mqlSchemaField) {
            MqlSchema valueMqlSchema = value.getMqlSchema();

            if (mqlSchemaField != null) {
                // When the field schema has several variants, this picks the one whose type
                // matches the value's type; the value datum must carry a schema, since it is
                // dereferenced here.
                MqlSchema fieldMqlSchema = MqlSchemaUtils.getSchemaWithType(mqlSchemaField.getSchema(), valueMqlSchema.getSchemaType());
                // Only a mismatch between the value's schema and the field's schema needs special
                // handling; equal schemas go straight to the context adaptation below.
                if (fieldMqlSchema != null && !valueMqlSchema.equals(fieldMqlSchema)) {
                    // there are some special adaptations for types
                    if (MqlSchemaUtils.isDecimal(fieldMqlSchema)) {
                        // Decimals are re-encoded against the field's Avro schema instead of being
                        // passed through context adaptation, so the stored bytes follow the
                        // field's decimal definition.
                        return decimalToBytesWithFieldSchema(value.getValue(), valueMqlSchema, fieldMqlSchema);
                    }
                }
            }

            return context.adaptFromMql(value.getValue(), valueMqlSchema);
        }

        private Object decimalToBytesWithFieldSchema(Object value, MqlSchema valueMqlSchema, MqlSchema fieldMqlSchema) {
            // Values of any other type, or non-decimal schemas, are returned unchanged and bypass
            // context adaptation.
            if (MqlSchemaUtils.isDecimal(valueMqlSchema) && MqlSchemaUtils.isDecimal(fieldMqlSchema)) {
                if (value instanceof BigDecimal) {
                    return AvroUtils.decimalToBytes((BigDecimal)value, fieldMqlSchema.getSchema(Schema.class));
                } else if (value instanceof ByteBuffer) {
                    // Bytes are first decoded using the value's own Avro decimal schema and then
                    // re-encoded with the field's schema, so the encoding follows the field's
                    // decimal definition.
                    BigDecimal bigDecimal = AvroUtils.bytesToDecimal((ByteBuffer)value, valueMqlSchema.getSchema(Schema.class));
                    return AvroUtils.decimalToBytes(bigDecimal, fieldMqlSchema.getSchema(Schema.class));
                }
            }

            return value;
        }

        /**
         * Used only on the deferred path to record which schema the field should get in the
         * derived record schema.
         */
        protected MqlSchema getMqlSchema(MqlDatum value, MqlSchemaField mqlSchemaField) {
            if (mqlSchemaField != null) {
                return mqlSchemaField.getSchema();
            } else {
                return value.getMqlSchema();
            }
        }

        protected boolean isOptional(MqlSchemaField field) {
            // Without a field, the value is treated as optional.
            return (field != null ? field.isOptional() : true);
        }

        @Override
        public MqlDatum build() {
            return build(null);
        }

        @Override
        public MqlDatum build(MqlDatum parent) {
            // Deferred path only: the record schema is derived from the collected fields, and
            // avroRecord and mqlSchema are then set. A second build() call therefore returns the
            // same record without rebuilding it.
            if (avroRecord == null) {
                // A record needs at least one field to derive a schema from, so a builder with no
                // schema whose fields were all skipped or never added fails here.
                if (recordFields.isEmpty()) {
                    throw new MqlDatumException(Messages.getMessage("MqlDatum.cannotCreateEmptyRecord"));
                }
                RecordMqlSchema recordSchema = new RecordMqlSchema(context);
                for (RecordField recordField : recordFields) {
                    String fieldName = recordField.getName();
                    MqlSchema fieldMqlSchema = getFieldSchema(recordField);
                    // Escaped names keep their unescaped form as the original name; plain names
                    // pass null.
                    String originalFieldName = (DslEscapeUtils.isEscaped(fieldName) ? DslEscapeUtils.unescape(fieldName) : null);
                    recordSchema.addField(fieldName, originalFieldName, fieldMqlSchema, recordField.isOptional());
                }
                mqlSchema = recordSchema;
                // The Avro schema is built only after every field is added to the MQL record
                // schema, because the Avro record needs its complete schema at creation.
                Schema schema = buildSchema(mqlSchema, context);
                avroRecord = new GenericData.Record(schema);
                for (RecordField recordField : recordFields) {
                    String fieldName = recordField.getName();
                    // Names are resolved against the freshly built Avro schema with the same
                    // naming configuration used on the direct path.
                    Schema.Field field = AvroSchemaUtils.getField(schema, fieldName, context.getSchemaNamesConfig());
                    Object fieldValue = recordField.getValue();
                    avroRecord.put(field.name(), fieldValue);
                }
            }
            return new SingleMqlDatum(context, parent, avroRecord, null, null, mqlSchema);
        }

        private MqlSchema getFieldSchema(RecordField recordField) {
            MqlSchema schema = recordField.getMqlSchema();
            // A declared schema with unknown parts cannot describe the field, so the stored
            // value's own schema replaces it; a known declared schema is kept even if the value
            // differs.
            if (schema == null || MqlSchemaUtils.hasUnknown(schema)) {
                // When the field schema is missing or unknown, derive it
                // from the value itself.
                schema = context.getMqlSchemaForValue(recordField.getValue());
            }
            return schema;
        }

        /**
         * Holds one adapted field value with its schema and optionality until build() can create
         * the Avro record.
         */
        private class RecordField {
            private String name;
            private Object value;
            private MqlSchema mqlSchema;
            private boolean optional;

            public RecordField(String name, Object value, MqlSchema mqlSchema, boolean optional) {
                this.name = name;
                this.value = value;
                this.mqlSchema = mqlSchema;
                this.optional = optional;
            }

            public String getName() {
                return name;
            }

            public Object getValue() {
                return value;
            }

            public MqlSchema getMqlSchema() {
                return mqlSchema;
            }

            public boolean isOptional() {
                return optional;
            }
        }
    }

    private class AvroArrayBuilder implements ArrayMapDatumBuilder {
        /**
         * As in the record builder, exactly one of values or avroArray is non-null after
         * construction; values is used only when the schema is missing or has unknown parts.
         */
        private DatumContext context;
        private List<Object> values;
        private GenericArray<Object> avroArray;
        private MqlSchema mqlSchema;

        public AvroArrayBuilder(MqlSchema mqlSchema, DatumContext context) {
            this.context = context;
            if (mqlSchema != null && !MqlSchemaUtils.hasUnknown(mqlSchema)) {
                this.mqlSchema = mqlSchema;
                Schema schema = getSchema(mqlSchema, context);
                // The number passed is the array's initial capacity, not a size; the array starts
                // empty.
                avroArray = new GenericData.Array(10, schema);
            } else {
                values = new ArrayList<>();
            }
        }

        @Override
        public ArrayMapDatumBuilder addItem(MqlDatum item) {
            if (!MissingDatum.isMissingDatum(item)) {
                // Each item is adapted with its own schema; missing datums and values that adapt
                // to missing are not added, so the array never holds placeholders from addItem.
                Object adaptedValue = context.adaptFromMql(item.getValue(), item.getMqlSchema());
                addAvroItem(adaptedValue);
            }
            return this;
        }

        @Override
        public ArrayMapDatumBuilder setItem(int index, MqlDatum item) {
            // NOTE: not designed to handle large indexes in comparison to current size.
            List<Object> target = (avroArray != null ? avroArray : values);
            int size = target.size();
            MqlSchema itemMqlSchema = item.getMqlSchema();
            // Gaps are filled with the item schema's adaptation of null. Example: size 2 and index
            // 5 pads positions 2, 3 and 4, then inserts at 5, giving size 6.
            if (index > size) {
                Object nullFiller = context.adaptFromMql(null, itemMqlSchema);
                IntStream.range(size, index).forEach(idx -> target.add(nullFiller));
            } else if (index < size) {
                remove(index);
            }
            // A missing item still gets the removal or padding above but no insertion, so setting
            // a missing item at an existing index deletes that element and shifts later ones down.
            if (!MissingDatum.isMissingDatum(item)) {
                Object adaptedValue = context.adaptFromMql(item.getValue(), itemMqlSchema);
                target.add(index, adaptedValue);
            }
            return this;
        }


        protected void addAvroItem(Object item) {
            if (!MissingDatum.isMissingValue(item)) {
                if (avroArray != null) {
                    avroArray.add(item);
                } else {
                    values.add(item);
                }
            }
        }

        /**
         * Source elements are copied as they are, without context adaptation or missing-value
         * filtering, so they must already be in Avro storage form.
         */
        @Override
        public ArrayMapDatumBuilder addAllItems(MqlDatum items) {
            if (!(items.getValue() instanceof GenericArray)) {
                throw new MqlDatumException(Messages.getMessage("AvroMqlDatum.invalidAddItems"));
            }
            // Only an Avro GenericArray is accepted as the source; other list types are rejected
            // by the check above.
            GenericArray<?> avroSourceArray = (GenericArray) items.getValue();
            if (avroArray != null) {
                avroArray.addAll(avroSourceArray);
            } else {
                values.addAll(avroSourceArray);
            }
            return this;
        }

        private Object remove(int index) {
            if (avroArray != null) {
                return avroArray.remove(index);
            }
            return values.remove(index);
        }

        @Override
        public MqlDatum build() {
            if (avroArray == null) {
                // Deferred path: the item schema is taken from the first value only, and an empty
                // builder produces an array of a copy of the null schema.
                MqlSchema itemSchema = null;
                if (values.isEmpty()) {
                    itemSchema = MqlSchemaConstants.NULL_SCHEMA.copy();
                } else {
                    itemSchema = context.getMqlSchemaForValue(values.get(0));
                }
                ArrayMqlSchema arraySchema = new ArrayMqlSchema();
                arraySchema.setItemSchema(itemSchema);
                mqlSchema = arraySchema;
                Schema schema = buildSchema(mqlSchema, context);
                // The collected values are moved into a real Avro array so both paths return the
                // same kind of value.
                avroArray = new GenericData.Array(10, schema);
                if (!values.isEmpty()) {
                    avroArray.addAll(values);
                }
            }
            return new SingleMqlDatum(context, avroArray, mqlSchema);
        }
    }

    private class AvroMapBuilder implements ArrayMapDatumBuilder {
        private DatumContext context;
        private MqlSchema mqlSchema;
        /**
         * Set only when the map schema is known; every value is then adapted with this single
         * schema.
         */
        private MqlSchema valueMqlSchema;
        private Map<String, Object> avroMap;
        /**
         * Used only when the schema is missing or has unknown parts; it collects one schema per
         * distinct value type seen, for build() to combine.
         */
        private Set<MqlSchema> valueSchemaSet;

        public AvroMapBuilder(MqlSchema mqlSchema, DatumContext context) {
            this.context = context;
            // Use linked hash map so the entries stay in the order inserted.
            avroMap = new LinkedHashMap<>();
            if (mqlSchema != null && !MqlSchemaUtils.hasUnknown(mqlSchema)) {
                this.mqlSchema = mqlSchema;
                valueMqlSchema = MqlSchemaUtils.getValueSchema(mqlSchema);
            } else {
                // A null valueMqlSchema is what later selects the per-value schema derivation in
                // addMapEntry and addAllItems.
                valueSchemaSet = new HashSet<>();
            }
        }

        @Override
        public ArrayMapDatumBuilder addItem(MqlDatum item) {
            // A map item is expected to be a key/value entry record; see addMapEntry for the
            // checks.
            addMapEntry(item.getValue());
            return this;
        }

        /**
         * Adds a map entry record to the internal map.
         */
        protected void addMapEntry(Object mapEntry) {
            if (!(mapEntry instanceof GenericRecord)) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.mapEntryNotRecord"));
            }
            GenericRecord mapEntryRecord = (GenericRecord)mapEntry;
            Schema mapEntrySchema = mapEntryRecord.getSchema();
            // Both fields are checked by name on the entry's own schema; a missing field fails
            // with a message naming it.
            if (mapEntrySchema.getField("key") == null) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.mapEntryMissingField", "key".toLowerCase()));
            }
            Object key = mapEntryRecord.get("key");
            // Keys are adapted to the string schema, since the Avro map is keyed by String.
            String adaptedKey = (String)context.adaptFromMql(key, MqlSchemaConstants.STRING_SCHEMA);
            if (mapEntrySchema.getField("value") == null) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.mapEntryMissingField", "value".toLowerCase()));
            }
            Object value = mapEntryRecord.get("value");
            Object adaptedValue = null;
            if (valueMqlSchema != null) {
                adaptedValue = context.adaptFromMql(value, valueMqlSchema);
            } else {
                MqlSchema valSchema = context.getMqlSchemaForValue(value);
                // The value's schema is recorded even if the value then adapts to missing and is
                // dropped.
                valueSchemaSet.add(valSchema);
                adaptedValue = context.adaptFromMql(value, valSchema);
            }
            if (!MissingDatum.isMissingValue(adaptedValue)) {
                // A repeated key overwrites the earlier value but keeps the key's first insertion
                // position in the linked map.
                avroMap.put(adaptedKey, adaptedValue);
            }
        }

        /**
         * Accepts a whole map at once; each entry goes through the same key, value and
         * missing-value handling as addMapEntry.
         */
        @Override
        public ArrayMapDatumBuilder addAllItems(MqlDatum items) {
            if (!(items.getValue() instanceof Map)) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.notMapEntries"));
            }
            // Assumes a raw map implementation as the Avro In-memory representation.
            Map<String, Object> map = (Map<String, Object>)items.getValue();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String adaptedKey = (String)context.adaptFromMql(entry.getKey(), MqlSchemaConstants.STRING_SCHEMA);
                Object adaptedValue = null;
                if (valueMqlSchema != null) {
                    adaptedValue = context.adaptFromMql(entry.getValue(), valueMqlSchema);
                } else {
                    MqlSchema valSchema = context.getMqlSchemaForValue(entry.getValue());
                    valueSchemaSet.add(valSchema);
                    adaptedValue = context.adaptFromMql(entry.getValue(), valSchema);
                }
                if (!MissingDatum.isMissingValue(adaptedValue)) {
                    avroMap.put(adaptedKey, adaptedValue);
                }
            }
            return this;
        }

        @Override
        public MqlDatum build() {
            // Only the deferred path needs a derived schema; a known schema given at construction
            // is returned unchanged.
            if (mqlSchema == null) {
                mqlSchema = buildMapSchema(valueSchemaSet);
            }
            // The map is returned as built, with no conversion into entry records; only its schema
            // describes it as entries.
            return new SingleMqlDatum(context, avroMap, mqlSchema);
        }

        protected ArrayMqlSchema buildMapSchema(Set<MqlSchema> mapValueSchemaSet) {
            // A map is described as an array of key/value entry records flagged as map entries,
            // matching the shape addMapEntry accepts.
            ArrayMqlSchema mapSchema = new ArrayMqlSchema();
            MqlSchema valueSchema = buildMapValueSchema(mapValueSchemaSet);
            RecordMqlSchema mapEntrySchema = MqlSchemaUtils.buildMapEntrySchema(valueSchema);
            mapSchema.setItemSchema(mapEntrySchema);
            mapSchema.setMapEntries(true);

            return mapSchema;
        }

        protected MqlSchema buildMapValueSchema(Set<MqlSchema> mapValueSchemaSet) {
            // Stays null when no values were added, so an empty deferred map gets an entry schema
            // built from a null value schema.
            MqlSchema valueSchema = null;
            for (MqlSchema valSchema : mapValueSchemaSet) {
                // The first schema is used as is; each further distinct schema is merged in, so
                // two value types turn the value schema into a choice of both. Equal schemas
                // collapse in the set and never widen the choice.
                if (valueSchema == null) {
                    valueSchema = valSchema;
                } else {
                    valueSchema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(valueSchema, valSchema);
                }
            }
            return valueSchema;
        }
    }
}
