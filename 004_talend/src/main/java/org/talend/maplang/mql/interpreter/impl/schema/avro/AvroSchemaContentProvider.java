/*
 * Answers the interpreter's structural questions about Avro schemas: kind of type, record and
 * field names, array and map element types, union alternatives, enum symbols and primitive types.
 * Most queries first pass the schema through internalClean, which strips an optional, then a type
 * wrapper and any optional inside it. Callers can therefore ask about nullable or wrapped schemas
 * as if they were the bare type. Field lookups by name go through AvroSchemaUtils with the
 * AvroConfig, while the dsql and original-name queries look the field up directly on the cleaned
 * record.
 */
package org.talend.maplang.mql.interpreter.impl.schema.avro;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.apache.avro.SchemaBuilder;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;

public class AvroSchemaContentProvider implements SchemaContentProvider<Schema> {

	/**
	 * Custom property that getSymbolType reads to give an enum's symbols a type other than string.
	 */
	private String enumSymbolTypeProp = "talend.data.type";

	private AvroConfig avroConfig;

	public AvroSchemaContentProvider(AvroConfig avroConfig) {
		this.avroConfig = avroConfig;
	}

	@Override
	public boolean isRecord(Schema schema) {
		return internalClean(schema).getType() == Type.RECORD;
	}

	@Override
	public String getRecordName(Schema schema, boolean qualifiedName) {
		Schema cleanedSchema = internalClean(schema);
		return qualifiedName ? cleanedSchema.getFullName() : cleanedSchema.getName();
	}

	@Override
	public boolean isArray(Schema schema) {
		return internalClean(schema).getType() == Type.ARRAY;
	}

	@Override
	public boolean isMap(Schema schema) {
		return internalClean(schema).getType() == Type.MAP;
	}

	@Override
	public boolean isChoice(Schema schema) {
		Schema cleanedSchema = internalClean(schema);
		return AvroSchemaUtils.isChoice(cleanedSchema);
	}

	@Override
	public boolean isEnum(Schema schema) {
		return internalClean(schema).getType() == Type.ENUM;
	}

	@Override
	public String getEnumName(Schema schema) {
		if (!isEnum(schema)) {
			throw new MqlSchemaException(Messages.getMessage("MqlSchema.notEnum", schema));
		}
		return internalClean(schema).getName();
	}

	@Override
	public boolean isPrimitive(Schema schema) {
		switch (internalClean(schema).getType()) {
			case BOOLEAN:
			case BYTES:
			case DOUBLE:
			case FLOAT:
			case INT:
			case LONG:
			case STRING:
			// NULL counts as primitive, matching getPrimitiveType, which maps it to
			// SchemaType.NULL.
			case NULL:
				return true;
			default:
				return false;
		}
	}

	@Override
	public List<String> getFieldNames(Schema schema) {
		// Cleaning first lets an optional or wrapped record report its fields; if the cleaned
		// schema is not a record, Avro's getFields throws.
		return internalClean(schema).getFields().stream() //
				.map(f -> f.name()) //
				.collect(Collectors.toList());
	}

	@Override
	public Schema getFieldSchema(Schema schema, String name) {
		// Passes the raw schema and leaves cleaning and name matching to AvroSchemaUtils; an
		// unknown name gives null rather than an exception.
		Field field = AvroSchemaUtils.getField(schema, name, avroConfig);
		return field != null ? field.schema() : null;
	}

	@Override
	public int getFieldIndex(Schema schema, String name) {
		return AvroSchemaUtils.getFieldIndex(schema, name, avroConfig);
	}

	@Override
	public boolean isOptionalField(Schema schema, String name) {
		Field field = AvroSchemaUtils.getField(schema, name, avroConfig);
		return field != null ? AvroSchemaUtils.isOptional(field.schema()) : false;
	}

	@Override
	public String getDsqlFieldName(Schema schema, String fieldname) {
		Schema recordSchema = internalClean(schema);
		// Exact Avro field-name lookup on the cleaned record, unlike getFieldSchema, which goes
		// through AvroSchemaUtils with the config.
		Field field = recordSchema.getField(fieldname);
		if (field != null) {
			return AvroUtils.getDsqlName(field, avroConfig.getDsqlNameProp());
		} else {
			return null;
		}
	}

	@Override
	public String getOriginalFieldName(Schema schema, String fieldname) {
		Schema recordSchema = internalClean(schema);
		Field field = recordSchema.getField(fieldname);
		if (field != null) {
			return AvroUtils.getOriginalName(field, avroConfig.getOriginalNameProps());
		} else {
			return null;
		}
	}

	protected Schema internalClean(Schema schema) {
		return internalClean(schema, true);
	}

	/**
	 * With cleanWrapper false a type wrapper is kept and only the outer optional goes;
	 * getMapEntrySchema needs this for map values.
	 */
	protected Schema internalClean(Schema schema, boolean cleanWrapper) {
		Schema cleanedSchema = removeOptionalIfNeeded(schema);
		// Unwrap a type wrapper, then drop the optional it may hold.
		if (cleanWrapper && AvroSchemaUtils.isTypeWrapper(cleanedSchema)) {
			cleanedSchema = AvroSchemaUtils.unwrapSchema(cleanedSchema);
			cleanedSchema = removeOptionalIfNeeded(cleanedSchema);
		}
		return cleanedSchema;
	}

	@Override
	public Schema clean(Schema schema, MqlSchemaKind kind) {
		Schema cleanedSchema = removeOptionalIfNeeded(schema);
		// For OUT only the optional is removed and any type wrapper stays, unlike internalClean,
		// which always unwraps.
		if (kind != MqlSchemaKind.OUT) {
			// For input, the specific type wrapper has to be removed
			if (AvroSchemaUtils.isTypeWrapper(cleanedSchema)) {
				cleanedSchema = AvroSchemaUtils.unwrapSchema(cleanedSchema);
				cleanedSchema = removeOptionalIfNeeded(cleanedSchema);
			}
		}
		return cleanedSchema;
	}

	/**
	 * Returns the schema unchanged when it is not optional, so calling it again after unwrapping
	 * does no harm.
	 */
	protected Schema removeOptionalIfNeeded(Schema schema) {
		if (AvroSchemaUtils.isOptional(schema)) {
			return AvroSchemaUtils.getOptionalSchema(schema);
		} else {
			return schema;
		}
	}

	@Override
	public Schema getElementType(Schema schema) {
		return internalClean(schema).getElementType();
	}

	@Override
	public Schema getValueType(Schema schema) {
		return internalClean(schema).getValueType();
	}

	@Override
	public Schema getMapEntrySchema(Schema schema) {
		Schema cleanedSchema = internalClean(schema);
		// Avro map keys are always strings, so the entry record's key is a plain string schema.
		Schema keySchema = SchemaBuilder.builder().stringType();
		// The value drops an outer optional but keeps its type wrapper, because cleanWrapper is
		// false.
		Schema valueSchema = internalClean(cleanedSchema.getValueType(), false);
		return SchemaBuilder.builder().record("entry") // $NON-NLS-1$
				.fields() //
				.name("key").type(keySchema).noDefault() // $NON-NLS-1$
				.name("value").type(valueSchema).noDefault() // $NON-NLS-1$
				.endRecord();
	}

	@Override
	public int getNbrOfAlternatives(Schema schema) {
		Schema cleanedSchema = internalClean(schema);
		if (!AvroSchemaUtils.isChoice(cleanedSchema)) {
			throw new MqlSchemaException(Messages.getMessage("MqlSchema.notUnion", cleanedSchema));
		}
		// NULL branches are not counted: a union of null, string and int reports 2 alternatives.
		return (int) cleanedSchema.getTypes().stream() //
				.filter(t -> t.getType() != Type.NULL) //
				.count();
	}

	@Override
	public Schema getAlternativeSchema(Schema schema, int alternativeIndex) {
		Schema cleanedSchema = internalClean(schema);
		if (!AvroSchemaUtils.isChoice(cleanedSchema)) {
			throw new MqlSchemaException(Messages.getMessage("MqlSchema.notUnion", cleanedSchema));
		}
		// Indexes skip NULL branches as getNbrOfAlternatives does, so for [null, string, int]
		// index 0 is string and index 1 is int; an index outside that range makes List.get throw
		// IndexOutOfBoundsException.
		List<Schema> types = cleanedSchema.getTypes().stream() //
				.filter(t -> t.getType() != Type.NULL) //
				.collect(Collectors.toList());
		return types.get(alternativeIndex);
	}

	@Override
	public Schema getSymbolType(Schema schema) {
		Schema checkedSchema = internalClean(schema);
		// Without the property, symbols are treated as strings.
		if (AvroSchemaUtils.hasCustomProp(checkedSchema, enumSymbolTypeProp)) {
			String enumSymbolTypeStr = AvroSchemaUtils.getCustomProp(checkedSchema, enumSymbolTypeProp);
			// The property's text is turned into an Avro type, and a bare schema of that type is
			// built.
			org.apache.avro.Schema.Type schemaType = AvroSchemaUtils.getSchemaType(enumSymbolTypeStr);
			return Schema.create(schemaType);
		} else {
			return AvroSchemaUtils.STRING_SCHEMA;
		}
	}

	@Override
	public List<String> getSymbols(Schema schema) {
		// Wrapped as read-only so callers cannot change the schema's symbol list through the
		// result.
		return Collections.unmodifiableList(internalClean(schema).getEnumSymbols());
	}

	@Override
	public SchemaType getPrimitiveType(Schema schema) {
		Schema checkedSchema = internalClean(schema);
		// These checks run before the switch on the raw Avro type, so a schema that matches one of
		// them never reaches the BYTES, INT, LONG or other raw cases.
		if (AvroSchemaUtils.isDecimal(checkedSchema)) {
			return SchemaType.DECIMAL;
		}
		if (AvroSchemaUtils.isDate(checkedSchema)) {
			return SchemaType.DATE;
		}
		if (AvroSchemaUtils.isTime(checkedSchema)) {
			return SchemaType.TIME;
		}
		if (AvroSchemaUtils.isDateTime(checkedSchema)) {
			return SchemaType.DATETIME;
		}
		switch (checkedSchema.getType()) {
			case BOOLEAN:
				return SchemaType.BOOLEAN;
			case BYTES:
				return SchemaType.BYTES;
			case DOUBLE:
				return SchemaType.DOUBLE;
			case FLOAT:
				return SchemaType.FLOAT;
			case INT:
				return SchemaType.INTEGER;
			case LONG:
				return SchemaType.LONG;
			case STRING:
				return SchemaType.STRING;
			case NULL:
				return SchemaType.NULL;
			default:
				// Records, arrays, maps, enums, unions and fixed end here; the message shows the
				// schema as passed in, before cleaning.
				throw new MqlSchemaException(Messages.getMessage("MqlSchema.notPrimitive", schema));
		}
	}

	@Override
	public int getDecimalScale(Schema schema) {
		Schema checkedSchema = internalClean(schema);
		// Cleaning first lets the scale be read from an optional or wrapped schema as well.
		return AvroSchemaUtils.getDecimalScale(checkedSchema);
	}

}
