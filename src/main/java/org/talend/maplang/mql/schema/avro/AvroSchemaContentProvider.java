/*
 * Adapts Avro Schema objects to the SchemaContentProvider interface, so generic MQL schema code
 * can ask about records, arrays, maps, unions, enums and primitives without knowing Avro. Nearly
 * every query first unwraps an optional type, meaning a union of null and exactly one other type,
 * so an optional field's schema answers like its non-null branch. Field lookups by name go through
 * AvroSchemaUtils with the SchemaNamesConfig given at construction, which names the properties
 * holding dsql and original names. Choice queries, on unions that are not optional, count and
 * index only their non-null branches. Logical types are mapped to MQL primitive types before the
 * raw Avro type is considered.
 */
package org.talend.maplang.mql.schema.avro;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.apache.avro.SchemaBuilder;
import org.talend.maplang.mql.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.schema.SchemaContentProvider;
import org.talend.maplang.mql.schema.SchemaNamesConfig;

public class AvroSchemaContentProvider implements SchemaContentProvider<Schema> {

    /**
     * Property whose value on an enum schema, such as "long", gives the type of its symbols; it
     * always keeps the default here.
     */
    private String enumSymbolTypeProp = AvroSchemaUtils.DEFAULT_ENUM_SYMBOL_TYPE;

    /**
     * Supplies the dsql-name property and the original-name properties used when fields are looked
     * up by name.
     */
    private SchemaNamesConfig avroConfig;

    public AvroSchemaContentProvider(SchemaNamesConfig avroConfig) {
        this.avroConfig = avroConfig;
    }

    @Override
    public boolean hasName(Schema schema) {
        // Only records and enums count as named here; an optional record also counts, because
        // isRecord cleans the schema first.
        return isRecord(schema) || isEnum(schema);
    }

    @Override
    public String getName(Schema schema, boolean qualifiedName) {
        Schema cleanedSchema = internalClean(schema);
        // For a record Person in namespace a.b, the qualified form is "a.b.Person" and the short
        // form is "Person".
        return qualifiedName ? cleanedSchema.getFullName() : cleanedSchema.getName();
    }

    @Override
    public boolean isRecord(Schema schema) {
        return internalClean(schema).getType() == Schema.Type.RECORD;
    }

    @Override
    public boolean isArray(Schema schema) {
        return internalClean(schema).getType() == Schema.Type.ARRAY;
    }

    @Override
    public boolean isMap(Schema schema) {
        return internalClean(schema).getType() == Schema.Type.MAP;
    }

    @Override
    public boolean isChoice(Schema schema) {
        Schema cleanedSchema = internalClean(schema);
        // Cleaning has already unwrapped any null-plus-one-type union, so only unions that are not
        // optional are reported as choices.
        return AvroSchemaUtils.isChoice(cleanedSchema);
    }

    @Override
    public boolean isEnum(Schema schema) {
        return internalClean(schema).getType() == Schema.Type.ENUM;
    }

    @Override
    public boolean isPrimitive(Schema schema) {
        // A logical type such as a date or a decimal counts as primitive through its underlying
        // Avro type.
        switch (internalClean(schema).getType()) {
            case BOOLEAN:
            case BYTES:
            case DOUBLE:
            case FLOAT:
            case INT:
            case LONG:
            case STRING:
            case NULL:
                return true;
            default:
                return false;
        }
    }

    @Override
    public List<String> getFieldNames(Schema schema) {
        // Names come in declaration order, which is the order that getFieldIndex positions refer
        // to.
        return internalClean(schema).getFields().stream().map(f -> f.name()).collect(Collectors.toList());
    }

    @Override
    public Schema getFieldSchema(Schema schema, String name) {
        // The name may be escaped, in which case it is matched against original names (see
        // AvroSchemaUtils.getField); the returned schema is the raw field schema and may still be
        // an optional union.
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
        // The field's own schema is tested, so a field typed as a union of null and string is
        // optional; an unknown field gives false rather than an error.
        return field != null ? AvroSchemaUtils.isOptional(field.schema()) : false;
    }

    @Override
    public String getDsqlFieldName(Schema schema, String fieldname) {
        Schema recordSchema = internalClean(schema);
        // Unlike getFieldSchema, this matches only the plain Avro field name, with no unescaping
        // and no dsql-name lookup.
        Field field = recordSchema.getField(fieldname);
        if (field != null) {
            return AvroUtils.getDsqlName(field, avroConfig.getDsqlNameProp());
        }
        return null;
    }

    @Override
    public String getOriginalFieldName(Schema schema, String fieldname) {
        Schema recordSchema = internalClean(schema);
        Field field = recordSchema.getField(fieldname);
        if (field != null) {
            return AvroUtils.getOriginalName(field, avroConfig.getOriginalNameProps());
        }
        return null;
    }

    /**
     * Protected hook that all type queries go through, so subclasses can change how wrappers are
     * stripped; clean does its own unwrapping and does not use it.
     */
    protected Schema internalClean(Schema schema) {
        return removeOptionalIfNeeded(schema);
    }

    @Override
    public Schema clean(Schema schema) {
        return removeOptionalIfNeeded(schema);
    }

    /**
     * Only a union of exactly null and one other type is unwrapped; a union of null, int and
     * string comes back unchanged and is treated as a choice.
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
        Schema keySchema = SchemaBuilder.builder().stringType();
        // The map's value type is unwrapped too, so a map of optional longs yields an entry whose
        // value field is a plain long.
        Schema valueSchema = internalClean(cleanedSchema.getValueType());
        // Each call builds a new record named "entry" with a string key field (Avro map keys are
        // strings) and a value field, neither with a default.
        return SchemaBuilder.builder().record("entry").fields().name("key").type(keySchema).noDefault().name("value")
                .type(valueSchema).noDefault().endRecord();
    }

    @Override
    public int getNbrOfAlternatives(Schema schema) {
        Schema cleanedSchema = internalClean(schema);
        if (!AvroSchemaUtils.isChoice(cleanedSchema)) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.notUnion", cleanedSchema));
        }
        // Null branches are not counted, so a union of null, int and string has 2 alternatives.
        return (int) cleanedSchema.getTypes().stream().filter(t -> t.getType() != Type.NULL).count();
    }

    @Override
    public Schema getAlternativeSchema(Schema schema, int alternativeIndex) {
        Schema cleanedSchema = internalClean(schema);
        if (!AvroSchemaUtils.isChoice(cleanedSchema)) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.notUnion", cleanedSchema));
        }
        // TODO: be careful regarding the case the alternative holds a
        // second level union, and unions of enums.
        List<Schema> types = cleanedSchema.getTypes().stream().filter(t -> t.getType() != Type.NULL)
                .collect(Collectors.toList());
        // The index refers to non-null branches only, matching getNbrOfAlternatives: for a union
        // of null, int and string, index 0 is int and 1 is string; an index outside that range
        // makes List.get throw.
        return types.get(alternativeIndex);
    }

    @Override
    public Schema getSymbolType(Schema schema) {
        Schema checkedSchema = internalClean(schema);
        // If the property holds "long", the symbols are LONG; a name getSchemaType does not know
        // throws; without the property, symbols are strings.
        if (AvroSchemaUtils.hasCustomProp(checkedSchema, enumSymbolTypeProp)) {
            String enumSymbolTypeStr = AvroSchemaUtils.getCustomProp(checkedSchema, enumSymbolTypeProp);
            Type schemaType = AvroSchemaUtils.getSchemaType(enumSymbolTypeStr);
            return Schema.create(schemaType);
        } else {
            return AvroSchemaUtils.STRING_SCHEMA;
        }
    }

    @Override
    public List<String> getSymbols(Schema schema) {
        // Read-only view, so callers cannot change the enum's symbol list through it.
        return Collections.unmodifiableList(internalClean(schema).getEnumSymbols());
    }

    @Override
    public SchemaType getPrimitiveType(Schema schema) {
        Schema checkedSchema = internalClean(schema);
        // Logical types are tested before the base type, so an int schema with logicalType date
        // reports DATE rather than INTEGER.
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
                // The message shows the schema as passed in, before cleaning.
                throw new MqlSchemaException(Messages.getMessage("MqlSchema.notPrimitive", schema));
        }
    }

    @Override
    public boolean hasDecimalScale(Schema schema) {
        Schema checkedSchema = internalClean(schema);
        // True only for a decimal logical type that also carries a scale property.
        return AvroSchemaUtils.isDecimalScaleDefined(checkedSchema);
    }

    @Override
    public int getDecimalScale(Schema schema) {
        Schema checkedSchema = internalClean(schema);
        // Gives 0 when the schema is not a decimal or has no scale property.
        return AvroSchemaUtils.getDecimalScale(checkedSchema);
    }
}
