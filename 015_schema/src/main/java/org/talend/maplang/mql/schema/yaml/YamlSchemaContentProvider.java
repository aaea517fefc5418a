package org.talend.maplang.mql.schema.yaml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.talend.maplang.mql.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.schema.SchemaContentProvider;

/**
 * Gives the MQL schema builder the content of YAML schemas.
 */
public class YamlSchemaContentProvider implements SchemaContentProvider<YamlSchema> {

    /** The primitive type names of the YAML schemas, in the order of their MQL types */
    private static final List<String> PRIMITIVE_TYPES = Arrays.asList("string", "boolean", "int", "long", "float",
            "double", YamlSchema.DECIMAL, "bytes", "date", "time", "datetime", "null");

    private static final SchemaType[] MQL_PRIMITIVE_TYPES = { SchemaType.STRING, SchemaType.BOOLEAN,
            SchemaType.INTEGER, SchemaType.LONG, SchemaType.FLOAT, SchemaType.DOUBLE, SchemaType.DECIMAL,
            SchemaType.BYTES, SchemaType.DATE, SchemaType.TIME, SchemaType.DATETIME, SchemaType.NULL };

    private static final List<String> COMPLEX_TYPES = Arrays.asList(YamlSchema.RECORD, YamlSchema.ARRAY,
            YamlSchema.MAP, YamlSchema.CHOICE, YamlSchema.ENUM, YamlSchema.UNKNOWN);

    /**
     * @return true for a type keyword or a primitive type name (any other type names a record or
     *         an enum)
     */
    static boolean isKnownType(String type) {
        return COMPLEX_TYPES.contains(type) || PRIMITIVE_TYPES.contains(type);
    }

    /**
     * @return the YAML name of a primitive MQL type
     */
    static String getPrimitiveTypeName(SchemaType schemaType) {
        return PRIMITIVE_TYPES.get(Arrays.asList(MQL_PRIMITIVE_TYPES).indexOf(schemaType));
    }

    @Override
    public boolean hasName(YamlSchema schema) {
        return schema.getName() != null;
    }

    @Override
    public String getName(YamlSchema schema, boolean withDefault) {
        return schema.getName();
    }

    @Override
    public boolean isRecord(YamlSchema schema) {
        return YamlSchema.RECORD.equals(schema.getType());
    }

    @Override
    public boolean isArray(YamlSchema schema) {
        return YamlSchema.ARRAY.equals(schema.getType());
    }

    @Override
    public boolean isMap(YamlSchema schema) {
        return YamlSchema.MAP.equals(schema.getType());
    }

    @Override
    public boolean isChoice(YamlSchema schema) {
        return YamlSchema.CHOICE.equals(schema.getType());
    }

    @Override
    public boolean isEnum(YamlSchema schema) {
        return YamlSchema.ENUM.equals(schema.getType());
    }

    @Override
    public boolean isPrimitive(YamlSchema schema) {
        return PRIMITIVE_TYPES.contains(schema.getType());
    }

    @Override
    public boolean isUnknown(YamlSchema schema) {
        return YamlSchema.UNKNOWN.equals(schema.getType());
    }

    @Override
    public boolean isRefByName(YamlSchema schema) {
        return schema.getReferencedSchema() != null;
    }

    @Override
    public String getRefName(YamlSchema schema) {
        return schema.getType();
    }

    @Override
    public YamlSchema getReferencedSchema(YamlSchema schema, String name) {
        return schema.getReferencedSchema();
    }

    @Override
    public List<String> getFieldNames(YamlSchema schema) {
        List<String> fieldNames = new ArrayList<>();
        for (YamlSchema.Field field : schema.getFields()) {
            fieldNames.add(field.getName());
        }
        return fieldNames;
    }

    @Override
    public YamlSchema getFieldSchema(YamlSchema schema, String fieldName) {
        YamlSchema.Field field = schema.getField(fieldName);
        return field != null ? field.getSchema() : null;
    }

    @Override
    public int getFieldIndex(YamlSchema schema, String fieldName) {
        return getFieldNames(schema).indexOf(fieldName);
    }

    /**
     * The field names of a YAML schema are the names the scripts use.
     */
    @Override
    public String getDsqlFieldName(YamlSchema schema, String fieldName) {
        return fieldName;
    }

    @Override
    public String getOriginalFieldName(YamlSchema schema, String fieldName) {
        YamlSchema.Field field = schema.getField(fieldName);
        return field != null ? field.getOriginalName() : null;
    }

    @Override
    public boolean isOptionalField(YamlSchema schema, String fieldName) {
        YamlSchema.Field field = schema.getField(fieldName);
        return field != null && field.isOptional();
    }

    /**
     * A YAML schema carries nothing to clean.
     */
    @Override
    public YamlSchema clean(YamlSchema schema) {
        return schema;
    }

    @Override
    public YamlSchema getElementType(YamlSchema schema) {
        return schema.getItems();
    }

    @Override
    public YamlSchema getValueType(YamlSchema schema) {
        return schema.getValues();
    }

    /**
     * The entries of a map are records of a string "key" and a "value" of the values schema.
     */
    @Override
    public YamlSchema getMapEntrySchema(YamlSchema schema) {
        YamlSchema entrySchema = new YamlSchema(YamlSchema.RECORD);
        entrySchema.getFields().add(new YamlSchema.Field("key", null, false, new YamlSchema("string")));
        entrySchema.getFields().add(new YamlSchema.Field("value", null, false, schema.getValues()));
        return entrySchema;
    }

    @Override
    public int getNbrOfAlternatives(YamlSchema schema) {
        return schema.getTypes().size();
    }

    @Override
    public YamlSchema getAlternativeSchema(YamlSchema schema, int index) {
        return schema.getTypes().get(index);
    }

    @Override
    public YamlSchema getSymbolType(YamlSchema schema) {
        return schema.getSymbolType();
    }

    @Override
    public List<String> getSymbols(YamlSchema schema) {
        return schema.getSymbols();
    }

    @Override
    public SchemaType getPrimitiveType(YamlSchema schema) {
        return MQL_PRIMITIVE_TYPES[PRIMITIVE_TYPES.indexOf(schema.getType())];
    }

    @Override
    public boolean hasDecimalScale(YamlSchema schema) {
        return schema.getScale() != null;
    }

    @Override
    public int getDecimalScale(YamlSchema schema) {
        return schema.getScale();
    }
}
