package org.talend.maplang.mql.schema.yaml;

import java.util.ArrayList;
import java.util.List;

/**
 * A schema read from or written to a YAML schema file. Its type is a keyword (record, array, map,
 * choice, enum, unknown), a primitive type name (string, boolean, int, long, float, double,
 * decimal, bytes, date, time, datetime, null), or the name of a record or enum defined before it in
 * the same file (a reference, as in a recursive record).
 */
public class YamlSchema {

    public static final String RECORD = "record";
    public static final String ARRAY = "array";
    public static final String MAP = "map";
    public static final String CHOICE = "choice";
    public static final String ENUM = "enum";
    public static final String UNKNOWN = "unknown";
    public static final String DECIMAL = "decimal";

    private String type;

    private String name;

    private Integer scale;

    private List<Field> fields;

    private YamlSchema items;

    private YamlSchema values;

    private List<YamlSchema> types;

    private YamlSchema symbolType;

    private List<String> symbols;

    /** For a reference: the record or enum it names */
    private YamlSchema referencedSchema;

    public YamlSchema(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public YamlSchema setName(String name) {
        this.name = name;
        return this;
    }

    public Integer getScale() {
        return scale;
    }

    public YamlSchema setScale(Integer scale) {
        this.scale = scale;
        return this;
    }

    public List<Field> getFields() {
        if (fields == null) {
            fields = new ArrayList<>();
        }
        return fields;
    }

    public YamlSchema getItems() {
        return items;
    }

    public YamlSchema setItems(YamlSchema items) {
        this.items = items;
        return this;
    }

    public YamlSchema getValues() {
        return values;
    }

    public YamlSchema setValues(YamlSchema values) {
        this.values = values;
        return this;
    }

    public List<YamlSchema> getTypes() {
        if (types == null) {
            types = new ArrayList<>();
        }
        return types;
    }

    public YamlSchema getSymbolType() {
        return symbolType;
    }

    public YamlSchema setSymbolType(YamlSchema symbolType) {
        this.symbolType = symbolType;
        return this;
    }

    public List<String> getSymbols() {
        if (symbols == null) {
            symbols = new ArrayList<>();
        }
        return symbols;
    }

    public YamlSchema getReferencedSchema() {
        return referencedSchema;
    }

    public YamlSchema setReferencedSchema(YamlSchema referencedSchema) {
        this.referencedSchema = referencedSchema;
        return this;
    }

    /**
     * @return the field of this name, or null
     */
    public Field getField(String fieldName) {
        for (Field field : getFields()) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    /**
     * A field of a record: its name, the original name of an escaped name, whether it may be
     * absent, and its schema.
     */
    public static class Field {

        private String name;

        private String originalName;

        private boolean optional;

        private YamlSchema schema;

        public Field(String name, String originalName, boolean optional, YamlSchema schema) {
            this.name = name;
            this.originalName = originalName;
            this.optional = optional;
            this.schema = schema;
        }

        public String getName() {
            return name;
        }

        public String getOriginalName() {
            return originalName;
        }

        public boolean isOptional() {
            return optional;
        }

        public YamlSchema getSchema() {
            return schema;
        }
    }
}
