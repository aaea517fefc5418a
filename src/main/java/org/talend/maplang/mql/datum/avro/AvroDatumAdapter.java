/*
 * Bridges Avro generic data (records, arrays, maps, Utf8 strings, byte buffers and enum symbols)
 * to the MQL datum model that BaseDatumAdapter drives. Record and array access resolves fields by
 * name through the context's schema-names config and can append field positions to a FastIndexes
 * chain, which the index-based overloads later read. adaptToMql turns Avro storage forms (integer
 * dates and times, long datetimes, decimal bytes, Utf8) into the values the expression layer uses,
 * and adaptFromMql converts them back; both dispatch on the target MQL schema type after unref.
 * Equality walks records, arrays and maps recursively with their schemas and compares leaves as
 * expression values. The setters either mutate the given container or copy it first, depending on
 * a flag.
 */
package org.talend.maplang.mql.datum.avro;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericEnumSymbol;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.Utf8;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.FastIndexes;
import org.talend.maplang.mql.datum.FastPath;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.expr.MqlExprValue;
import org.talend.maplang.mql.datum.impl.BaseDatumAdapter;
import org.talend.maplang.mql.datum.impl.ErrorDatum;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.datum.impl.ValueSchemaMatcher;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.SchemaCache;
import org.talend.maplang.mql.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.schema.avro.AvroUtils;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.ChoiceMqlSchema;
import org.talend.maplang.mql.schema.impl.CustomSchemaBuilder;
import org.talend.maplang.mql.schema.impl.MqlSchemaAlternative;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.impl.PrimitiveMqlSchema;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;
import org.talend.maplang.mql.schema.impl.RefMqlSchema;

public class AvroDatumAdapter extends BaseDatumAdapter {

  public AvroDatumAdapter(DatumContext context) {
    super(context);
  }

  @Override
  protected ValueSchemaMatcher createValueSchemaMatcher() {
    return new AvroMatcher();
  }

  @Override
  public boolean hasSchema(Object value) {
    // Every value reports a schema because getSchema reads it from the value itself through
    // AvroSchemaUtils.getSchema rather than from anything attached to it.
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <S> S getSchema(Object value, Class<S> schemaClass) {
    // isAssignableFrom accepts only Schema or one of its supertypes such as Object, so the
    // unchecked cast below always yields an Avro Schema; any other requested class throws.
    if (!schemaClass.isAssignableFrom(Schema.class)) {
      throw new MqlDatumException(Messages.getMessage("MqlDatum.invalidAvroSchemaClass", Schema.class));
    }
    return (S) AvroSchemaUtils.getSchema(value);
  }

  @Override
  public boolean hasMqlSchema(Object value) {
    // Avro values carry no MQL schema, so getMqlSchema returns null and callers must use
    // hasMqlSchema first.
    return false;
  }

  @Override
  public MqlSchema getMqlSchema(Object value) {
    return null;
  }

  @Override
  public boolean isRecord(Object value) {
    return value instanceof GenericRecord;
  }

  @Override
  public Object getRecordFieldValue(Object record, String fieldName, FastIndexes fastIndexes)
      throws MqlDatumException {
    // A null record yields the missing marker rather than an error, so navigating through an
    // absent record gives a missing value.
    if (record == null) {
      return MissingDatum.VALUE;
    }
    if (record instanceof GenericRecord) {
      GenericRecord avroRecord = (GenericRecord) record;
      Schema schema = avroRecord.getSchema();
      // Field lookup goes through the context's schema-names config instead of matching the raw
      // Avro field name directly.
      Schema.Field field = AvroSchemaUtils.getField(schema, fieldName,
          getSchemaNamesConfig());
      if (field != null) {
        if (fastIndexes != null) {
          // The field's position is appended so the same path can later be read through the
          // index-based getRecordFieldValue overload without a name lookup.
          fastIndexes.appendIndex(field.pos());
        }
        return getFieldValue(avroRecord, field);
      }
      // An unknown field and a non-record input both return error values instead of throwing, so
      // evaluation continues.
      return ErrorDatum.errorValue(Messages.getMessage("MqlSchema.unknownRecordField", fieldName));
    }
    return ErrorDatum.errorValue(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.RECORD));
  }

  /**
   * Reads by the field's name, not its position; the name-based overload below and the index-based
   * path both end here.
   */
  protected Object getFieldValue(GenericRecord record, Schema.Field field) {
    return record.get(field.name());
  }

  protected Object getFieldValue(GenericRecord record, String fieldName) {
    Schema schema = record.getSchema();
    Schema.Field field = AvroSchemaUtils.getField(schema, fieldName, getSchemaNamesConfig());
    // Returns null, not an error value, when the record has no such field; areRecordsEqual uses
    // this overload to read the second record.
    return (field != null) ? getFieldValue(record, field) : null;
  }

  @Override
  protected Object getRecordFieldValue(Object record, int fieldIndex) {
    GenericRecord avroRecord = (GenericRecord) record;
    // The index is checked against the field count of this record's own schema; when
    // invalidFastIndex rejects it, FastPath.ERROR is returned instead of throwing.
    if (invalidFastIndex(fieldIndex, getSize(avroRecord))) {
      return FastPath.ERROR;
    }
    Schema.Field field = getField(avroRecord.getSchema(), fieldIndex);
    return getFieldValue(avroRecord, field);
  }

  @SuppressWarnings("rawtypes")
  @Override
  protected Object getArrayItem(Object array, int itemIndex) {
    GenericArray avroArray = (GenericArray) array;
    // Unlike records, a rejected array index yields the missing marker rather than FastPath.ERROR.
    if (invalidFastIndex(itemIndex, avroArray.size())) {
      return MissingDatum.VALUE;
    }
    return avroArray.get(itemIndex);
  }

  protected Schema.Field getField(Schema schema, int index) {
    // The schema passes through removeOptional before its field list is indexed, so the position
    // addresses the record's own fields.
    Schema recordSchema = AvroSchemaUtils.removeOptional(schema);
    return recordSchema.getFields().get(index);
  }

  protected int getSize(GenericRecord record) {
    Schema schema = record.getSchema();
    // This field count is the bound used to validate fast record indexes.
    return schema.getFields().size();
  }

  @Override
  public boolean isArray(Object value) {
    return value instanceof GenericArray;
  }

  @Override
  public boolean isEmptyArray(Object value) {
    // These accessors go through getAsArray, which accepts any List, so they are looser than
    // isArray, which requires a GenericArray.
    return getAsArray(value).isEmpty();
  }

  @Override
  public int getArraySize(Object value) {
    return getAsArray(value).size();
  }

  @Override
  public List<?> getArrayAsList(Object array) throws MqlDatumException {
    return getAsArray(array);
  }

  @Override
  public boolean isMap(Object value) {
    return value instanceof Map;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected List<?> getMapEntriesAsList(Object map) throws MqlDatumException {
    if (isMap(map)) {
      // Each entry becomes a new record named MapEntry with a string-typed key and a value field
      // whose schema is derived from that entry's value, so entries with different value types get
      // different record schemas.
      List<GenericRecord> mapEntries = new ArrayList<>();
      Map<Object, ?> avroMap = (Map<Object, ?>) map;
      for (Map.Entry<Object, ?> entry : avroMap.entrySet()) {
        SchemaBuilder.TypeBuilder<Schema> typeBuilder = SchemaBuilder.builder();
        Object key = entry.getKey();
        Object value = entry.getValue();
        Schema valueSchema = AvroSchemaUtils.getSchema(value);

        Schema mapEntrySchema =
            SchemaBuilder.builder().record("MapEntry").fields().name("key").type(typeBuilder.stringType())
                .noDefault().name("value").type(valueSchema).noDefault().endRecord();
        GenericRecord mapEntry = new GenericData.Record(mapEntrySchema);
        // The key is stored as found in the map, whether String or Utf8.
        mapEntry.put("key", key);
        mapEntry.put("value", value);
        mapEntries.add(mapEntry);
      }
      return mapEntries;
    }
    // Non-map input throws rather than returning an empty list.
    throw new MqlDatumException(Messages.getMessage("MqlDatum.cannotGetMapEntries"));
  }

  @Override
  protected void finalizeMapEntriesSchema(ArrayMqlSchema mapEntriesSchema) {
    org.apache.avro.Schema schema = mapEntriesSchema.getSchema(Schema.class);
    if (schema == null) {
      // no Avro schema attached yet: build a custom one
      buildMapEntriesCustomSchema(mapEntriesSchema);
    }
  }

  protected void buildMapEntriesCustomSchema(ArrayMqlSchema mapEntriesSchema) {
    // The schema cache is consulted first; on a hit the cached Avro schema is attached and no
    // builder runs.
    Schema schema = getSchemaCache().getSchema(mapEntriesSchema);
    if (schema != null) {
      mapEntriesSchema.setSchema(schema);
      return;
    }
    @SuppressWarnings("unchecked")
    org.talend.maplang.mql.schema.SchemaBuilder<Schema> schemaBuilder =
        (org.talend.maplang.mql.schema.SchemaBuilder<Schema>) getContext().getSchemaConfig().getSchemaBuilder();
    CustomSchemaBuilder<Schema> builder =
        new CustomSchemaBuilder<>(getContext(), schemaBuilder, getSchemaCache());
    builder.buildSchema(mapEntriesSchema);
  }

  @SuppressWarnings("unchecked")
  protected SchemaCache<Schema> getSchemaCache() {
    // The cast assumes the context's cache holds Avro schemas.
    return (SchemaCache<Schema>) getContext().getSchemaCache();
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object getMapValue(Object map, String key) throws MqlDatumException {
    if (isMap(map)) {
      Map<Object, ?> avroMap = (Map<Object, ?>) map;
      // Avro maps may key by String or by Utf8, and a Utf8 never equals a String with the same
      // text, so a String lookup is tried first and a Utf8 one second; a key present but mapped to
      // null also triggers the second lookup, and the result is null when neither form is found.
      Object value = avroMap.get(key);
      if (value == null) {
        Utf8 avroKey = new Utf8(key);
        value = avroMap.get(avroKey);
      }
      return value;
    }
    throw new MqlDatumException(Messages.getMessage("MqlDatum.cannotGetMapValue"));
  }

  @Override
  public Object adaptToMql(Object value, MqlSchema targetMqlSchema, boolean strict) {
    Object valueToAdapt = value;
    if (valueToAdapt == null) {
      // Null short-circuits before any schema work, whatever strict is.
      return null;
    }
    // preprocess avro specific cases
    if (MissingDatum.isMissingValue(valueToAdapt)) {
      return valueToAdapt;
    } else if (valueToAdapt instanceof Utf8) {
      valueToAdapt = valueToAdapt.toString();
    } else if (valueToAdapt instanceof ByteBuffer) {
      // Decimal targets decode the bytes with the Avro schema attached to the target and return at
      // once, skipping isSupportedSchema and the strict error handling below.
      if (targetMqlSchema != null && targetMqlSchema.getSchemaType().isDecimal()) {
        return AvroUtils.bytesToDecimal((ByteBuffer) valueToAdapt,
            targetMqlSchema.getSchema(Schema.class));
      }
      // The buffer is duplicated so reading does not move the caller's position; only the
      // remaining bytes are copied, e.g. position 2 and limit 6 give a 4-byte array while the
      // original still sits at 2.
      ByteBuffer buffer = ((ByteBuffer) valueToAdapt).duplicate();
      byte[] bytes = new byte[buffer.remaining()];
      buffer.get(bytes);
      valueToAdapt = bytes;
    } else if (valueToAdapt instanceof GenericEnumSymbol<?>) {
      // An enum symbol is reduced to its symbol text before conversion.
      valueToAdapt = valueToAdapt.toString();
    }
    MqlSchema mqlSchema = unref(targetMqlSchema);
    // With no target schema, or one isSupportedSchema rejects, the preprocessed value is returned
    // as is, e.g. a Utf8 comes back as a String.
    if ((mqlSchema != null) && isSupportedSchema(mqlSchema)) {
      try {
        ExprValue exprValue = newExprValue(valueToAdapt);
        return adaptToMqlWithSchema(exprValue, mqlSchema);
      } catch (MqlDatumException e) {
        if (strict) {
          throw e;
        }
        getContext().logException(e);
        return MissingDatum.VALUE;
      } catch (RuntimeException e) {
        MqlDatumException ex = new MqlDatumException(Messages.getMessage("MqlDatum.conversionError", String.valueOf(value), //
            mqlSchema.getSchemaType()), e);
        if (strict) {
          throw ex;
        }
        getContext().logException(ex);
        return MissingDatum.VALUE;
      }
    }
    return valueToAdapt;
  }

  protected Object adaptToMqlWithSchema(ExprValue exprValue, MqlSchema mqlSchema) {
    switch (mqlSchema.getSchemaType()) {
      case BOOLEAN:
        return exprValue.booleanValue();
      case BYTES:
        return exprValue.bytesValue();
      case DATE:
        // An integer is taken as Avro's stored date form and converted by AvroUtils.integerToDate;
        // any other value is left to the expression value's own date conversion. DATETIME and TIME
        // below follow the same pattern with long and integer forms.
        if (exprValue.isInteger()) {
          return AvroUtils.integerToDate(exprValue.intValue());
        }
        return exprValue.dateValue();
      case DATETIME:
        if (exprValue.isLong()) {
          return AvroUtils.longToDateTime(exprValue.longValue());
        }
        return exprValue.dateTimeAsTemporalValue();
      case DECIMAL:
        BigDecimal bigDecimal = exprValue.bigDecimalValue();
        PrimitiveMqlSchema decimalSchema = (PrimitiveMqlSchema) mqlSchema;
        // setScale without a rounding mode throws ArithmeticException when digits would be lost:
        // 1.25 at scale 3 becomes 1.250, but at scale 1 it throws, and adaptToMql turns that into
        // a conversion error.
        if (decimalSchema.isScaleDefined()) {
          bigDecimal = bigDecimal.setScale(decimalSchema.getScale());
        }
        return bigDecimal;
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
        if (exprValue.isInteger()) {
          return AvroUtils.integerToTime(exprValue.intValue());
        }
        return exprValue.timeAsTemporalValue();
      case CHOICE:
        ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) mqlSchema;
        ExprValueType valueType = exprValue.getType();
        // The value's expression type is mapped to an MQL schema, the best matching alternative of
        // the choice is picked, and the value is adapted recursively to that alternative's schema.
        MqlSchema valueSchema = MqlSchemaUtils.get(valueType);
        MqlSchemaAlternative alternative =
            MqlSchemaUtils.getBestAlternative(choiceMqlSchema, valueSchema);
        if (alternative != null) {
          return adaptToMqlWithSchema(exprValue, alternative.getSchema());
        } else {
          throwCannotAdaptValue(exprValue, choiceMqlSchema);
        }
        // falls through to the enum handling
      case ENUM:
        // Enum values are read as the expression type that matches the enum's symbol schema.
        MqlSchema symbolSchema = mqlSchema.getSymbolSchema();
        ExprValueType symbolValueType = MqlSchemaUtils.getExprValueType(symbolSchema);
        return exprValue.getValue(symbolValueType);
      default:
        // Any other schema type throws, which adaptToMql handles according to strict.
        throw new MqlDatumException(Messages.getMessage("AvroMqlDatum.unsupportedDataType",
            mqlSchema.getSchemaType()));
    }
  }

  @Override
  public Object adaptFromMql(Object value, MqlSchema targetMqlSchema, boolean strict) {
    Object valueToAdapt = value;
    if (valueToAdapt == null) {
      return null;
    }
    // preprocess avro specific cases
    if (MissingDatum.isMissingValue(valueToAdapt)) {
      return valueToAdapt;
    } else if (valueToAdapt instanceof GenericContainer) {
      return valueToAdapt;
    } else if (valueToAdapt instanceof ByteBuffer) {
      return valueToAdapt;
    } else if (valueToAdapt instanceof Utf8) {
      valueToAdapt = valueToAdapt.toString();
    }
    MqlSchema mqlSchema = unref(targetMqlSchema);
    // Same flow as adaptToMql: an absent or unsupported target returns the value, and failures
    // throw in strict mode or are logged and become the missing marker.
    if ((mqlSchema != null) && isSupportedSchema(mqlSchema)) {
      try {
        ExprValue exprValue = newExprValue(valueToAdapt);
        return adaptFromMqlWithSchema(exprValue, mqlSchema);
      } catch (MqlDatumException e) {
        if (strict) {
          throw e;
        }
        getContext().logException(e);
        return MissingDatum.VALUE;
      } catch (RuntimeException e) {
        MqlDatumException ex = new MqlDatumException(Messages.getMessage("MqlDatum.conversionError",
            value, mqlSchema.getSchemaType()), e);
        if (strict) {
          throw ex;
        }
        getContext().logException(ex);
        return MissingDatum.VALUE;
      }
    }
    return valueToAdapt;
  }

  protected Object adaptFromMqlWithSchema(ExprValue exprValue, MqlSchema mqlSchema) {
    switch (mqlSchema.getSchemaType()) {
      case BOOLEAN:
        return exprValue.booleanValue();
      case BYTES:
        // Avro bytes are carried as a ByteBuffer, so the byte array is wrapped.
        return ByteBuffer.wrap(exprValue.bytesValue());
      case DATE:
        LocalDate date = exprValue.dateValue();
        // Dates, datetimes and times are encoded back to the integer or long forms that
        // adaptToMqlWithSchema decodes.
        return AvroUtils.dateToInteger(date);
      case DATETIME:
        Temporal dateTime = exprValue.dateTimeAsTemporalValue();
        return AvroUtils.dateTimeToLong(dateTime);
      case DECIMAL:
        BigDecimal bigDecimal = exprValue.bigDecimalValue();
        // The decimal is encoded with the Avro schema attached to the MQL schema.
        return AvroUtils.decimalToBytes(bigDecimal, mqlSchema.getSchema(Schema.class));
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
        Temporal time = exprValue.timeAsTemporalValue();
        return AvroUtils.timeToInteger(time);
      case CHOICE:
        ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) mqlSchema;
        // The cast requires newExprValue to have produced an MqlExprValue; if it did not, the
        // ClassCastException becomes a conversion error in adaptFromMql. Some value types are
        // rejected here before an alternative is chosen.
        checkUnsupportedMqlExprValueType((MqlExprValue) exprValue);
        ExprValueType valueType = exprValue.getType();
        MqlSchema valueSchema = MqlSchemaUtils.get(valueType);
        MqlSchemaAlternative alternative =
            MqlSchemaUtils.getBestAlternative(choiceMqlSchema, valueSchema);
        if (alternative != null) {
          return adaptFromMqlWithSchema(exprValue, alternative.getSchema());
        } else {
          throwCannotAdaptValue(exprValue, choiceMqlSchema);
        }
        // falls through to the enum handling
      case ENUM:
        // The symbol is bound to the Avro schema the MQL schema carries (building it again would
        // redefine its name in the context's Avro builder), else to one derived from it.
        Schema schema = mqlSchema.getSchema(Schema.class);
        if (schema == null) {
          schema = AvroSchemaUtils.toAvroSchema(mqlSchema, getContext());
        }
        // The symbol is created from the value's string form.
        return new GenericData.EnumSymbol(schema, exprValue.stringValue());
      default:
        throw new MqlDatumException(Messages.getMessage("AvroMqlDatum.unsupportedDataType",
            mqlSchema.getSchemaType()));
    }
  }

  protected List<?> getAsArray(Object value) throws MqlDatumException {
    // Any java.util.List is accepted, not only GenericArray; anything else throws.
    if (value instanceof List) {
      return (List<?>) value;
    }
    throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.ARRAY));
  }

  public boolean isPrimitive(Object value) {
    // anything that is neither a record, an array nor a map
    // Null and every non-container value count as primitive.
    return !(value instanceof GenericRecord || value instanceof GenericArray || value instanceof Map);
  }

  public boolean areEqual(Object value1, MqlSchema schema1, Object value2, MqlSchema schema2) {
    // Identity covers two nulls and the same instance; after the null check, dispatch follows the
    // kind of the first value and requires the second to be the same kind.
    if (value1 == value2) {
      return true;
    }
    if ((value1 == null && value2 != null) || (value2 == null && value1 != null)) {
      return false;
    }
    if (isRecord(value1)) {
      if (!isRecord(value2)) {
        return false;
      }
      return areRecordsEqual((GenericRecord) value1, schema1, (GenericRecord) value2, schema2);
    } else if (isArray(value1)) {
      if (!isArray(value2)) {
        return false;
      }
      return areArraysEqual((GenericArray<?>) value1, schema1, (GenericArray<?>) value2, schema2);
    } else if (isMap(value1)) {
      if (!isMap(value2)) {
        return false;
      }
      return areMapsEqual((Map<?, ?>) value1, schema1, (Map<?, ?>) value2, schema2);
    } else {
      if (!isPrimitive(value2)) {
        return false;
      }
      return arePrimitivesEqual(value1, schema1, value2, schema2);
    }
  }

  protected boolean areRecordsEqual(GenericRecord record1, MqlSchema schema1, GenericRecord record2,
      MqlSchema schema2) {
    Schema avroSchema1 = record1.getSchema();
    Schema avroSchema2 = record2.getSchema();
    // Records with different field counts differ without any schema work.
    if (avroSchema1.getFields().size() != avroSchema2.getFields().size()) {
      return false;
    }
    RecordMqlSchema recordMqlSchema1 = getRecordMqlSchema(record1, schema1);
    RecordMqlSchema recordMqlSchema2 = getRecordMqlSchema(record2, schema2);
    if (recordMqlSchema1 == null || recordMqlSchema2 == null) {
      // If either MQL record schema cannot be resolved, comparison falls back to the records' own
      // equals.
      return Objects.equals(record1, record2);
    }
    // Fields are taken from the first record's schema and read by name from both records, each
    // compared with the matching field schema of its own MQL record schema.
    List<Schema.Field> fields = record1.getSchema().getFields();
    for (Schema.Field field : fields) {
      String fieldName = field.name();
      if (!areEqual(getFieldValue(record1, fieldName),
          recordMqlSchema1.getField(fieldName).getSchema(), getFieldValue(record2, fieldName),
          recordMqlSchema2.getField(fieldName).getSchema())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Resolves a record schema from a record schema directly, from the choice alternative selected
   * for this record, or from a reference's target; any other case yields null.
   */
  protected RecordMqlSchema getRecordMqlSchema(GenericRecord record, MqlSchema mqlSchema) {
    RecordMqlSchema recordMqlSchema = null;
    if (mqlSchema != null) {
      if (MqlSchemaUtils.isRecord(mqlSchema)) {
        recordMqlSchema = (RecordMqlSchema) mqlSchema;
      } else if (MqlSchemaUtils.isChoice(mqlSchema)) {
        ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) mqlSchema;
        // A negative index means no alternative matched, leaving the result null.
        int altIndex = resolveChoice(choiceMqlSchema, record);
        if (altIndex >= 0) {
          MqlSchemaAlternative alternative = choiceMqlSchema.getAlternative(altIndex);
          if (alternative != null && MqlSchemaUtils.isRecord(alternative.getSchema())) {
            recordMqlSchema = (RecordMqlSchema) alternative.getSchema();
          }
        }
      } else if (MqlSchemaUtils.isRef(mqlSchema)) {
        MqlSchema referencedMqlSchema = MqlSchemaUtils.getReferencedSchema((RefMqlSchema) mqlSchema);
        if (MqlSchemaUtils.isRecord(referencedMqlSchema)) {
          recordMqlSchema = (RecordMqlSchema) referencedMqlSchema;
        }
      }
    }
    return recordMqlSchema;
  }

  protected boolean areArraysEqual(GenericArray<?> array1, MqlSchema schema1,
      GenericArray<?> array2, MqlSchema schema2) {
    if (array1.size() != array2.size()) {
      return false;
    }
    // Item schemas are used only when both sides are array schemas; otherwise items are compared
    // pairwise with the schema-less areEqual overload.
    if ((schema1 != null) && MqlSchemaUtils.isArray(schema1) && //
        (schema2 != null) && MqlSchemaUtils.isArray(schema2)) {
      ArrayMqlSchema arraySchema1 = (ArrayMqlSchema) schema1;
      MqlSchema itemSchema1 = arraySchema1.getItemSchema();
      ArrayMqlSchema arraySchema2 = (ArrayMqlSchema) schema2;
      MqlSchema itemSchema2 = arraySchema2.getItemSchema();
      for (int i = 0; i < array1.size(); i++) {
        if (!areEqual(array1.get(i), itemSchema1, array2.get(i), itemSchema2)) {
          return false;
        }
      }
    } else {
      for (int i = 0; i < array1.size(); i++) {
        if (!areEqual(array1.get(i), array2.get(i))) {
          return false;
        }
      }
    }
    return true;
  }

  protected boolean areMapsEqual(Map<?, ?> map1, MqlSchema schema1, Map<?, ?> map2,
      MqlSchema schema2) {
    if (map1.size() != map2.size()) {
      return false;
    }
    // Both value schemas must be available; otherwise plain Map.equals decides, under which a Utf8
    // key and a String key with the same text do not match.
    if ((schema1 != null) && MqlSchemaUtils.isMap(schema1, true) && //
        (schema2 != null) && MqlSchemaUtils.isMap(schema2, true)) {
      MqlSchema valueSchema1 = MqlSchemaUtils.getValueSchema(schema1);
      MqlSchema valueSchema2 = MqlSchemaUtils.getValueSchema(schema2);
      for (Map.Entry<?, ?> entry : map1.entrySet()) {
        Object value1 = entry.getValue();
        Object value2 = null;
        String strKey = null;
        Utf8 utf8Key = null;
        Object key = entry.getKey();
        // Each key of the first map is looked up in the second in both forms, Utf8 first then
        // String; a key of any other type makes the maps unequal.
        if (key instanceof Utf8) {
          utf8Key = (Utf8) key;
          strKey = utf8Key.toString();
        } else if (key instanceof String) {
          strKey = (String) key;
          utf8Key = new Utf8(strKey);
        } else {
          return false;
        }
        if (map2.containsKey(utf8Key)) {
          value2 = map2.get(utf8Key);
        } else if (map2.containsKey(strKey)) {
          value2 = map2.get(strKey);
        } else {
          return false;
        }
        if (!areEqual(value1, valueSchema1, value2, valueSchema2)) {
          return false;
        }
      }
    } else {
      return Objects.equals(map1, map2);
    }
    return true;
  }

  protected boolean arePrimitivesEqual(Object value1, MqlSchema schema1, Object value2,
      MqlSchema schema2) {
    // Each side is adapted to MQL with its own schema before comparing, so values stored in
    // different Avro forms are compared after conversion.
    Object v1 = (schema1 != null) ? adaptToMql(value1, schema1) : value1;
    Object v2 = (schema2 != null) ? adaptToMql(value2, schema2) : value2;

    // Both values are wrapped by the context's expression value factory and compared with
    // isEqualTo.
    ExprValue ev1 = getContext().getExprLangContext().getExprValueFactory().create(v1);
    ExprValue ev2 = getContext().getExprLangContext().getExprValueFactory().create(v2);
    return ev1.isEqualTo(ev2);
  }

  @Override
  public Object setArrayItem(Object array, int index, Object item, boolean createNewArray) {
    // Non-arrays are rejected with UnsupportedOperationException rather than a datum error.
    if (!isArray(array)) {
      throw new UnsupportedOperationException();
    }
    @SuppressWarnings("unchecked")
    GenericArray<Object> src = (GenericArray<Object>) array;
    @SuppressWarnings("unchecked")
    GenericArray<Object> dest =
        createNewArray ? (GenericArray<Object>) new GenericData.Array<>(src.getSchema(), src) : src;
    int size = dest.size();
    // An index past the end pads with nulls, one inside replaces, and one equal to the size
    // appends: size 2 with index 4 adds nulls at 2 and 3 and puts the item at 4, giving size 5;
    // size 3 with index 1 removes item 1 and inserts at 1, keeping size 3.
    if (index > size) {
      IntStream.range(size, index).forEach(idx -> dest.add(null));
    } else if (index < size) {
      dest.remove(index);
    }
    dest.add(index, item);
    return dest;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object setMapEntry(Object map, String key, Object value, boolean createNewMap) {
    Map<String, Object> avroMap = (Map<String, Object>) map;
    // The copy is a LinkedHashMap, so the original iteration order is kept and the new key, if
    // absent, goes last.
    if (createNewMap) {
      avroMap = new LinkedHashMap<>();
      avroMap.putAll((Map<String, Object>) map);
    }
    // The key is put as a String, which getMapValue finds with its first lookup.
    avroMap.put(key, value);
    return avroMap;
  }
}
