/*
 * Lets the MQL interpreter read and convert values held in AbstractJsonObject containers
 * (JsonRecord, JsonArray) and plain scalars. Record fields are found by name through the record's
 * MqlSchema, and each field position is appended to a FastIndexes chain so the position-based
 * overloads can fetch it later. Maps are JsonRecords whose schema is a map and are listed as
 * key/value entry records. adaptToMql and adaptFromMql wrap a scalar in an ExprValue and switch on
 * the schema type; strict mode rethrows failures, while lenient mode logs them and yields
 * MissingDatum. The matcher field is reset and reused on every call, so an instance must not serve
 * concurrent callers.
 */
package org.talend.maplang.mql.interpreter.impl.datum.json;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.FastIndexes;
import org.talend.maplang.mql.interpreter.datum.FastPath;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.impl.datum.AbstractDatumAdapter;
import org.talend.maplang.mql.interpreter.impl.datum.ErrorDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.ValueSchemaChoiceResolver;
import org.talend.maplang.mql.interpreter.impl.json.AbstractJsonObject;
import org.talend.maplang.mql.interpreter.impl.json.JsonArray;
import org.talend.maplang.mql.interpreter.impl.json.JsonRecord;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

public class JsonDatumAdapter extends AbstractDatumAdapter {

	// Not thread-safe
	private ValueSchemaChoiceResolver choiceResolver;

	/**
	 * Shared across calls: getMatchedAlternativeValue resets it before each visit, so its result
	 * reflects only the latest value.
	 */
	private JsonMatcher matcher;

	public JsonDatumAdapter(MqlInterpreterContext context) {
		super(context);
		// The choice resolver gets its own JsonMatcher, so resolving a choice does not overwrite
		// the state of the matcher field.
		this.choiceResolver = new ValueSchemaChoiceResolver(new JsonMatcher());
		this.matcher = new JsonMatcher();
	}

	@Override
	public boolean hasSchema(Object value) {
		if (value instanceof AbstractJsonObject) {
			return ((AbstractJsonObject) value).hasMqlSchema();
		}
		// Anything that is not a container counts as having a schema; getSchema then takes it from
		// AvroSchemaUtils.
		return true;
	}

	@Override
	public <S> S getSchema(Object value, Class<S> schemaClass) {
		if (value instanceof AbstractJsonObject) {
			AbstractJsonObject jsonValue = (AbstractJsonObject) value;
			return jsonValue.getMqlSchema().getSchema(schemaClass);
		}
		return (S) AvroSchemaUtils.getSchema(value);
	}

	@Override
	public boolean hasMqlSchema(Object value) {
		// Unlike hasSchema, scalars give false here, and so does a container whose schema is null.
		return value instanceof AbstractJsonObject && ((AbstractJsonObject) value).getMqlSchema() != null;
	}

	@Override
	public MqlSchema getMqlSchema(Object value) {
		if (value instanceof AbstractJsonObject) {
			return ((AbstractJsonObject) value).getMqlSchema();
		}
		return null;
	}

	@Override
	public int resolveChoice(ChoiceMqlSchema choiceMqlSchema, Object value) {
		return choiceResolver.resolveChoice(choiceMqlSchema, value);
	}

	@Override
	public Object getMatchedAlternativeValue(ChoiceMqlSchema choiceMqlSchema, int alternativeIndex, Object value) {
		MqlSchema altSchema = choiceMqlSchema.getAlternative(alternativeIndex).getSchema();
		matcher.reset();
		matcher.visitSchema(altSchema, value);
		// Only an exact match returns the value unchanged; a partial match or a mismatch returns
		// null.
		return matcher.getResult().matchesExactly() ? value : null;
	}

	@Override
	public boolean isRecord(Object value) {
		if (value instanceof JsonRecord) {
			JsonRecord record = (JsonRecord) value;
			// A record with no schema is accepted as a record; one with a schema must be of type
			// RECORD, so a JsonRecord typed as a map is not a record here.
			return !record.hasMqlSchema() || record.getMqlSchema().getSchemaType() == MqlSchema.SchemaType.RECORD;
		}
		return false;
	}

	@Override
	public Object getRecordFieldValue(Object record, String fieldName, FastIndexes fastIndexes)
			throws MqlDatumException {
		if (record instanceof JsonRecord) {
			JsonRecord jsonRecord = (JsonRecord) record;

			MqlSchema mqlSchema = jsonRecord.getMqlSchema();
			if (mqlSchema == null) {
				// A record without a schema is read directly by name; no field position is known.
				if (fastIndexes != null) {
					// The index chain is stopped whenever a lookup cannot be expressed as a field
					// position.
					fastIndexes.setStopped(true);
				}
				return jsonRecord.hasField(fieldName) ? jsonRecord.get(fieldName) : MissingDatum.VALUE;
			}
			// A map-typed record throws here, while a value that is not a JsonRecord at all gets
			// an error datum at the end of the method.
			if (MqlSchemaUtils.isMap(mqlSchema, true)) {
				throw new MqlDatumException(
						Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.RECORD));
			}
			RecordMqlSchema recordMqlSchema = (RecordMqlSchema) mqlSchema;

			MqlSchemaField field = recordMqlSchema.getField(fieldName);
			if (field != null) {

				if (fastIndexes != null) {
					// The position is recorded before the stored key is worked out, so the index
					// overload below can later read the field by position.
					fastIndexes.appendIndex(field.getPosition());
				}

				String mqlFieldName = field.getName(); // Can be escaped
				String originalMqlFieldName = mqlFieldName;
				// An escaped schema name is unescaped to get the key stored in the record, and the
				// index chain is stopped for it.
				if (DslEscapeUtils.isEscaped(mqlFieldName)) {
					originalMqlFieldName = DslEscapeUtils.unescape(mqlFieldName);
					if (fastIndexes != null) {
						fastIndexes.setStopped(true);
					}
				}

				// originalName is nullable
				String originalName = field.hasOriginalName() ? field.getOriginalName() : null;
				// A schema original name wins over the MQL name: a field named x with original
				// name X reads the record key X.
				if (originalName != null && !originalName.equals(originalMqlFieldName)) {
					originalMqlFieldName = originalName;
				}

				// A field that the schema declares but the record lacks gives MissingDatum; a
				// field the schema does not know gives an error datum.
				if (jsonRecord.hasField(originalMqlFieldName)) {
					return jsonRecord.get(originalMqlFieldName);
				} else {
					return MissingDatum.VALUE;
				}

			} else {
				return ErrorDatum.errorValue(Messages.getMessage("MqlSchema.unknownRecordField", fieldName));
			}
		}
		return ErrorDatum.errorValue(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.RECORD));
	}

	@Override
	protected boolean isContainer(Object value) {
		return value instanceof AbstractJsonObject;
	}

	@Override
	protected Object getRecordFieldValue(Object record, int fieldIndex) {
		JsonRecord jsonRecord = (JsonRecord) record;
		// An out-of-range record index gives FastPath.ERROR, whereas the array overload below
		// gives MissingDatum for the same case.
		if (invalidFastIndex(fieldIndex, jsonRecord.size())) {
			return FastPath.ERROR;
		} else if (jsonRecord.hasField(fieldIndex)) {
			return jsonRecord.get(fieldIndex);
		} else {
			return MissingDatum.VALUE;
		}
	}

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

	@Override
	public boolean isEmptyArray(Object value) {
		// getAsArray throws MqlDatumException for a non-array, so this method and getArraySize
		// throw rather than return false or 0.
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

	@Override
	public boolean isMap(Object value) {
		if (value instanceof JsonRecord) {
			JsonRecord jsonRecord = (JsonRecord) value;
			if (jsonRecord.hasMqlSchema()) {
				// Only a record that carries a schema can be a map; a record without a schema is
				// never one.
				return MqlSchemaUtils.isMap(jsonRecord.getMqlSchema(), false);
			}
		}
		return false;
	}

	@Override
	protected List<?> getMapEntriesAsList(Object map) throws MqlDatumException {
		if (isMap(map)) {
			JsonRecord jsonMap = (JsonRecord) map;
			// A map schema is an ArrayMqlSchema whose item schema describes one key/value entry.
			ArrayMqlSchema mapSchema = (ArrayMqlSchema) jsonMap.getMqlSchema();
			MqlSchema mapEntrySchema = mapSchema.getItemSchema();
			List<JsonRecord> mapEntries = new ArrayList<>();
			// Each field becomes a new entry record, so {"a":1} becomes [{key:"a", value:1}], in
			// the order fieldSet iterates.
			for (Map.Entry<String, Object> fieldEntry : jsonMap.fieldSet()) {
				JsonRecord mapEntry = new JsonRecord();
				String key = fieldEntry.getKey();
				Object value = fieldEntry.getValue();
				mapEntry.put("key", key);
				mapEntry.put("value", value);
				mapEntry.setMqlSchema(mapEntrySchema);
				mapEntries.add(mapEntry);
			}
			return mapEntries;
		}
		throw new MqlDatumException(Messages.getMessage("MqlDatum.cannotGetMapEntries"));
	}

	@Override
	// TODO Check if necessary to create a custom schema
	protected void buildMapEntriesCustomSchema(ArrayMqlSchema mapEntriesSchema) {
	}

	@Override
	public Object getMapValue(Object map, String key) throws MqlDatumException {
		if (isMap(map)) {
			JsonRecord jsonMap = (JsonRecord) map;
			return jsonMap.get(key);
		}
		throw new MqlDatumException(Messages.getMessage("MqlDatum.cannotGetMapValue"));
	}

	@Override
	public Object adaptToMql(Object value, MqlSchema mqlSchema, boolean strict) throws MqlDatumException {
		Object valueToAdapt = value;

		// Incoming value is null (null aware only)
		if (valueToAdapt == null) {
			// Null and missing values pass through before any conversion is tried.
			return null;
		}

		// Incoming value is a missing value (null aware only)
		if (MissingDatum.isMissingValue(valueToAdapt)) {
			return valueToAdapt;
		}

		/*
		 * Convert it to int or BigDecimal, depending on the bit size
		 */
		if (valueToAdapt instanceof BigInteger) {
			BigInteger bigInt = (BigInteger) valueToAdapt;
			try {
				/*
				 * Try to convert the BigInteger to int: if it's possible, keep the int otherwise, take a
				 * BigDecimal
				 */
				int exactIntVal = bigInt.intValueExact();
				// Narrowing to int: 42 becomes Integer 42, while 2147483648 (2^31) throws
				// ArithmeticException and becomes BigDecimal 2147483648.
				valueToAdapt = exactIntVal;
			} catch (ArithmeticException exception) {
				/* It's a big (unbelievable) number ! */
				valueToAdapt = new BigDecimal(bigInt);
			}
		}

		// Without a schema, or with one isSupportedSchema rejects, the value is returned after
		// narrowing and without further conversion.
		if (mqlSchema != null && isSupportedSchema(mqlSchema)) {
			try {
				ExprValue exprValue = newExprValue(valueToAdapt);
				return adaptToMqlWithSchema(exprValue, mqlSchema);
			} catch (MqlDatumException e) {
				// Strict callers get the exception; otherwise it is logged through the context and
				// the value counts as missing.
				if (strict) {
					throw e;
				}
				context.logException(e);
				return MissingDatum.VALUE;
				// If any unscheduled runtime exception occurs
			} catch (RuntimeException e) {
				// Any other runtime failure is wrapped with the original value text and the target
				// schema type, then handled the same way as above.
				DSLException ex = new MqlDatumException(Messages.getMessage("MqlDatum.conversionError",
						String.valueOf(value), mqlSchema.getSchemaType()), e);
				if (strict) {
					throw ex;
				}
				context.logException(ex);
				return MissingDatum.VALUE;
			}
		} else {
			/*
			 * The incoming value does not have a MQL schema neither any schema coming from the provider : we cannot
			 * convert it so we keep it as it is
			 */
			return valueToAdapt;
		}
	}

	/**
	 * Each scalar type maps to one ExprValue accessor; BYTES is handled here, but
	 * adaptFromMqlWithSchema has no BYTES case and sends it to the fatal default.
	 */
	protected Object adaptToMqlWithSchema(ExprValue exprValue, MqlSchema mqlSchema) {
		// We know that the MQL schema won't be null
		switch (mqlSchema.getSchemaType()) {
		case BOOLEAN:
			return exprValue.booleanValue();
		case BYTES:
			return exprValue.bytesValue();
		case DATE:
			return exprValue.dateValue();
		case DATETIME:
			return exprValue.dateTimeValue();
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
			return exprValue.timeValue();
		case CHOICE:
			ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) mqlSchema;
			ExprValueType valueType = exprValue.getType();
			MqlSchema valueSchema = MqlSchemaUtils.get(valueType);
			// If the choice already allows the value's own type, the raw value is returned without
			// conversion.
			if (choiceMqlSchema.hasType(valueSchema.getSchemaType())) {
				return exprValue.getValue();
			} else {
				// Try to find any compatible schema and take the best!
				MqlSchemaAlternative alternative = null;
				// For a DECIMAL value the loop stops at the first DOUBLE alternative, but it keeps
				// looping after a FLOAT, so [FLOAT, STRING, DOUBLE] picks DOUBLE and [FLOAT,
				// STRING] picks FLOAT.
				if (valueSchema.getSchemaType() == MqlSchema.SchemaType.DECIMAL) {
					// Try with double and float explicitly!
					for (MqlSchemaAlternative alt : choiceMqlSchema.getAlternatives()) {
						if (alt.getSchema() != null && alt.getSchema().getSchemaType() == MqlSchema.SchemaType.DOUBLE) {
							alternative = alt;
							break;
						} else if (alt.getSchema() != null
								&& alt.getSchema().getSchemaType() == MqlSchema.SchemaType.FLOAT) {
							alternative = alt;
						}
					}
				}
				// Default case: use first not null alternative
				if (alternative == null) {
					alternative = MqlSchemaUtils.getFirstNotNullAlternative(choiceMqlSchema);
				}
				if (alternative != null) {
					// The call recurses on the chosen alternative, so a nested choice is resolved
					// the same way.
					return adaptToMqlWithSchema(exprValue, alternative.getSchema());
				} else {
					throw new MqlDatumException(Messages.getMessage("MqlSchema.invalidAlternativeInChoice"));
				}
			}
		case ENUM:
			MqlSchema symbolSchema = mqlSchema.getSymbolSchema();
			ExprValueType symbolValueType = MqlSchemaUtils.getExprValueType(symbolSchema);
			// An enum value is converted to the expression type of its symbol schema rather than
			// always to a string.
			return exprValue.getValue(symbolValueType);
		default:
			MqlDatumException e = new MqlDatumException(
					Messages.getMessage("JsonMqlDatum.unsupportedDataType", mqlSchema.getSchemaType()));
			// Unsupported schema types throw an exception marked fatal; adaptToMql still catches
			// it as a MqlDatumException.
			e.setFatal();
			throw e;
		}
	}

	@Override
	public Object adaptFromMql(Object value, MqlSchema mqlSchema, boolean strict) {
		Object valueToAdapt = value;

		// Incoming value is null (null aware only)
		if (valueToAdapt == null) {
			return null;
		}

		// Incoming value is a missing value (null aware only)
		if (MissingDatum.isMissingValue(valueToAdapt)) {
			return valueToAdapt;
		}

		// The incoming value has already been adapted when read (JSON as input use case)
		if (valueToAdapt instanceof AbstractJsonObject) {
			// Containers are returned as they are, without schema conversion.
			return valueToAdapt;
		}

		if (valueToAdapt instanceof BigInteger) {
			// With no schema there is no target type, so the BigInteger is kept even if it is too
			// large for a long.
			if (mqlSchema == null) {
				// No choice but keep the underlying big value as it is (even if it is too long)
				return valueToAdapt;
			}
			// A value that fits in a long becomes a long; a larger one becomes a BigDecimal.
			try {
				// Narrowing is to long here, not int: 2147483648 becomes Long 2147483648, while
				// 2^63 becomes a BigDecimal.
				valueToAdapt = ((BigInteger) valueToAdapt).longValueExact();
			} catch (ArithmeticException exception) {
				valueToAdapt = new BigDecimal((BigInteger) valueToAdapt);
			}
		}

		if (mqlSchema != null && isSupportedSchema(mqlSchema)) {
			try {
				ExprValue exprValue = newExprValue(valueToAdapt);
				return adaptFromMqlWithSchema(exprValue, mqlSchema);
			} catch (MqlDatumException e) {
				if (strict) {
					throw e;
				}
				context.logException(e);
				return MissingDatum.VALUE;
				// If any unscheduled runtime exception occurs
			} catch (RuntimeException e) {
				DSLException ex = new MqlDatumException(Messages.getMessage("MqlDatum.conversionError", value,
						mqlSchema.getSchemaType()), e);
				if (strict) {
					throw ex;
				}
				context.logException(ex);
				return MissingDatum.VALUE;
			}
		} else {
			// We can't adapt so send back the original value
			if (valueToAdapt instanceof byte[]) {
				// With no usable schema a byte array is still turned into a string through
				// ExprValue; every other value comes back unchanged.
				return newExprValue(valueToAdapt).stringValue();
			} else {
				return valueToAdapt;
			}
		}
	}

	protected Object adaptFromMqlWithSchema(ExprValue exprValue, MqlSchema mqlSchema) {
		// We know that the MQL schema won't be null
		switch (mqlSchema.getSchemaType()) {
		case BOOLEAN:
			return exprValue.booleanValue();
		case DATE:
			return exprValue.dateValue();
		case DATETIME:
			return exprValue.dateTimeValue();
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
			return exprValue.timeValue();
		case CHOICE:
			ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) mqlSchema;
			ExprValueType valueType = exprValue.getType();
			MqlSchema valueSchema = MqlSchemaUtils.get(valueType);
			if (choiceMqlSchema.hasType(valueSchema.getSchemaType())) {
				return exprValue.getValue();
			} else {
				// Unlike the to-MQL side, there is no DECIMAL preference; the first non-null
				// alternative is always used.
				MqlSchemaAlternative alternative = MqlSchemaUtils.getFirstNotNullAlternative(choiceMqlSchema);
				if (alternative != null) {
					return adaptFromMqlWithSchema(exprValue, alternative.getSchema());
				} else {
					throw new MqlDatumException(Messages.getMessage("MqlSchema.invalidAlternativeInChoice"));
				}
			}
		case ENUM:
			// An enum is always written out as its string form, whatever its symbol schema.
			return exprValue.stringValue();
		default:
			MqlDatumException e = new MqlDatumException(
					Messages.getMessage("JsonMqlDatum.unsupportedDataType", mqlSchema.getSchemaType()));
			e.setFatal();
			throw e;
		}
	}

	protected JsonArray getAsArray(Object value) {
		if (value instanceof JsonArray) {
			return (JsonArray) value;
		} else {
			throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.ARRAY));
		}
	}

	@Override
	public boolean isPrimitive(Object value) {
		// Every value that is not a container counts as primitive, null included.
		return !(value instanceof AbstractJsonObject);
	}

}
