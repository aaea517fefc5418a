package org.talend.maplang.mql.schema.yaml;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.mql.schema.SchemaBuilder;
import org.talend.maplang.mql.schema.impl.PrimitiveMqlSchema;

/**
 * Builds YAML schemas from MQL schemas (through CustomSchemaBuilder). A schema already started
 * (a recursive record) is referred to by its name.
 */
public class YamlSchemaBuilder implements SchemaBuilder<YamlSchema> {

    /** The records and enums built, by name */
    private Map<String, YamlSchema> namedSchemas = new HashMap<>();

    @Override
    public YamlSchema getSchema(String id) {
        return namedSchemas.get(id);
    }

    @Override
    public YamlSchema getRecord(String id) {
        YamlSchema schema = namedSchemas.get(id);
        return schema != null && YamlSchema.RECORD.equals(schema.getType()) ? schema : null;
    }

    @Override
    public RecordSchemaBuilder<YamlSchema> record(String id) {
        YamlSchema recordSchema = new YamlSchema(YamlSchema.RECORD).setName(id);
        register(recordSchema);
        return new RecordSchemaBuilder<YamlSchema>() {

            @Override
            public RecordSchemaBuilder<YamlSchema> field(int index, String name, String originalName,
                    YamlSchema fieldSchema, boolean optional) {
                recordSchema.getFields().add(new YamlSchema.Field(name, originalName, optional, fieldSchema));
                return this;
            }

            @Override
            public RecordSchemaBuilder<YamlSchema> field(int index, String name, String originalName,
                    String fieldSchemaId, boolean optional) {
                return field(index, name, originalName, reference(fieldSchemaId), optional);
            }

            @Override
            public YamlSchema build() {
                return recordSchema;
            }
        };
    }

    @Override
    public ArraySchemaBuilder<YamlSchema> array() {
        YamlSchema arraySchema = new YamlSchema(YamlSchema.ARRAY);
        return new ArraySchemaBuilder<YamlSchema>() {

            @Override
            public ArraySchemaBuilder<YamlSchema> items(YamlSchema itemsSchema) {
                arraySchema.setItems(itemsSchema);
                return this;
            }

            @Override
            public ArraySchemaBuilder<YamlSchema> items(String itemsSchemaId) {
                return items(reference(itemsSchemaId));
            }

            @Override
            public YamlSchema build() {
                return arraySchema;
            }
        };
    }

    @Override
    public MapSchemaBuilder<YamlSchema> map() {
        YamlSchema mapSchema = new YamlSchema(YamlSchema.MAP);
        return new MapSchemaBuilder<YamlSchema>() {

            @Override
            public MapSchemaBuilder<YamlSchema> values(YamlSchema valuesSchema) {
                mapSchema.setValues(valuesSchema);
                return this;
            }

            @Override
            public MapSchemaBuilder<YamlSchema> values(String valuesSchemaId) {
                return values(reference(valuesSchemaId));
            }

            @Override
            public YamlSchema build() {
                return mapSchema;
            }
        };
    }

    @Override
    public ChoiceSchemaBuilder<YamlSchema> choice() {
        YamlSchema choiceSchema = new YamlSchema(YamlSchema.CHOICE);
        return new ChoiceSchemaBuilder<YamlSchema>() {

            @Override
            public ChoiceSchemaBuilder<YamlSchema> addType(YamlSchema typeSchema) {
                choiceSchema.getTypes().add(typeSchema);
                return this;
            }

            @Override
            public ChoiceSchemaBuilder<YamlSchema> addType(String typeSchemaId) {
                return addType(reference(typeSchemaId));
            }

            @Override
            public YamlSchema build() {
                return choiceSchema;
            }
        };
    }

    @Override
    public YamlSchema getEnum(String id) {
        YamlSchema schema = namedSchemas.get(id);
        return schema != null && YamlSchema.ENUM.equals(schema.getType()) ? schema : null;
    }

    @Override
    public EnumSchemaBuilder<YamlSchema> enumeration(String id) {
        YamlSchema enumSchema = new YamlSchema(YamlSchema.ENUM).setName(id);
        register(enumSchema);
        return new EnumSchemaBuilder<YamlSchema>() {

            @Override
            public EnumSchemaBuilder<YamlSchema> symbolType(YamlSchema symbolSchema) {
                enumSchema.setSymbolType(symbolSchema);
                return this;
            }

            @Override
            public EnumSchemaBuilder<YamlSchema> symbol(String symbol) {
                enumSchema.getSymbols().add(symbol);
                return this;
            }

            @Override
            public YamlSchema build() {
                return enumSchema;
            }
        };
    }

    @Override
    public YamlSchema primitive(PrimitiveMqlSchema primitiveSchema) {
        YamlSchema schema = new YamlSchema(YamlSchemaContentProvider.getPrimitiveTypeName(primitiveSchema.getSchemaType()));
        if (primitiveSchema.isDecimal() && primitiveSchema.isScaleDefined()) {
            schema.setScale(primitiveSchema.getScale());
        }
        return schema;
    }

    /**
     * The values of unknown type keep the "unknown" type.
     */
    @Override
    public YamlSchema unknown() {
        return new YamlSchema(YamlSchema.UNKNOWN);
    }

    private void register(YamlSchema schema) {
        if (schema.getName() != null) {
            namedSchemas.put(schema.getName(), schema);
        }
    }

    private YamlSchema reference(String name) {
        return new YamlSchema(name).setReferencedSchema(namedSchemas.get(name));
    }
}
