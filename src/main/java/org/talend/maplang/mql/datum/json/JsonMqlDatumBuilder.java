/*
 * Turns MQL datums back into the JSON model. newSingleDatum wraps one adapted scalar, and three
 * nested builders assemble a JsonRecord, a JsonArray, or a map stored as a JsonRecord keyed by
 * string. Every value passes through DatumContext.adaptFromMql, and missing datums or missing
 * adapted values are generally left out. A builder is filled by addField, addItem, setItem or
 * addAllItems, then finished by build. build attaches the schema kept at construction or, when
 * none was kept, derives one: records and arrays get it from a FULL-mode JsonDatumReader visit of
 * the built object, and maps get it by merging the value schemas collected while entries were
 * added.
 */
package org.talend.maplang.mql.datum.json;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.datum.impl.SingleMqlDatum;
import org.talend.maplang.mql.datum.json.model.AbstractJsonObject;
import org.talend.maplang.mql.datum.json.model.JsonArray;
import org.talend.maplang.mql.datum.json.model.JsonRecord;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaBuilderMode;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;

public class JsonMqlDatumBuilder implements MqlDatumBuilder {

  @Override
  public MqlDatum newSingleDatum(Object value, MqlSchema mqlSchema, DatumContext context) {
    // The datum's schema is computed from the original value and schema, not from the adapted
    // value.
    Object adaptedValue = context.adaptFromMql(value, mqlSchema);
    return MissingDatum.isMissingValue(adaptedValue) ? new MissingDatum()
        : new SingleMqlDatum(context, adaptedValue, context.getMqlSchemaForAdapt(value, mqlSchema));
  }

  @Override
  public RecordDatumBuilder getRecordDatumBuilder(RecordMqlSchema mqlSchema, DatumContext context) {
    return new JsonRecordBuilder(mqlSchema, context);
  }

  @Override
  public ArrayMapDatumBuilder getArrayMapDatumBuilder(ArrayMqlSchema mqlSchema,
      DatumContext context) {
    // A null schema, or one that is not a map, falls back to the array builder.
    if (mqlSchema != null && MqlSchemaUtils.isMap(mqlSchema, true)) {
      return new JsonMapBuilder(mqlSchema, context);
    } else {
      return new JsonArrayBuilder(mqlSchema, context);
    }
  }

  @Override
  public ArrayMapDatumBuilder getArrayDatumBuilder(ArrayMqlSchema mqlSchema, DatumContext context) {
    return new JsonArrayBuilder(mqlSchema, context);
  }

  @Override
  public ArrayMapDatumBuilder getMapDatumBuilder(ArrayMqlSchema mqlSchema, DatumContext context) {
    return new JsonMapBuilder(mqlSchema, context);
  }

  /**
   * Accumulates fields into one JsonRecord. Unlike the array and map builders, it attaches the
   * constructor schema even when that schema contains unknown parts.
   */
  private static class JsonRecordBuilder implements RecordDatumBuilder {

    private DatumContext context;
    private JsonRecord record;

    public JsonRecordBuilder(MqlSchema mqlSchema, DatumContext context) {
      this.context = context;
      record = new JsonRecord();
      if (mqlSchema != null) {
        record.setMqlSchema(mqlSchema);
      }
    }

    @Override
    public RecordDatumBuilder addField(String name, MqlDatum value,
        MqlSchemaField mqlSchemaField) {
      // Delegates with newName false, so the name may be replaced by the schema field's original
      // name or unescaped.
      return addField(name, value, mqlSchemaField, false);
    }

    @Override
    public RecordDatumBuilder addField(String name, MqlDatum value,
        MqlSchemaField mqlSchemaField, boolean newName) {
      // A missing datum is skipped silently and leaves no field behind.
      if (!MissingDatum.isMissingDatum(value)) {
        String jsonFieldName = name;
        // When newName is true, the caller's name is used exactly as given.
        if (!newName) {
          if (mqlSchemaField != null && mqlSchemaField.hasOriginalName()) {
            /*
             * When writing the output, must use the original name if define one
             */
            jsonFieldName = mqlSchemaField.getOriginalName();
          } else if (DslEscapeUtils.isEscaped(name)) {
            /*
             * If no original name, unescape the output field name
             */
            jsonFieldName = DslEscapeUtils.unescape(name);
          }
        }
        // Schema specified in the field for output has precedence
        MqlSchema finalFieldSchema =
            mqlSchemaField != null && mqlSchemaField.getSchema() != null ? mqlSchemaField.getSchema()
                : value.getMqlSchema();
        // The value is adapted against the chosen schema, and a missing result leaves the field
        // out of the record.
        Object fieldValue = context.adaptFromMql(value.getValue(), finalFieldSchema);
        if (!MissingDatum.isMissingValue(fieldValue)) {
          record.put(jsonFieldName, fieldValue);
        }
      }
      return this;
    }

    @Override
    public MqlDatum build() {
      // Builds without a parent datum.
      return build(null);
    }

    @Override
    public MqlDatum build(MqlDatum parent) {
      // A schema is derived from the content only when none was given at construction.
      if (!record.hasMqlSchema()) {
        populateSchema(record, context);
      }
      return new SingleMqlDatum(context, parent, record, null, null, record.getMqlSchema());
    }

  }

  /**
   * Accumulates items into one JsonArray. A schema containing unknown parts is not kept, so build
   * derives the schema from the actual items instead.
   */
  private static class JsonArrayBuilder implements ArrayMapDatumBuilder {

    private DatumContext context;
    private JsonArray array;

    public JsonArrayBuilder(MqlSchema mqlSchema, DatumContext context) {
      this.context = context;
      array = new JsonArray();
      if (mqlSchema != null && !MqlSchemaUtils.hasUnknown(mqlSchema)) {
        array.setMqlSchema(mqlSchema);
      }
    }

    @Override
    public ArrayMapDatumBuilder addItem(MqlDatum item) {
      // Missing items, and items whose adapted value is missing, are dropped rather than stored as
      // null.
      if (!MissingDatum.isMissingDatum(item)) {
        Object value = context.adaptFromMql(item.getValue(), item.getMqlSchema());
        if (!MissingDatum.isMissingValue(value)) {
          array.add(value);
        }
      }
      return this;
    }

    @Override
    public ArrayMapDatumBuilder setItem(int index, MqlDatum item) {
      // Example: with size 2, setItem(4, x) appends adapted nulls at 2 and 3, then inserts x at 4.
      // With size 3, setItem(1, x) removes the item at 1 and inserts x there, which replaces it.
      // When index equals size, the item is simply appended.
      int size = array.size();
      // Fill the gap up to the index with adapted null values
      if (index > size) {
        // Gap values are adapted from null under the item's schema, so item must be non-null even
        // when it is missing.
        IntStream.range(size, index).forEach(idx -> array.add(context.adaptFromMql(null, item.getMqlSchema())));
      } else if (index < size) {
        // If the new item turns out to be missing, the removed element is not replaced and later
        // items shift left by one.
        array.remove(index);
      }
      // A missing item is not inserted
      if (!MissingDatum.isMissingDatum(item)) {
        Object value = context.adaptFromMql(item.getValue(), item.getMqlSchema());
        // Unlike addItem, this path inserts the adapted value even when it is a missing value.
        array.add(index, value);
      }
      return this;
    }

    @Override
    public ArrayMapDatumBuilder addAllItems(MqlDatum items) {
      // Only a datum wrapping a JsonArray is accepted. Its items are appended as they are, with no
      // adaptation or missing-value filtering.
      if (!(items.getValue() instanceof JsonArray)) {
        throw new MqlDatumException(Messages.getMessage("JsonMqlDatum.notAnArray"));
      }
      JsonArray jsonSourceArray = (JsonArray) items.getValue();
      array.addAll(jsonSourceArray);
      return this;
    }

    @Override
    public MqlDatum build() {
      if (!array.hasMqlSchema()) {
        populateSchema(array, context);
      }
      return new SingleMqlDatum(context, array, array.getMqlSchema());
    }

  }

  /**
   * Builds a map as a JsonRecord whose fields are the entry keys. The constructor sets exactly one
   * of valueSchema and valueSchemaSet: valueSchema when a usable map schema is given, or otherwise
   * valueSchemaSet to collect each value's schema for build to merge.
   */
  private static class JsonMapBuilder implements ArrayMapDatumBuilder {

    private DatumContext context;
    private JsonRecord map;
    /**
     * Fixed schema for all map values, taken from the given map schema; it is null when build must
     * infer the schema.
     */
    private MqlSchema valueSchema;
    /**
     * Distinct value schemas seen while adding entries. It is non-null only when no usable schema
     * was given.
     */
    private Set<MqlSchema> valueSchemaSet;

    public JsonMapBuilder(ArrayMqlSchema mqlSchema, DatumContext context) {
      this.context = context;
      map = new JsonRecord();
      if (mqlSchema != null && !MqlSchemaUtils.hasUnknown(mqlSchema)) {
        map.setMqlSchema(mqlSchema);
        valueSchema = MqlSchemaUtils.getValueSchema(mqlSchema);
      } else {
        valueSchemaSet = new HashSet<>();
      }

    }

    @Override
    public ArrayMapDatumBuilder addItem(MqlDatum item) {
      if (!MissingDatum.isMissingDatum(item)) {
        // The item's value must be a key/value entry record, and addMapEntry checks this.
        addMapEntry(item.getValue());
      }
      return this;
    }

    /**
     * The checks run in a fixed order: the entry must be a record, then it must have a key field,
     * then it must have a value field. Each failure throws an MqlDatumException. The key is
     * adapted under the string schema and cast to String.
     */
    protected void addMapEntry(Object mapEntry) {
      if (!(mapEntry instanceof JsonRecord)) {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.mapEntryNotRecord"));
      }
      JsonRecord mapEntryRecord = (JsonRecord) mapEntry;
      if (!mapEntryRecord.hasField("key")) {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.mapEntryMissingField",
            "key".toLowerCase()));
      }
      Object key = mapEntryRecord.get("key");
      String adaptedKey = (String) context.adaptFromMql(key, MqlSchemaConstants.STRING_SCHEMA);
      if (!mapEntryRecord.hasField("value")) {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.mapEntryMissingField",
            "value".toLowerCase()));
      }
      Object adaptedValue = getAdaptedValue(mapEntryRecord);
      // An entry whose value adapts to missing is dropped together with its key.
      if (!MissingDatum.isMissingValue(adaptedValue)) {
        map.put(adaptedKey, adaptedValue);
      }
    }

    protected Object getAdaptedValue(JsonRecord mapEntry) {
      Object value = mapEntry.get("value");
      Object adaptedValue = null;
      // With a fixed value schema, every value is adapted against it. Otherwise each value's own
      // schema is recorded so build can merge them.
      if (valueSchema != null) {
        adaptedValue = context.adaptFromMql(value, valueSchema);
      } else {
        MqlSchema valSchema = getValueSchema(mapEntry, value);
        valueSchemaSet.add(valSchema);
        adaptedValue = context.adaptFromMql(value, valSchema);
      }
      return adaptedValue;
    }

    /**
     * An entry record that has a schema is cast to a record schema, and the schema of its value
     * field is used. An entry without a schema falls back to a schema inferred from the value
     * itself.
     */
    protected MqlSchema getValueSchema(JsonRecord mapEntry, Object value) {
      MqlSchema mapEntrySchema = mapEntry.getMqlSchema();
      if (mapEntrySchema != null) {
        RecordMqlSchema mapEntryRecordSchema = (RecordMqlSchema) mapEntrySchema;
        return mapEntryRecordSchema.getField("value").getSchema();
      } else {
        return context.getMqlSchemaForValue(value);
      }
    }

    @Override
    public ArrayMapDatumBuilder addAllItems(MqlDatum items) {
      // Only a map already in record form is accepted. Each of its fields is turned into a
      // key/value entry and passed through addMapEntry.
      if (!(items.getValue() instanceof JsonRecord)) {
        throw new MqlDatumException(Messages.getMessage("MqlDatum.notMapEntries"));
      }
      JsonRecord jsonMap = (JsonRecord) items.getValue();
      for (Map.Entry<String, Object> entry : jsonMap.fieldSet()) {
        JsonRecord mapEntry = new JsonRecord();
        // Key and value are adapted here and then again inside addMapEntry. The new entry record
        // carries no schema, so without a fixed value schema the schema of the adapted value is
        // also inferred and added to the set a second time.
        String adaptedKey = (String) context.adaptFromMql(entry.getKey(), MqlSchemaConstants.STRING_SCHEMA);
        Object adaptedValue = null;
        if (valueSchema != null) {
          adaptedValue = context.adaptFromMql(entry.getValue(), valueSchema);
        } else {
          MqlSchema valSchema = context.getMqlSchemaForValue(entry.getValue());
          valueSchemaSet.add(valSchema);
          adaptedValue = context.adaptFromMql(entry.getValue(), valSchema);
        }
        // Entries whose value adapts to missing are skipped before addMapEntry is called.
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
      // A schema is built only from the collected value schemas. If no entries were added, the set
      // is empty and the merged value schema is null.
      if (!map.hasMqlSchema()) {
        ArrayMqlSchema mapSchema = buildMapSchema(valueSchemaSet);
        map.setMqlSchema(mapSchema);
      }
      return new SingleMqlDatum(context, map, map.getMqlSchema());
    }

    /**
     * Wraps the merged value schema in a key/value entry record schema and marks the array schema
     * as map entries.
     */
    protected ArrayMqlSchema buildMapSchema(Set<MqlSchema> mapValueSchemaSet) {
      ArrayMqlSchema mapSchema = new ArrayMqlSchema();
      MqlSchema valueSchema = buildMapValueSchema(mapValueSchemaSet);
      RecordMqlSchema mapEntrySchema = MqlSchemaUtils.buildMapEntrySchema(valueSchema);
      mapSchema.setItemSchema(mapEntrySchema);
      mapSchema.setMapEntries(true);
      return mapSchema;
    }

    protected MqlSchema buildMapValueSchema(Set<MqlSchema> mapValueSchemaSet) {
      MqlSchema valueSchema = null;
      // The first schema seeds the result, and each later one is appended, converting to a choice
      // when needed. For example, a set holding string and int schemas gives a merged value schema
      // for both. HashSet order is unspecified, so the order of the choice alternatives is not
      // fixed.
      for (MqlSchema valSchema : mapValueSchemaSet) {
        if (valueSchema == null) {
          valueSchema = valSchema;
        } else {
          valueSchema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(valueSchema, valSchema);
        }
      }
      return valueSchema;
    }
  }

  /**
   * Visits the finished object with a JsonDatumReader in FULL schema-building mode to infer its
   * schema, then stores that schema on the object. Reader failures are rethrown as
   * MqlDatumException with the same message.
   */
  private static void populateSchema(AbstractJsonObject jsonValue, DatumContext context) {
    JsonDatumReader reader = new JsonDatumReader(context);
    reader.setMqlSchemaBuilderMode(MqlSchemaBuilderMode.FULL);
    try {
      reader.visitObject(jsonValue);
    } catch (JsonDatumException e) {
      throw new MqlDatumException(e.getMessage(), e);
    }
    MqlSchema mqlSchema = reader.getReadDatumMqlSchema();
    jsonValue.setMqlSchema(mqlSchema);
  }

}
