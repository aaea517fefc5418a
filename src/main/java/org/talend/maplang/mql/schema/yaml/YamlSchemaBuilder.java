/*
 * Creates YamlSchema nodes for the SchemaBuilder interface through one fluent builder per kind,
 * each filling a single node and returning it from build(). The record and enum builders are inner
 * classes so that build() can register a named node in this builder's maps, which getSchema,
 * getRecord and getEnum then search by name. The array, map and choice builders are static and
 * register nothing. A schema given by id becomes a node whose type is that id, so it is a
 * reference unless the id is a kind or primitive name. A name is registered only at build(), so a
 * lookup before that returns null.
 */
package org.talend.maplang.mql.schema.yaml;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.talend.maplang.mql.schema.SchemaBuilder;
import org.talend.maplang.mql.schema.impl.PrimitiveMqlSchema;

/**
 * Schema builder implementation for YAML schemas. A schema given by id is a reference to the
 * record or enum of that name.
 */
public class YamlSchemaBuilder implements SchemaBuilder<YamlSchema> {

    /**
     * Named records and enums built so far, by name.
     */
    private Map<String, YamlSchema> records = new HashMap<>();
    /**
     * Registration is a plain put, so building a second record or enum with a name already used
     * replaces the first in its map.
     */
    private Map<String, YamlSchema> enums = new HashMap<>();

    @Override
    public YamlSchema getSchema(String id) {
        // Records are searched first: when a record and an enum share a name, the record is
        // returned, and null comes back when neither exists.
        YamlSchema record = getRecord(id);
        return record != null ? record : getEnum(id);
    }

    @Override
    public YamlSchema getRecord(String id) {
        return records.get(id);
    }

    @Override
    public RecordSchemaBuilder<YamlSchema> record(String id) {
        return new YamlRecordSchemaBuilder(id);
    }

    @Override
    public ArraySchemaBuilder<YamlSchema> array() {
        return new YamlArraySchemaBuilder();
    }

    @Override
    public MapSchemaBuilder<YamlSchema> map() {
        return new YamlMapSchemaBuilder();
    }

    @Override
    public ChoiceSchemaBuilder<YamlSchema> choice() {
        return new YamlChoiceSchemaBuilder();
    }

    @Override
    public YamlSchema getEnum(String id) {
        return enums.get(id);
    }

    @Override
    public EnumSchemaBuilder<YamlSchema> enumeration(String id) {
        return new YamlEnumSchemaBuilder(id);
    }

    /**
     * The lower-case name of the schema type; a decimal keeps its scale when it has one.
     */
    @Override
    public YamlSchema primitive(PrimitiveMqlSchema primitiveSchema) {
        // For example SchemaType DATETIME becomes "datetime"; Locale.ROOT keeps the lower-casing
        // the same whatever the default locale, which matters for letters such as I.
        YamlSchema schema = new YamlSchema(primitiveSchema.getSchemaType().name().toLowerCase(Locale.ROOT));
        // The scale is copied only for a decimal that defines one; otherwise it stays null, which
        // the content provider reads as no scale.
        if (primitiveSchema.isDecimal() && primitiveSchema.isScaleDefined()) {
            schema.setScale(primitiveSchema.getScale());
        }
        return schema;
    }

    @Override
    public YamlSchema unknown() {
        return new YamlSchema(YamlSchema.UNKNOWN);
    }

    /**
     * Not static, so that build() can reach the enclosing builder's records map.
     */
    private class YamlRecordSchemaBuilder implements RecordSchemaBuilder<YamlSchema> {
        private YamlSchema record = new YamlSchema(YamlSchema.RECORD);

        YamlRecordSchemaBuilder(String name) {
            record.setName(name);
        }

        /**
         * The index is ignored: fields are kept in call order, which is the order getFieldIndex
         * reports. For example name "id" with original "ID" stores "ID", while "id" with "id"
         * stores null.
         */
        @Override
        public RecordSchemaBuilder<YamlSchema> field(int index, String name, String originalName, YamlSchema fieldSchema,
                boolean optional) {
            // The original name is kept only when it differs from the name.
            record.addField(new YamlSchema.Field(name, name.equals(originalName) ? null : originalName, optional, fieldSchema));
            return this;
        }

        @Override
        public RecordSchemaBuilder<YamlSchema> field(int index, String name, String originalName, String fieldSchemaId,
                boolean optional) {
            // The id becomes a node of that type: "string" gives a primitive, while a record name
            // gives a reference resolved later by name.
            return field(index, name, originalName, new YamlSchema(fieldSchemaId), optional);
        }

        @Override
        public YamlSchema build() {
            // An unnamed record is returned without being registered.
            if (record.getName() != null) {
                records.put(record.getName(), record);
            }
            return record;
        }
    }

    private static class YamlArraySchemaBuilder implements ArraySchemaBuilder<YamlSchema> {
        private YamlSchema array = new YamlSchema(YamlSchema.ARRAY);

        @Override
        public ArraySchemaBuilder<YamlSchema> items(YamlSchema itemsSchema) {
            // If items is never called, the array is built with null items.
            array.setItems(itemsSchema);
            return this;
        }

        @Override
        public ArraySchemaBuilder<YamlSchema> items(String itemsSchemaId) {
            return items(new YamlSchema(itemsSchemaId));
        }

        @Override
        public YamlSchema build() {
            return array;
        }
    }

    private static class YamlMapSchemaBuilder implements MapSchemaBuilder<YamlSchema> {
        private YamlSchema map = new YamlSchema(YamlSchema.MAP);

        @Override
        public MapSchemaBuilder<YamlSchema> values(YamlSchema valuesSchema) {
            map.setValues(valuesSchema);
            return this;
        }

        @Override
        public MapSchemaBuilder<YamlSchema> values(String valuesSchemaId) {
            return values(new YamlSchema(valuesSchemaId));
        }

        @Override
        public YamlSchema build() {
            return map;
        }
    }

    private static class YamlChoiceSchemaBuilder implements ChoiceSchemaBuilder<YamlSchema> {
        /**
         * A choice built without any addType call has an empty types list.
         */
        private YamlSchema choice = new YamlSchema(YamlSchema.CHOICE);

        @Override
        public ChoiceSchemaBuilder<YamlSchema> addType(YamlSchema typeSchema) {
            choice.addType(typeSchema);
            return this;
        }

        @Override
        public ChoiceSchemaBuilder<YamlSchema> addType(String typeSchemaId) {
            return addType(new YamlSchema(typeSchemaId));
        }

        @Override
        public YamlSchema build() {
            return choice;
        }
    }

    /**
     * Not static, so that build() can reach the enclosing builder's enums map.
     */
    private class YamlEnumSchemaBuilder implements EnumSchemaBuilder<YamlSchema> {
        private YamlSchema enumeration = new YamlSchema(YamlSchema.ENUM);

        YamlEnumSchemaBuilder(String name) {
            enumeration.setName(name);
        }

        @Override
        public EnumSchemaBuilder<YamlSchema> symbolType(YamlSchema symbolSchema) {
            // If symbolType is never called, the symbol type stays null.
            enumeration.setSymbolType(symbolSchema);
            return this;
        }

        @Override
        public EnumSchemaBuilder<YamlSchema> symbol(String symbol) {
            // Symbols keep call order; duplicates are not checked.
            enumeration.addSymbol(symbol);
            return this;
        }

        @Override
        public YamlSchema build() {
            // An unnamed enum is returned without being registered.
            if (enumeration.getName() != null) {
                enums.put(enumeration.getName(), enumeration);
            }
            return enumeration;
        }
    }
}
