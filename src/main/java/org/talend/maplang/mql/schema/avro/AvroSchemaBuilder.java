/*
 * Builds Avro schemas from MQL schema descriptions through one shared Avro type builder, and hands
 * out inner builders for records, arrays, maps, unions and enums that all write into that builder.
 * Primitive schemas map straight to Avro types, with decimals, dates, times and timestamps carried
 * as logical-type properties. Record and enum names are kept in sets on the outer instance, so
 * generated names don't clash and name lookups succeed only for names registered here. Record
 * fields whose names Avro rejects get a readable unique name plus a custom property holding the
 * DSQL or original name. Optional fields are wrapped in a union with null, while non-optional ones
 * are unwrapped from such a union.
 */
package org.talend.maplang.mql.schema.avro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.SchemaParseException;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.schema.SchemaBuilder;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;
import org.talend.maplang.mql.schema.impl.PrimitiveMqlSchema;

/**
 * Schema builder implementation for Avro.
 */
public class AvroSchemaBuilder implements SchemaBuilder<Schema> {

    /**
     * Used when the primitive schema defines no scale; since 18 is not below DEFAULT_PRECISION,
     * the decimal then gets precision 18 + 18 = 36.
     */
    private static final int DEFAULT_SCALE = 18;
    /**
     * Every decimal whose scale is below it gets this precision; the primitive schema's own precision
     * is never read.
     */
    private static final int DEFAULT_PRECISION = 18;

    /**
     * Shared by every inner builder, so a named type created through one builder can later be
     * referenced by name through type(name).
     */
    private org.apache.avro.SchemaBuilder.TypeBuilder<Schema> typeBuilder;

    /**
     * Base names for generated record and enum names, and the fallback name for field names that
     * can't be made readable.
     */
    private static final String RECORD_NAME = "Record";
    private static final String ENUM_NAME = "Enum";
    private static final String FIELD_NAME = "field";

    private static final String DEFAULT_SEP = "_";

    /**
     * Names registered by this instance; getSchema, getRecord and getEnum return null for any name
     * absent from these sets.
     */
    private Set<String> enumNames = new HashSet<String>();
    private Set<String> recordNames = new HashSet<String>();

    /**
     * Property keys written on renamed fields; when null, field() falls back to "talend.dsql.name"
     * and "talend.original.name".
     */
    private String dsqlNameProp;
    private String originalNameProp;

    public AvroSchemaBuilder() {
        this(null, null);
    }

    public AvroSchemaBuilder(String dsqlNameProp, String originalNameProp) {
        typeBuilder = org.apache.avro.SchemaBuilder.builder();
        this.dsqlNameProp = dsqlNameProp;
        this.originalNameProp = originalNameProp;
    }

    @Override
    public Schema getSchema(String name) {
        // Checking the sets first means an unregistered name yields null instead of being handed
        // to type(name).
        return recordNames.contains(name) || enumNames.contains(name) ? typeBuilder.type(name) : null;
    }

    private String getUniqueAvroName(String name, Set<String> names, org.apache.avro.SchemaBuilder.TypeBuilder<Schema> typeBuilder, boolean forceIndex) {
        return getUniqueAvroName(name, names, typeBuilder, DEFAULT_SEP, forceIndex);
    }

    private String getUniqueAvroName(String name, Set<String> names, org.apache.avro.SchemaBuilder.TypeBuilder<Schema> typeBuilder, String sep, boolean forceIndex) {
        return getUniqueName(name, names, typeBuilder, sep, forceIndex);
    }

    /**
     * Always indexed, so the first generated enum name is "Enum_1"; only the enumNames set is
     * consulted.
     */
    private String getEnumName(String name) {
        return getUniqueName(name, enumNames, null, DEFAULT_SEP, true);
    }

    /**
     * With forceIndex, "Record" first tries "Record_1", then "Record_2" and so on; without it the
     * bare name is tried first and the next try is "name_2", as index is bumped before reuse. The
     * winner is added to names so it is never handed out twice.
     */
    private String getUniqueName(String name, Set<String> names, org.apache.avro.SchemaBuilder.TypeBuilder<Schema> typeBuilder, String sep, boolean forceIndex) {
        int index = 1;
        String avroName = forceIndex ? name + sep + index : name;
        while (isAlreadyDefined(avroName, names, typeBuilder)) {
            index++;
            avroName = name + sep + index;
        }
        names.add(avroName);
        return avroName;
    }

    /**
     * A name counts as taken if it is in the set or, when a type builder is given, if that builder
     * resolves it; a resolved name is cached into the set, and SchemaParseException means it is
     * unknown.
     */
    private boolean isAlreadyDefined(String name, Set<String> names, org.apache.avro.SchemaBuilder.TypeBuilder<Schema> typeBuilder) {
        if (names.contains(name)) {
            return true;
        }
        if (typeBuilder != null) {
            try {
                typeBuilder.type(name);
                names.add(name);
                return true;
            } catch (SchemaParseException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public Schema getRecord(String name) {
        return recordNames.contains(name) ? typeBuilder.type(name) : null;
    }

    public SchemaBuilder.RecordSchemaBuilder<Schema> record(String name) {
        return new AvroRecordSchemaBuilder(name);
    }

    public SchemaBuilder.ArraySchemaBuilder<Schema> array() {
        return new AvroArraySchemaBuilder();
    }

    public SchemaBuilder.MapSchemaBuilder<Schema> map() {
        return new AvroMapSchemaBuilder();
    }

    public SchemaBuilder.ChoiceSchemaBuilder<Schema> choice() {
        return new AvroUnionSchemaBuilder();
    }

    @Override
    public Schema getEnum(String name) {
        return enumNames.contains(name) ? typeBuilder.type(name) : null;
    }

    public SchemaBuilder.EnumSchemaBuilder<Schema> enumeration(String name) {
        return new AvroEnumSchemaBuilder(name);
    }

    @Override
    public Schema primitive(PrimitiveMqlSchema primitiveMqlSchema) {
        return buildPrimitiveSchema(primitiveMqlSchema);
    }

    @Override
    public Schema unknown() {
        return buildPrimitiveSchema(MqlSchemaConstants.getNullSchema());
    }

    private int getScale(PrimitiveMqlSchema primitiveMqlSchema) {
        return primitiveMqlSchema.isScaleDefined() ? primitiveMqlSchema.getScale() : DEFAULT_SCALE;
    }

    private Schema buildPrimitiveSchema(PrimitiveMqlSchema primitiveMqlSchema) {
        switch (primitiveMqlSchema.getSchemaType()) {

            case BOOLEAN:
                return typeBuilder.booleanType();
            case BYTES:
                return typeBuilder.bytesType();
            case DECIMAL: {
                Schema decimalSchema = typeBuilder.bytesBuilder().prop("logicalType", "decimal").endBytes();
                // For example scale 2 gives precision 18, while scale 20 gives precision 38.
                int scale = getScale(primitiveMqlSchema);
                decimalSchema.addProp("scale", scale);
                // A scale of DEFAULT_PRECISION or more would leave no integer digit, so the precision
                // is then the scale plus DEFAULT_PRECISION.
                decimalSchema.addProp("precision", scale < DEFAULT_PRECISION ? DEFAULT_PRECISION : scale + DEFAULT_PRECISION);
                return decimalSchema;
            }
            case DOUBLE:
                return typeBuilder.doubleType();
            case FLOAT:
                return typeBuilder.floatType();
            case INTEGER:
                return typeBuilder.intType();
            case LONG:
                return typeBuilder.longType();
            case STRING:
                return typeBuilder.stringType();
            case DATE:
                // These follow the Avro logical types: date as days in an int, time-millis as
                // milliseconds in an int, timestamp-millis as milliseconds in a long.
                return typeBuilder.intBuilder().prop("logicalType", "date").endInt();
            case TIME:
                return typeBuilder.intBuilder().prop("logicalType", "time-millis").endInt();
            case DATETIME:
                return typeBuilder.longBuilder().prop("logicalType", "timestamp-millis").endLong();
            case NULL:
                return typeBuilder.nullType();
            default:
                // Any schema type not listed above is rejected as not primitive.
                throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", "PRIMITIVE")); //$NON-NLS-1$
        }

    }

    /**
     * Check if the Schema is wrapped in a optional one. Unwrapped optional schema otherwise.
     * 
     * @param schema
     * @return avro schema or underlying avro schema if wrapped on an optional one.
     */
    private Schema checkOptional(Schema schema) {
        // Used for non-optional record fields, so a nullable union passed in is reduced to its
        // underlying schema.
        if (AvroSchemaUtils.isOptional(schema)) {
            return AvroSchemaUtils.getOptionalSchema(schema);
        }
        return schema;
    }

    /*
     * Wraps a schema as optional one.
     * @param schema
     * @return optional schema
     */
    private Schema wrapAsOptional(Schema schema) {
        // already optional ? return directly
        if (AvroSchemaUtils.isOptional(schema) || schema.getType() == Schema.Type.NULL) {
            // A null schema is returned as is, since a union of null with null would hold the same
            // type twice, which Avro does not allow.
            return schema;
        }
        // union without null union, add null
        if (schema.getType() == Schema.Type.UNION) {
            // union contains null, just continue
            if (AvroSchemaUtils.hasNullAlternative(schema)) {
                return schema;
            }
            // need to create new union
            org.apache.avro.SchemaBuilder.UnionAccumulator<Schema> unionAcc = typeBuilder.unionOf().nullType();
            for (Schema type : schema.getTypes()) {
                unionAcc = unionAcc.and().type(type);
            }
            return unionAcc.endUnion();
        }
        // other types, simple union
        return typeBuilder.unionOf().nullType().and().type(schema).endUnion();
    }

    /**
     * Collects fields in call order on one Avro field assembler; build() closes the record.
     */
    private class AvroRecordSchemaBuilder implements SchemaBuilder.RecordSchemaBuilder<Schema> {

        private org.apache.avro.SchemaBuilder.RecordBuilder<Schema> avroRecordBuilder;
        private org.apache.avro.SchemaBuilder.FieldAssembler<Schema> avroFieldAssembler;
        /**
         * Holds valid field names and names generated for invalid field names, to keep them
         * distinct within this record.
         */
        private Set<String> fieldNames = new HashSet<String>();

        public AvroRecordSchemaBuilder(String name) {
            // Unnamed records get "Record_1", "Record_2" and so on; a given name is registered as
            // given.
            String recordName = (name != null) ? name : getUniqueAvroName(RECORD_NAME, recordNames, null, true);
            if (name != null) {
                recordNames.add(name);
            }
            avroRecordBuilder = typeBuilder.record(recordName);
        }

        @Override
        public SchemaBuilder.RecordSchemaBuilder<Schema> field(int index, String name,
                String originalName, Schema schema, boolean optional) {
            org.apache.avro.SchemaBuilder.FieldBuilder<Schema> fieldBuilder = field(index, name, originalName);
            // An optional field is made nullable, while a non-optional one loses any null wrapper
            // it came with.
            Schema fieldSchema = optional ? wrapAsOptional(schema) : checkOptional(schema);
            // Fields are declared without a default value.
            fieldBuilder.type(fieldSchema).noDefault();
            return this;
        }

        public SchemaBuilder.RecordSchemaBuilder<Schema> field(int index, String name,
                String originalName, String schemaName, boolean optional) {
            org.apache.avro.SchemaBuilder.FieldBuilder<Schema> fieldBuilder = field(index, name, originalName);
            // Refers to a named type already defined through the shared type builder, which
            // resolves it by name.
            fieldBuilder.type(schemaName).noDefault();
            return this;
        }

        protected org.apache.avro.SchemaBuilder.FieldBuilder<Schema> field(int index, String name, String originalName) {
            // One assembler is created on first use and reused, so every field lands in the same
            // record.
            if (avroFieldAssembler == null) {
                avroFieldAssembler = avroRecordBuilder.fields();
            }
            // Escaped names are unescaped before being checked against the Avro naming rules.
            String fieldName = DslEscapeUtils.isEscaped(name) ? DslEscapeUtils.unescape(name) : name;
            String avroName;
            // A caller-supplied original name that differs from the field name is kept even when
            // the field name is valid.
            boolean needCustomPropForOriginalName = originalName != null && !fieldName.equals(originalName);
            boolean needCustomPropForDsqlName = false;
            if (AvroUtils.isValidAvroName(fieldName)) {
                avroName = fieldName;
                fieldNames.add(avroName);
            } else {
                // When nothing readable can be made of the name, the column position is appended,
                // one-based: index 0 gives "field_1". If that is already used in this record, the
                // next try is "field_1_2".
                String readableAvroName = AvroUtils.toReadableAvroName(fieldName, FIELD_NAME);
                if (FIELD_NAME.equals(readableAvroName)) {
                    // name is not readable by avro, add index of the column
                    readableAvroName += (DEFAULT_SEP + (index + 1));
                }
                avroName = AvroSchemaBuilder.this.getUniqueAvroName(readableAvroName, fieldNames, null, false);
                // A name valid in DSQL only needs the DSQL-name property, while any other name
                // needs the original-name property so the value can still be found.
                if (DslEscapeUtils.isValidDsqlFieldName(fieldName)) {
                    // we need only to set the dsql name property
                    needCustomPropForDsqlName = true;
                } else {
                    // we need to set the original name to be able to retrieve the value
                    needCustomPropForOriginalName = true;
                }
            }
            org.apache.avro.SchemaBuilder.FieldBuilder<Schema> avroFieldBuilder = avroFieldAssembler.name(avroName);

            if(needCustomPropForOriginalName) {
                // The caller's original name wins; otherwise the unescaped field name is stored.
                String customPropValue = originalName != null ? originalName : fieldName; 
                String propName = originalNameProp != null ? originalNameProp : "talend.original.name";
                avroFieldBuilder.prop(propName, customPropValue);
            }
            if(needCustomPropForDsqlName) {
                String customPropValue = fieldName;
                String propName = dsqlNameProp != null ? dsqlNameProp : "talend.dsql.name";
                avroFieldBuilder.prop(propName, customPropValue);
            }
            return avroFieldBuilder;
        }

        @Override
        public Schema build() {
            // Opening the assembler here lets a record with no fields still be built.
            if (avroFieldAssembler == null) {
                // ensure that fields() method is called even if there is no field configured
                avroFieldAssembler = avroRecordBuilder.fields();
            }
            return avroFieldAssembler.endRecord();
        }
    }

    /**
     * build() returns the schema from the last items call, or null when items was never called.
     */
    private class AvroArraySchemaBuilder implements SchemaBuilder.ArraySchemaBuilder<Schema> {

        private org.apache.avro.SchemaBuilder.ArrayBuilder<Schema> avroArrayBuilder;
        private Schema arraySchema;

        public AvroArraySchemaBuilder() {
            avroArrayBuilder = AvroSchemaBuilder.this.typeBuilder.array();
        }

        @Override
        public SchemaBuilder.ArraySchemaBuilder<Schema> items(Schema schema) {
            arraySchema = avroArrayBuilder.items(schema);
            return this;
        }

        public SchemaBuilder.ArraySchemaBuilder<Schema> items(String schemaName) {
            arraySchema = avroArrayBuilder.items().type(schemaName);
            return this;
        }

        @Override
        public Schema build() {
            return arraySchema;
        }

    }

    /**
     * Only the value schema is given, since Avro map keys are always strings; build() returns null
     * before any values call.
     */
    private class AvroMapSchemaBuilder implements SchemaBuilder.MapSchemaBuilder<Schema> {

        private org.apache.avro.SchemaBuilder.MapBuilder<Schema> avroMapBuilder;
        private Schema mapSchema;

        public AvroMapSchemaBuilder() {
            avroMapBuilder = AvroSchemaBuilder.this.typeBuilder.map();
        }

        @Override
        public SchemaBuilder.MapSchemaBuilder<Schema> values(Schema schema) {
            mapSchema = avroMapBuilder.values(schema);
            return this;
        }

        public SchemaBuilder.MapSchemaBuilder<Schema> values(String schemaName) {
            mapSchema = avroMapBuilder.values().type(schemaName);
            return this;
        }

        @Override
        public Schema build() {
            return mapSchema;
        }
    }

    private class AvroUnionSchemaBuilder implements SchemaBuilder.ChoiceSchemaBuilder<Schema> {

        private org.apache.avro.SchemaBuilder.BaseTypeBuilder<org.apache.avro.SchemaBuilder.UnionAccumulator<Schema>> avroUnionBuilder;
        private org.apache.avro.SchemaBuilder.UnionAccumulator<Schema> unionAccumulator;
        /**
         * Avro types already added, used to drop a second alternative of the same primitive type.
         */
        private Set<Schema.Type> primitiveTypes = new HashSet<>();

        public AvroUnionSchemaBuilder() {
            avroUnionBuilder = AvroSchemaBuilder.this.typeBuilder.unionOf();
        }

        /**
         * Only the Avro type is compared, not any logical type, so an int date added after a plain
         * int counts as a duplicate.
         */
        private boolean isPrimitive(Schema.Type type) {
            switch (type) {
                case BOOLEAN:
                case BYTES:
                case DOUBLE:
                case FLOAT:
                case INT:
                case LONG:
                case STRING:
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public SchemaBuilder.ChoiceSchemaBuilder<Schema> addType(Schema schema) {
            // avoid to add two primitive type schemas.
            Schema.Type schemaType = schema.getType();
            // Adding string, int, string keeps only string and int; records, arrays, maps, enums
            // and null skip this check.
            if (isPrimitive(schemaType)) {
                if (primitiveTypes.contains(schemaType)) {
                    // ignore
                    return this;
                } else {
                    primitiveTypes.add(schemaType);
                }
            }

            // The first alternative starts the accumulator, and each later one is chained through
            // and().
            if (unionAccumulator == null) {
                unionAccumulator = avroUnionBuilder.type(schema);
            } else {
                unionAccumulator = unionAccumulator.and().type(schema);
            }
            return this;
        }

        /**
         * Named references are added without the duplicate check.
         */
        public SchemaBuilder.ChoiceSchemaBuilder<Schema> addType(String schemaName) {
            if (unionAccumulator == null) {
                unionAccumulator = avroUnionBuilder.type(schemaName);
            } else {
                unionAccumulator = unionAccumulator.and().type(schemaName);
            }
            return this;
        }

        @Override
        public Schema build() {
            // A union with no alternatives is refused with an MqlSchemaException.
            if (unionAccumulator == null) {
                throw new MqlSchemaException(Messages.getMessage("MqlSchema.emptyUnion"));
            }
            return unionAccumulator.endUnion();
        }

    }

    private class AvroEnumSchemaBuilder implements SchemaBuilder.EnumSchemaBuilder<Schema> {

        private org.apache.avro.SchemaBuilder.EnumBuilder<Schema> avroEnumBuilder;
        private List<String> symbols;

        public AvroEnumSchemaBuilder(String name) {
            symbols = new ArrayList<String>();
            // Unnamed enums get "Enum_1", "Enum_2" and so on; a given name is registered as given.
            String enumName = (name != null) ? name : getEnumName(ENUM_NAME);
            if (name != null) {
                enumNames.add(name);
            }
            avroEnumBuilder = typeBuilder.enumeration(enumName);
        }

        @Override
        public SchemaBuilder.EnumSchemaBuilder<Schema> symbolType(Schema schema) {
            // Records the symbols' Avro type name, such as "string", in the "talend.data.type"
            // property.
            avroEnumBuilder.prop("talend.data.type", schema.getType().getName());
            return this;
        }

        public SchemaBuilder.EnumSchemaBuilder<Schema> symbol(String symbol) {
            symbols.add(symbol);
            return this;
        }

        @Override
        public Schema build() {
            // Symbols keep the order in which they were added.
            return avroEnumBuilder.symbols(symbols.toArray(new String[symbols.size()]));
        }
    }

}
