/*
 * Adapts Avro generic data (records, arrays, maps, enum symbols, Utf8 strings and byte buffers) to
 * and from the MQL interpreter's value model. Most reads pass the value through removeWrapper
 * first: when type wrappers are enabled for input, a wrapper record is replaced by its "type"
 * field before any instanceof check. Record fields are looked up by name, and the field position
 * is appended to FastIndexes so the int-based fast path can read the same field later by position.
 * adaptToMql and adaptFromMql first turn Avro-specific carriers into plain Java values, then
 * convert through an ExprValue according to the MQL schema type. Depending on the strict flag, a
 * failed conversion is either rethrown or logged and replaced by MissingDatum.VALUE.
 */
package org.talend.maplang.mql.interpreter.impl.datum.avro;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.FastIndexes;
import org.talend.maplang.mql.interpreter.datum.FastPath;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.impl.datum.AbstractDatumAdapter;
import org.talend.maplang.mql.interpreter.impl.datum.ErrorDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.CustomSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;

/**
 * MQL datum adapter which works with Avro data.
 */
public class AvroDatumAdapter extends AbstractDatumAdapter {

    /**
     * Supplies field-name resolution, the input-side type-wrapper switch, the name properties used
     * for schema building and the settings for converting MQL schemas to Avro.
     */
    private AvroConfig avroConfig;

    public AvroDatumAdapter(MqlInterpreterContext context, AvroConfig avroConfig) {
        super(context);
        this.avroConfig = avroConfig;
    }

    @Override
    public boolean hasSchema(Object value) {
        // Every value is reported as having a schema, because getSchema derives the Avro schema
        // from the value itself.
        return true;
    }

    @Override
    public <S> S getSchema(Object value, Class<S> schemaClass) {
        // The requested class must be Schema or one of its supertypes, such as Object; anything
        // else throws, so the unchecked cast below only runs for compatible classes.
        if(!schemaClass.isAssignableFrom(Schema.class)) {
            throw new MqlDatumException(Messages.getMessage("MqlDatum.invalidAvroSchemaClass", Schema.class));
        }
        return (S) AvroSchemaUtils.getSchema(value);
    }

    @Override
    public boolean hasMqlSchema(Object value) {
        // Goes with getMqlSchema returning null: callers must use getSchema for Avro values.
        return false;
    }

    @Override
    public MqlSchema getMqlSchema(Object value) {
        // Avro datum has no MQL schema
        return null;
    }

    @Override
    public int resolveChoice(ChoiceMqlSchema choiceMqlSchema, Object value) {
        // A null value gives -1 instead of being matched against a null branch of the union.
        if (value == null) {
            return -1;
        }
        // The Avro schema attached to the choice is preferred; if there is none, one is built from
        // the MQL choice with input-side settings.
        Schema schema = choiceMqlSchema.getSchema(Schema.class);
        if (schema == null) {
            schema = AvroSchemaUtils.toAvroSchema(choiceMqlSchema, avroConfig, MqlSchemaKind.IN);
        } else {
            // type wrapped schema case
            if (AvroSchemaUtils.isTypeWrapper(schema)) {
                schema = AvroSchemaUtils.unwrapSchema(schema);
            }
        }
        // resolveUnion returns the position of the matching branch in the Avro union, and that
        // position counts a null branch, which MQL choice indexes do not.
        int altIndex = GenericData.get().resolveUnion(schema, value);
        if (AvroSchemaUtils.hasNullAlternative(schema)) {
            int nullAltIndex = AvroSchemaUtils.getNullAlternativeIndex(schema);
            // Remove null alternative from index
            return nullAltIndex > altIndex ? altIndex : altIndex - 1;
        }
        return altIndex;
    }

    @Override
    public Object getMatchedAlternativeValue(ChoiceMqlSchema choiceMqlSchema,
                                             int alternativeIndex,
                                             Object value) {
        // Only when the resolved alternative equals the requested one is the value returned; a
        // wrapper record is then unwrapped whatever the wrapper setting, and any mismatch gives
        // null.
        int altIndex = resolveChoice(choiceMqlSchema, value);
        if(altIndex == alternativeIndex) {
            return isTypeWrapper(value) ? extractTypeFromWrapper(value) : value;
        }
        return null;
    }

    @Override
    public boolean isRecord(Object value) {
        // The check applies to the unwrapped value, so a wrapper around a record also counts as a
        // record.
        return removeWrapper(value) instanceof GenericRecord;
    }

    @Override
    public Object getRecordFieldValue(Object record, String fieldName, FastIndexes fastIndexes) throws MqlDatumException {
        // A non-record input or an unknown field name yields an error datum instead of an
        // exception.
        Object unwrappedRecord = removeWrapper(record);
        if (unwrappedRecord instanceof GenericRecord) {
            GenericRecord avroRecord = (GenericRecord) unwrappedRecord;
            Schema schema = avroRecord.getSchema();
            Schema.Field field = AvroSchemaUtils.getField(schema, fieldName, avroConfig);
            if(field != null) {
                if(fastIndexes != null) {
                    // The field position is recorded so a later fast-path call to
                    // getRecordFieldValue(record, int) can skip the name lookup.
                    fastIndexes.appendIndex(field.pos());
                }
                return getFieldValue(avroRecord, field);
            }
            return ErrorDatum.errorValue(Messages.getMessage("MqlSchema.unknownRecordField", fieldName));
        } else {
            return ErrorDatum.errorValue(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.RECORD));
        }
    }

    /**
     * Reads by field name; when wrappers are enabled and the field's schema is a wrapper, the
     * inner "type" value is returned, and a null wrapper stays null.
     */
    protected Object getFieldValue(GenericRecord record, Schema.Field field) {
        Object fieldValue = record.get(field.name());
        if (areTypeWrappersEnabled()) {
            // Stripping the optional union lets nullable wrapper fields be detected as well.
            Schema fieldSchema = AvroSchemaUtils.removeOptional(field.schema());
            // type wrapper case
            if (AvroSchemaUtils.isTypeWrapper(fieldSchema)) {
                if (fieldValue != null) {
                    // The cast relies on a wrapper-typed field holding a GenericRecord.
                    GenericRecord wrapper = (GenericRecord) fieldValue;
                    return wrapper.get("type");
                }
            }
        }
        return fieldValue;
    }

    @Override
    protected Object getRecordFieldValue(Object record, int fieldIndex) {
        // The cast assumes a record, since the index was recorded by a name lookup on a record; an
        // index outside the field count gives FastPath.ERROR, while an array index out of range
        // gives MissingDatum.VALUE.
        GenericRecord avroRecord = (GenericRecord) removeWrapper(record);
        if(invalidFastIndex(fieldIndex, getSize(avroRecord))) {
            return FastPath.ERROR;
        }
        Schema.Field field = getField(avroRecord.getSchema(), fieldIndex);
        return getFieldValue(avroRecord, field);
    }

    @Override
    protected Object getArrayItem(Object array, int itemIndex) {
        GenericArray<?> avroArray = (GenericArray<?>) removeWrapper(array);
        // A position past the end means the item is absent, so MissingDatum.VALUE is returned;
        // items in range come back without unwrapping.
        if(invalidFastIndex(itemIndex, avroArray.size())) {
            return MissingDatum.VALUE;
        }
        return avroArray.get(itemIndex);
    }

    protected Schema.Field getField(Schema schema, int index) {
        // Removing the optional union lets a nullable record schema be indexed like a plain record
        // schema.
        Schema recordSchema = AvroSchemaUtils.removeOptional(schema);
        return recordSchema.getFields().get(index);
    }

    protected int getSize(GenericRecord record) {
        Schema schema = record.getSchema();
        // The size is the number of fields declared in the schema.
        return schema.getFields().size();
    }

    @Override
    public boolean isArray(Object value) {
        return removeWrapper(value) instanceof GenericArray;
    }

    /**
     * Only a GenericRecord whose schema is a type wrapper is replaced by its "type" value; all
     * other values, including null, pass through. This method ignores the config switch, which
     * removeWrapper checks.
     */
    protected Object extractTypeFromWrapper(Object value) {
        if(value instanceof GenericRecord) {
            // type wrapped case
            if(AvroSchemaUtils.isTypeWrapper(((GenericRecord)value).getSchema())) {
                return ((GenericRecord) value).get("type");
            }
        }
        return value;
    }

    protected boolean isTypeWrapper(Object value) {
        return value instanceof GenericRecord &&
                AvroSchemaUtils.isTypeWrapper(((GenericRecord)value).getSchema());
    }

    protected boolean areTypeWrappersEnabled() {
        // Only the input-side (IN) setting is read, because these helpers unwrap values being read
        // into MQL.
        return avroConfig.areTypeWrappersEnabled(MqlSchemaKind.IN);
    }

    protected Object removeWrapper(Object value) {
        if(areTypeWrappersEnabled()) {
            return extractTypeFromWrapper(value);
        }
        return value;
    }

    @Override
    public boolean isEmptyArray(Object value) {
        // Goes through getAsArray without item unwrapping, so a value that is not a List throws
        // MqlDatumException.
        return getAsArray(value).isEmpty();
    }

    @Override
    public int getArraySize(Object value) {
        return getAsArray(value).size();
    }

    @Override
    public List<?> getArrayAsList(Object array) throws MqlDatumException {
        // Items are unwrapped only when wrappers are enabled; in that case a new list is returned
        // and the stored array is left as it is.
        return getAsArray(array, areTypeWrappersEnabled());
    }

    @Override
    public boolean isMap(Object value) {
        // Avro generic maps are plain java.util.Map instances, so the Map interface is the test.
        return removeWrapper(value) instanceof java.util.Map;
    }

    @Override
    protected List<?> getMapEntriesAsList(Object map) throws MqlDatumException {
        // Each entry becomes a MapEntry record with a string key and a value whose schema is taken
        // from that value, so the schema is rebuilt for every entry; the list follows the map's
        // iteration order.
        if(isMap(map)) {
            List<GenericRecord> mapEntries = new ArrayList<>();
            Map<Object,?> avroMap = (Map<Object, ?>) removeWrapper(map);
            for(Map.Entry<Object, ?> entry : avroMap.entrySet()) {
                // This builder only provides the string type for the key field.
                SchemaBuilder.TypeBuilder<Schema> typeBuilder = SchemaBuilder.builder();
                Object key = entry.getKey();
                Object value = entry.getValue();
                Schema valueSchema = AvroSchemaUtils.getSchema(value);
                Schema mapEntrySchema = SchemaBuilder.builder()
                            .record("MapEntry")
                            .fields()
                                .name("key").type(typeBuilder.stringType()).noDefault()
                                .name("value").type(valueSchema).noDefault()
                            .endRecord();
                GenericRecord mapEntry = new GenericData.Record(mapEntrySchema);
                mapEntry.put("key", key);
                mapEntry.put("value", value);
                mapEntries.add(mapEntry);
            }
            return mapEntries;
        }
        // Anything that is not a map after unwrapping throws instead of returning an empty list.
        throw new MqlDatumException(Messages.getMessage("MqlDatum.cannotGetMapEntries"));
    }

    @Override
    protected void buildMapEntriesCustomSchema(ArrayMqlSchema mapEntriesSchema) {
        // The builder is set up with the DSQL name property, the first original-name property and
        // the input-side wrapper flag, and then walks the MQL array schema of map entries.
        AvroSchemaBuilder avroSchemaBuilder = new AvroSchemaBuilder(avroConfig.getDsqlNameProp(),
                AvroUtils.getFirstOriginalNameProp(avroConfig.getOriginalNameProps()),
                avroConfig.areTypeWrappersEnabled(MqlSchemaKind.IN));
        CustomSchemaBuilder<Schema> builder = new CustomSchemaBuilder<>(avroSchemaBuilder);
        builder.buildSchema(mapEntriesSchema);
    }

    @Override
    public Object getMapValue(Object map, String key) throws MqlDatumException {
        if(isMap(map)) {
            Map<Object,?> avroMap = (Map<Object, ?>) removeWrapper(map);
            // Avro maps may use String or Utf8 keys: the String key is tried first and, if that
            // gives null, a Utf8 with the same characters. A key stored with a null value is
            // therefore looked up twice, and a key missing both ways gives null.
            Object value = avroMap.get(key);
            if(value == null) {
                Utf8 avroKey = new Utf8(key);
                value = avroMap.get(avroKey);
            }
            // The value is unwrapped only when wrappers are enabled, matching removeWrapper.
            return areTypeWrappersEnabled() ? extractTypeFromWrapper(value) : value;
        }
        throw new MqlDatumException(Messages.getMessage("MqlDatum.cannotGetMapValue"));
    }

    @Override
    public Object adaptToMql(Object value, MqlSchema mqlSchema, boolean strict) {
        // Steps in order: unwrap, pass null and missing values through, turn Utf8, ByteBuffer and
        // enum symbols into plain values, then convert if a supported schema is given.
        Object valueToAdapt = removeWrapper(value);
        if (valueToAdapt == null) {
            return null;
        }
        if (MissingDatum.isMissingValue(valueToAdapt)) {
            return valueToAdapt;
        }
        if (valueToAdapt instanceof Utf8) {
            valueToAdapt = valueToAdapt.toString();
        } else if (valueToAdapt instanceof ByteBuffer) {
            // A decimal target decodes the bytes with the Avro schema attached to the MQL schema
            // and returns at once, skipping ExprValue conversion.
            if (mqlSchema != null && mqlSchema.getSchemaType().isDecimal()) {
                return AvroUtils.bytesToDecimal((ByteBuffer) valueToAdapt, mqlSchema.getSchema(Schema.class));
            }
            // array() returns the buffer's whole backing array as the byte[] value.
            valueToAdapt = ((ByteBuffer) valueToAdapt).array();
        } else if (valueToAdapt instanceof GenericEnumSymbol) {
            valueToAdapt = valueToAdapt.toString();
        }
        // Without a supported schema the value is returned after the carrier conversions above
        // only.
        if (mqlSchema != null && isSupportedSchema(mqlSchema)) {
            try {
                ExprValue exprValue = newExprValue(valueToAdapt);
                return adaptToMqlWithSchema(exprValue, mqlSchema);
            } catch (MqlDatumException e) {
                // Strict mode rethrows; lenient mode logs the exception through the context and
                // gives MissingDatum.VALUE.
                if(strict) {
                    throw e;
                } else {
                    context.logException(e);
                    return MissingDatum.VALUE;
                }
            } catch (RuntimeException e) {
                // Any other runtime failure during conversion is wrapped with a message naming the
                // original value and the target type, then handled under the same strict rule.
                MqlDatumException ex = new MqlDatumException(
                        Messages.getMessage("MqlDatum.conversionError", String.valueOf(value),
                                mqlSchema.getSchemaType()), e);
                if(strict) {
                    throw ex;
                } else {
                    context.logException(ex);
                    return MissingDatum.VALUE;
                }
            }
        } else {
            // no schema conversion
            return valueToAdapt;
        }
    }

    protected Object adaptToMqlWithSchema(ExprValue exprValue, MqlSchema mqlSchema) {
        // Each MQL type is mapped to the matching ExprValue accessor; the date and time cases also
        // accept Avro's numeric encodings.
        switch(mqlSchema.getSchemaType()) {
            case BOOLEAN:
                return exprValue.booleanValue();
            case BYTES:
                return exprValue.bytesValue();
            case DATE:
                // An int is taken as Avro's encoded date and converted by AvroUtils; other values
                // go through ExprValue's own date conversion.
                if(exprValue.isInteger()) {
                    // int date
                    return AvroUtils.integerToDate(exprValue.intValue());
                } else {
                    return exprValue.dateValue();
                }
            case DATETIME:
                // A long is taken as Avro's encoded timestamp; other values go through ExprValue's
                // own conversion.
                if(exprValue.isLong()) {
                    // long time
                    return AvroUtils.longToDateTime(exprValue.longValue());
                } else {
                    return exprValue.dateTimeValue();
                }
            case DECIMAL:
                return exprValue.bigDecimalValue();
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
                // An int is taken as Avro's encoded time of day; other values go through
                // ExprValue's own conversion.
                if(exprValue.isInteger()) {
                    // int time
                    return AvroUtils.integerToTime(exprValue.intValue());
                } else {
                    return exprValue.timeValue();
                }
            case CHOICE:
                ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) mqlSchema;
                ExprValueType valueType = exprValue.getType();
                MqlSchema valueSchema = MqlSchemaUtils.get(valueType);
                // If the choice accepts the value's own type, the value is passed unchanged.
                // Otherwise it is converted to the first non-null alternative: for a choice [null,
                // int, string] and a double value, the double is not accepted, so int is chosen
                // and intValue is used.
                if(choiceMqlSchema.hasType(valueSchema.getSchemaType())) {
                    return exprValue.getValue();
                }
                MqlSchemaAlternative alternative = MqlSchemaUtils.getFirstNotNullAlternative(choiceMqlSchema);
                if(alternative != null) {
                    return adaptToMqlWithSchema(exprValue, alternative.getSchema());
                }
                throw new MqlDatumException(Messages.getMessage("MqlSchema.invalidAlternativeInChoice"));
            case ENUM:
                // The enum symbol, already a String, is converted to the type of the enum's symbol
                // schema.
                MqlSchema symbolSchema = mqlSchema.getSymbolSchema();
                ExprValueType symbolValueType = MqlSchemaUtils.getExprValueType(symbolSchema);
                return exprValue.getValue(symbolValueType);
            default:
                // Records, arrays, maps and other types are not converted here and throw, which
                // lenient callers turn into MissingDatum.VALUE.
                throw new MqlDatumException(Messages.getMessage("AvroMqlDatum.unsupportedDataType", mqlSchema.getSchemaType()));
        }
    }

    @Override
    public Object adaptFromMql(Object value, MqlSchema mqlSchema, boolean strict) {
        // Null and missing values, Avro containers and ByteBuffers are returned unchanged because
        // they are already in Avro form; Utf8 becomes a String before conversion.
        Object valueToAdapt = value;
        if (valueToAdapt == null) {
            return null;
        }
        if (MissingDatum.isMissingValue(valueToAdapt)) {
            return valueToAdapt;
        }
        if (valueToAdapt instanceof GenericContainer) {
            return valueToAdapt;
        }
        if (valueToAdapt instanceof ByteBuffer) {
            return valueToAdapt;
        }
        if (valueToAdapt instanceof Utf8) {
            valueToAdapt = valueToAdapt.toString();
        }
        if (mqlSchema != null && isSupportedSchema(mqlSchema)) {
            try {
                ExprValue exprValue = newExprValue(valueToAdapt);
                return adaptFromMqlWithSchema(exprValue, mqlSchema);
            } catch (MqlDatumException e) {
                if(strict) {
                    throw e;
                } else {
                    context.logException(e);
                    return MissingDatum.VALUE;
                }
            } catch (RuntimeException e) {
                MqlDatumException ex = new MqlDatumException(
                        Messages.getMessage("MqlDatum.conversionError", value, mqlSchema.getSchemaType()), e);
                if(strict) {
                    throw ex;
                } else {
                    context.logException(ex);
                    return MissingDatum.VALUE;
                }
            }
        } else {
            // no conversion without schema
            return valueToAdapt;
        }
    }

    protected Object adaptFromMqlWithSchema(ExprValue exprValue, MqlSchema mqlSchema) {
        switch(mqlSchema.getSchemaType()) {
            case BOOLEAN:
                return exprValue.booleanValue();
            case BYTES:
                // Avro's bytes type is carried as a ByteBuffer, so the byte[] is wrapped.
                return ByteBuffer.wrap(exprValue.bytesValue());
            case DATE:
                LocalDate date = exprValue.dateValue();
                // Dates are written in the int encoding that integerToDate reads back on input.
                return AvroUtils.dateToInteger(date);
            case DATETIME:
                OffsetDateTime dateTime = exprValue.dateTimeValue();
                return AvroUtils.dateTimeToLong(dateTime);
            case DECIMAL:
                BigDecimal bigDecimal = exprValue.bigDecimalValue();
                // The decimal is encoded into bytes with the Avro schema attached to the MQL
                // schema, mirroring bytesToDecimal on input.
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
                LocalTime time = exprValue.timeValue();
                return AvroUtils.timeToInteger(time);
            case CHOICE:
                ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) mqlSchema;
                ExprValueType valueType = exprValue.getType();
                MqlSchema valueSchema = MqlSchemaUtils.get(valueType);
                // Works as on the read side, but the fallback recursion goes through
                // adaptFromMqlWithSchema so the result is in Avro form.
                if(choiceMqlSchema.hasType(valueSchema.getSchemaType())) {
                    return exprValue.getValue();
                }
                MqlSchemaAlternative alternative = MqlSchemaUtils.getFirstNotNullAlternative(choiceMqlSchema);
                if(alternative != null) {
                    return adaptFromMqlWithSchema(exprValue, alternative.getSchema());
                }
                throw new MqlDatumException(Messages.getMessage("MqlSchema.invalidAlternativeInChoice"));
            case ENUM:
                // The Avro enum schema is built from the MQL schema with output-side settings, and
                // the symbol is created from the value's string form.
                Schema schema = AvroSchemaUtils.toAvroSchema(mqlSchema, avroConfig,  MqlSchemaKind.OUT);
                return new GenericData.EnumSymbol(schema, exprValue.stringValue());
            default:
                throw new MqlDatumException(Messages.getMessage("AvroMqlDatum.unsupportedDataType", mqlSchema.getSchemaType()));
        }
    }

    /**
     * The single-argument form never unwraps items.
     */
    protected List<?> getAsArray(Object value) throws MqlDatumException {
        return getAsArray(value, false);
    }

    protected List<?> getAsArray(Object value, boolean unwrapItems) throws MqlDatumException {
        Object val = removeWrapper(value);
        List<Object> array = null;
        // Any List is accepted here, whereas isArray requires a GenericArray.
        if (val instanceof List) {
            array = (List<Object>) val;
            if (unwrapItems) {
                // Builds a new list in which each wrapper item is replaced by its "type" value;
                // null items stay null.
                return array.stream().map(i -> extractTypeFromWrapper(i)).collect(Collectors.toList());
            }
            return array;
        } else {
            throw new MqlDatumException(Messages.getMessage(
                    "MqlDatum.notOfType", MqlSchema.SchemaType.ARRAY));
        }
    }

    @Override
    public boolean isPrimitive(Object value) {
        Object val = removeWrapper(value);
        // Anything that is not a record, GenericArray or Map after unwrapping counts as primitive,
        // including null, strings, enum symbols and byte buffers.
        return !(val instanceof GenericRecord) && !(val instanceof GenericArray) && !(val instanceof java.util.Map);
    }
}
