/*
 * Builds MQL datums backed by JSON objects: single values, JsonRecord records, JsonArray arrays
 * and JsonRecord maps. Each added child datum passes through the context's datum adapter, and both
 * missing datums and values the adapter turns into missing ones are dropped. An ArrayMqlSchema
 * that MqlSchemaUtils reports as a map gets a map builder that takes records with "key" and
 * "value" fields, and any other array schema gets an array builder. A record or array built
 * without a schema gets one inferred from its finished content by populateSchema, so every field
 * or item must be added before build is called.
 */
package org.talend.maplang.mql.interpreter.impl.datum.json;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.json.AbstractJsonObject;
import org.talend.maplang.mql.interpreter.impl.json.JsonArray;
import org.talend.maplang.mql.interpreter.impl.json.JsonRecord;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.CustomSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaBuilder;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;

public class JsonMqlDatumBuilder implements MqlDatumBuilder {
    
    /**
     * Passed to the record and array builders for schema inference; the map builder needs none
     * because its schema is always supplied.
     */
    private AvroConfig avroConfig;

    public JsonMqlDatumBuilder(AvroConfig avroConfig) {
        this.avroConfig = avroConfig;
    }

    @Override
    public MqlDatum newSingleDatum(Object value, MqlSchema mqlSchema, MqlInterpreterContext context) {
        // The missing check runs on the adapted value, so a value the adapter maps to missing
        // yields a MissingDatum.
        Object adaptedValue = context.getDatumConfig().getDatumAdapter().adaptFromMql(value, mqlSchema);
        return MissingDatum.isMissingValue(adaptedValue) ?
            new MissingDatum() : new SingleMqlDatum(context, adaptedValue, mqlSchema);
    }

    @Override
    public RecordDatumBuilder getRecordDatumBuilder(RecordMqlSchema mqlSchema, MqlInterpreterContext context) {
        return new JsonRecordBuilder(mqlSchema, context, avroConfig);
    }

    @Override
    public ArrayMapDatumBuilder getArrayMapDatumBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context) {
        // A null schema always takes the array path; only a schema recognised as a map selects the
        // map builder.
        if (mqlSchema != null && MqlSchemaUtils.isMap(mqlSchema, true)) {
            return new JsonMapBuilder(mqlSchema, context);
        } else {
            return new JsonArrayBuilder(mqlSchema, context, avroConfig);
        }
    }

    /**
     * Collects fields into one JsonRecord; a schema given at construction is kept as is, otherwise
     * one is inferred at build.
     */
    private static class JsonRecordBuilder implements RecordDatumBuilder {
        
        private MqlInterpreterContext context;

        private AvroConfig avroConfig;

        private JsonRecord record;

        public JsonRecordBuilder(MqlSchema mqlSchema, MqlInterpreterContext context, AvroConfig avroConfig) {
            this.context = context;
            this.avroConfig = avroConfig;
            this.record = new JsonRecord();
            if (mqlSchema != null) {
                record.setMqlSchema(mqlSchema);
            }
        }

        @Override
        public RecordDatumBuilder addField(String name, MqlDatum value, MqlSchemaField mqlSchemaField) {
            // Missing datums are skipped, so the field is absent from the JSON object rather than
            // present with a placeholder.
            if (!MissingDatum.isMissingDatum(value)) {
                String jsonFieldName = name;
                // The JSON name is the schema field's original name if it has one, else the
                // unescaped name if it is escaped, else the name unchanged; mqlSchemaField must
                // not be null.
                if (mqlSchemaField.hasOriginalName()) {
                    // Escaping is not used when preserving original names
                    jsonFieldName = mqlSchemaField.getOriginalName();
                } else if (DslEscapeUtils.isEscaped(name)) {
                    jsonFieldName = DslEscapeUtils.unescape(name);
                }

                Object fieldValue = context.getDatumConfig().getDatumAdapter().adaptFromMql(
                        value.getValue(), value.getMqlSchema());
                // The adapter itself may return a missing value, which also leaves the field out.
                if (!MissingDatum.isMissingValue(fieldValue)) {
                    record.put(jsonFieldName, fieldValue);
                }
            }
            return this;
        }

        @Override
        public MqlDatum build() {
            // Inference reads the record's current fields, so fields added after build are not
            // reflected in the schema.
            if (!record.hasMqlSchema()) {
                populateSchema(record, context, avroConfig);
            }
            return new SingleMqlDatum(context, record, record.getMqlSchema());
        }
    }

    /**
     * Collects items into one JsonArray, with the same schema-or-infer rule as the record builder.
     */
    private static class JsonArrayBuilder implements ArrayMapDatumBuilder {
        
        private MqlInterpreterContext context;

        private AvroConfig avroConfig;

        private JsonArray array;

        public JsonArrayBuilder(MqlSchema mqlSchema, MqlInterpreterContext context, AvroConfig avroConfig) {
            this.context = context;
            this.avroConfig = avroConfig;
            this.array = new JsonArray();
            if (mqlSchema != null) {
                array.setMqlSchema(mqlSchema);
            }
        }

        @Override
        public ArrayMapDatumBuilder addItem(MqlDatum item) {
            if (!MissingDatum.isMissingDatum(item)) {
                Object value = context.getDatumConfig().getDatumAdapter().adaptFromMql(
                        item.getValue(), item.getMqlSchema());
    
                if (!MissingDatum.isMissingValue(value)) {
                    array.add(value);
                }
            }
            return this;
        }

        @Override
        public ArrayMapDatumBuilder addAllItems(MqlDatum items) {
            // Unlike addItem, items copied here bypass the adapter and the missing-value filter;
            // the source must be a JsonArray or a MqlDatumException is thrown.
            if (!(items.getValue() instanceof JsonArray)) {
                throw new MqlDatumException(Messages.getMessage("JsonMqlDatum.notAnArray"));
            }
            JsonArray jsonSourceArray = (JsonArray)items.getValue();
            array.addAll(jsonSourceArray);
            return this;
        }

        @Override
        public MqlDatum build() {
            // Inference runs only when no schema was given at construction.
            if (!array.hasMqlSchema()) {
                populateSchema(array, context, avroConfig);
            }
            return new SingleMqlDatum(context, array, array.getMqlSchema());
        }
    }

    /**
     * Stores the map as a JsonRecord keyed by entry key; the value schema is taken from the array
     * schema once and used to adapt every value.
     */
    private static class JsonMapBuilder implements ArrayMapDatumBuilder {
        
        private MqlInterpreterContext context;
        private JsonRecord map;
        private MqlSchema valueSchema;

        public JsonMapBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context) {
            this.context = context;
            this.map = new JsonRecord();
            map.setMqlSchema(mqlSchema);
            this.valueSchema = MqlSchemaUtils.getValueSchema(mqlSchema);
        }

        @Override
        public ArrayMapDatumBuilder addItem(MqlDatum item) {
            // Only the item's value is used, and it must be a record holding "key" and "value";
            // the item's own schema is ignored.
            addMapEntry(item.getValue());
            return this;
        }

        protected void addMapEntry(Object mapEntry) {
            if (!(mapEntry instanceof JsonRecord)) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.mapEntryNotRecord"));
            }

            JsonRecord mapEntryRecord = (JsonRecord)mapEntry;
            if (!mapEntryRecord.hasField("key")) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.mapEntryMissingField",
                        "key"));
            }
            Object key = mapEntryRecord.get("key");
            // The key is adapted against the string schema and cast, so an adapter result that is
            // not a String raises ClassCastException.
            String adaptedKey = (String)context.getDatumConfig().getDatumAdapter().adaptFromMql(key, 
                    MqlSchemaConstants.STRING_SCHEMA);

            if (!mapEntryRecord.hasField("value")) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.mapEntryMissingField",
                        "value"));
            }
            Object value = mapEntryRecord.get("value");
            Object adaptedValue = context.getDatumConfig().getDatumAdapter().adaptFromMql(value, valueSchema);

            // A value that adapts to missing drops the whole entry, although its key was already
            // adapted.
            if (!MissingDatum.isMissingValue(adaptedValue)) {
                map.put(adaptedKey, adaptedValue);
            }
        }

        @Override
        public ArrayMapDatumBuilder addAllItems(MqlDatum items) {
            if (!(items.getValue() instanceof JsonRecord)) {
                throw new MqlDatumException(Messages.getMessage("MqlDatum.notMapEntries"));
            }
            JsonRecord jsonMap = (JsonRecord)items.getValue();
            // Each entry is passed through addMapEntry, which runs the adapter on the key and
            // value.
            for (Map.Entry<String,Object> entry : jsonMap.fieldSet()) {
                // Each source field is wrapped as a temporary key/value record so that the same
                // validation as addItem applies; fields whose value is already missing are skipped
                // before wrapping.
                JsonRecord mapEntry = new JsonRecord();
                    String adaptedKey = entry.getKey();
                    Object adaptedValue = entry.getValue();
                    if (!MissingDatum.isMissingValue(adaptedValue)) {
                        mapEntry.put("key", adaptedKey);
                        mapEntry.put("value", adaptedValue);
                        addMapEntry(mapEntry);
                    }
            }
            return this;
        }

        @Override
        public MqlDatum build() {
            // No inference is needed because the constructor always sets the schema.
            return new SingleMqlDatum(context, map, map.getMqlSchema());
        }
    }

    /**
     * Infers a schema by visiting the JSON value with JsonDatumReader; a JsonDatumException from
     * the reader is rethrown as MqlDatumException, keeping the original as cause.
     */
    private static void populateSchema(AbstractJsonObject jsonValue, MqlInterpreterContext context, AvroConfig avroConfig) {
        JsonDatumReader reader = new JsonDatumReader(context, avroConfig);
        try {
            reader.visitObject(jsonValue);
        } catch (JsonDatumException e) {
            throw new MqlDatumException(e.getMessage(), e);
        }
        MqlSchema mqlSchema = reader.getReadDatumMqlSchema();

        // The inferred schema is then run through a CustomSchemaBuilder over an Avro builder
        // configured with the first original-name property, the DSQL name property and the
        // output-side type-wrapper setting.
        String originalNameProp = AvroUtils.getFirstOriginalNameProp(avroConfig.getOriginalNameProps());
        AvroSchemaBuilder avroSchemaBuilder = new AvroSchemaBuilder(avroConfig.getDsqlNameProp(),
            originalNameProp, avroConfig.areTypeWrappersEnabled(MqlSchemaKind.OUT));
        CustomSchemaBuilder<Schema> customSchemaBuilder = new CustomSchemaBuilder<>(avroSchemaBuilder);
        customSchemaBuilder.buildSchema(mqlSchema);
        // The schema is attached only after the Avro step returns, so a failure there leaves the
        // value without a schema.
        jsonValue.setMqlSchema(mqlSchema);
    }
}
