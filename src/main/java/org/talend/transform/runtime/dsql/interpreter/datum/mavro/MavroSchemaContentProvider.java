/*
 * Answers structural questions about Avro schemas for the MQL schema layer: naming, record fields,
 * arrays, unions seen as choices, maps, enums and primitive types. Most queries first reduce the
 * schema with AvroSchemaUtils.getEffectiveSchema and then read its Avro type or members. Field
 * queries look a field up by name with AvroSchemaUtils.getFieldByName. The class keeps no state,
 * so its methods need no call order.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.talend.maplang.mql.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.schema.SchemaContentProvider;
import org.talend.transform.avro.AvroSchemaUtils;

public class MavroSchemaContentProvider implements SchemaContentProvider<Schema> {

    /**
     * Only records and enums count as named. getName is what reads the name.
     */
    @Override
    public boolean hasName(Schema schema) {
        if (!isRecord(schema) && !isEnum(schema)) {
            return false;
        }
        return true;
    }

    @Override
    public String getName(Schema schema, boolean qualifiedName) {
        Schema effectiveSchema = AvroSchemaUtils.getEffectiveSchema(schema);
        return qualifiedName ? effectiveSchema.getFullName() : effectiveSchema.getName();
    }

    @Override
    public boolean isRecord(Schema schema) {
        if (AvroSchemaUtils.getEffectiveSchema(schema).getType() == Schema.Type.RECORD) {
            return true;
        }
        return false;
    }

    /**
     * Unlike most methods here, this reads the fields of the schema it is given without reducing
     * it first.
     */
    @Override
    public List<String> getFieldNames(Schema recordSchema) {
        return recordSchema.getFields().stream() //
                .map(f -> f.name()) //
                .collect(Collectors.toList());
    }

    @Override
    public Schema getFieldSchema(Schema recordSchema, String name) {
        Schema.Field field = AvroSchemaUtils.getFieldByName(recordSchema, name);
        return AvroSchemaUtils.getEffectiveSchema(field.schema());
    }

    @Override
    public boolean isOptionalField(Schema recordSchema, String name) {
        Schema.Field field = AvroSchemaUtils.getFieldByName(recordSchema, name);
        return AvroSchemaUtils.isOptional(field);
    }

    @Override
    public int getFieldIndex(Schema recordSchema, String name) {
        // Returns -1 when the name lookup finds no field. Otherwise it returns the field's
        // zero-based position in the record.
        Schema.Field field = AvroSchemaUtils.getFieldByName(recordSchema, name);
        return field == null ? -1 : field.pos();
    }

    @Override
    public String getDsqlFieldName(Schema recordSchema, String name) {
        Schema.Field field = AvroSchemaUtils.getFieldByName(recordSchema, name);
        return AvroSchemaUtils.getDsqlNameProp(field);
    }

    /**
     * The external name takes precedence, and the original-name property is the fallback. The
     * result is null when neither is set.
     */
    @Override
    public String getOriginalFieldName(Schema recordSchema, String name) {
        Schema.Field field = AvroSchemaUtils.getFieldByName(recordSchema, name);
        String originalName = AvroSchemaUtils.getExternalName(field);
        if (originalName == null) {
            originalName = AvroSchemaUtils.getOriginalNameProp(field);
        }

        return originalName;
    }

    /**
     * No cleaning is done; the same schema instance is returned.
     */
    @Override
    public Schema clean(Schema schema) {
        return schema;
    }

    @Override
    public boolean isArray(Schema schema) {
        if (AvroSchemaUtils.getEffectiveSchema(schema).getType() == Schema.Type.ARRAY) {
            return true;
        }
        return false;
    }

    @Override
    public Schema getElementType(Schema schema) {
        // Both the array schema passed in and its element schema are reduced to their effective
        // form.
        return AvroSchemaUtils.getEffectiveSchema(AvroSchemaUtils.getEffectiveSchema(schema).getElementType());
    }

    @Override
    public boolean isChoice(Schema schema) {
        return AvroSchemaUtils.isChoice(AvroSchemaUtils.getEffectiveSchema(schema));
    }

    /**
     * Null branches are not counted, so a union of null, string and int reports 2 alternatives.
     */
    @Override
    public int getNbrOfAlternatives(Schema schema) {
        Schema unionSchema = AvroSchemaUtils.getEffectiveSchema(schema);
        return (int) unionSchema.getTypes().stream().filter(s -> s.getType() != Schema.Type.NULL).count();
    }

    @Override
    public Schema getAlternativeSchema(Schema schema, int alternativeIndex) {
        Schema unionSchema = AvroSchemaUtils.getEffectiveSchema(schema);
        Schema altSchema = AvroSchemaUtils.getAlternativeByIndex(unionSchema, alternativeIndex);
        return AvroSchemaUtils.getEffectiveSchema(altSchema);
    }

    @Override
    public boolean isMap(Schema schema) {
        if (AvroSchemaUtils.getEffectiveSchema(schema).getType() == Schema.Type.MAP) {
            return true;
        }
        return false;
    }

    @Override
    public Schema getValueType(Schema schema) {
        return AvroSchemaUtils.getEffectiveSchema(schema).getValueType();
    }

    /**
     * Builds a new record with a string "key" field and a "value" field that has the map's value
     * type. The name suffix is a random UUID with hyphens replaced by underscores, because Avro
     * names cannot contain hyphens. Each call therefore produces a differently named record, and
     * two calls for the same map do not return equal schemas.
     */
    @Override
    public Schema getMapEntrySchema(Schema schema) {
        Schema mapSchema = AvroSchemaUtils.getEffectiveSchema(schema);
        Schema keySchema = SchemaBuilder.builder().stringType();
        Schema valueSchema = mapSchema.getValueType();

        String suffix = UUID.randomUUID().toString().replace('-', '_');
        return SchemaBuilder.builder().record("entry" + suffix) //
                .fields() //
                .name("key").type(keySchema).noDefault() //
                .name("value").type(valueSchema).noDefault() //
                .endRecord();
    }

    @Override
    public boolean isEnum(Schema schema) {
        if (AvroSchemaUtils.getEffectiveSchema(schema).getType() == Schema.Type.ENUM) {
            return true;
        }
        return false;
    }

    /**
     * Enum symbols are always typed as string, whatever schema is passed.
     */
    @Override
    public Schema getSymbolType(Schema schema) {
        return Schema.create(Schema.Type.STRING);
    }

    /**
     * Callers get a read-only view and cannot change the schema's symbol list through it.
     */
    @Override
    public List<String> getSymbols(Schema schema) {
        return Collections.unmodifiableList(AvroSchemaUtils.getEffectiveSchema(schema).getEnumSymbols());
    }

    @Override
    public boolean isPrimitive(Schema schema) {
        Schema primitiveSchema = AvroSchemaUtils.getEffectiveSchema(schema);
        return AvroSchemaUtils.isPrimitiveType(primitiveSchema);
    }

    /**
     * Logical types are checked before the base Avro type because they annotate bytes, int or
     * long. For example, an int annotated as a date yields DATE, not INTEGER. Any other
     * non-primitive type, such as record, array, map, enum, union or fixed without a decimal
     * annotation, reaches the default branch. That branch throws MqlSchemaException with the
     * unreduced schema in the message.
     */
    @Override
    public SchemaType getPrimitiveType(Schema schema) {
        Schema primitiveSchema = AvroSchemaUtils.getEffectiveSchema(schema);
        if (AvroSchemaUtils.isDecimal(primitiveSchema)) {
            return SchemaType.DECIMAL;
        } else if (AvroSchemaUtils.isDate(primitiveSchema)) {
            return SchemaType.DATE;
        } else if (AvroSchemaUtils.isTimeMillis(primitiveSchema)) { // TODO check if it's on 32bit ?
            return SchemaType.TIME;
        } else if (AvroSchemaUtils.isTimestampMillis(primitiveSchema)) { // TODO check if it's on 64bit or local ?
            return SchemaType.DATETIME;
        }
        switch (primitiveSchema.getType()) {
        case STRING:
            return SchemaType.STRING;
        case BYTES:
            return SchemaType.BYTES;
        case INT:
            return SchemaType.INTEGER;
        case LONG:
            return SchemaType.LONG;
        case FLOAT:
            return SchemaType.FLOAT;
        case DOUBLE:
            return SchemaType.DOUBLE;
        case BOOLEAN:
            return SchemaType.BOOLEAN;
        case NULL:
            return SchemaType.NULL;
        default:
            throw new MqlSchemaException(Messages.get("MqlSchema.notPrimitive", schema));
        }
    }

    /**
     * The scale is read from the effective form, so a wrapped decimal schema resolves the same way
     * as in getPrimitiveType.
     */
    @Override
    public int getDecimalScale(Schema schema) {
        Schema primitiveSchema = AvroSchemaUtils.getEffectiveSchema(schema);
        return AvroSchemaUtils.getDecimalScale(primitiveSchema);
    }
}
