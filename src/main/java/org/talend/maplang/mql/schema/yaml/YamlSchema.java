package org.talend.maplang.mql.schema.yaml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A node of a YAML schema. The type is one of the kind names (record, array, map, choice, enum,
 * unknown), a primitive name (the lower-case name of a primitive MqlSchema.SchemaType, such as
 * string or decimal), or else the name of a record it refers to. Only the members of its kind are
 * set: name and fields for a record, items for an array, values for a map, types for a choice,
 * name, symbol type and symbols for an enum, scale for a decimal.
 */
public class YamlSchema {

    public static final String RECORD = "record"; //$NON-NLS-1$
    public static final String ARRAY = "array"; //$NON-NLS-1$
    public static final String MAP = "map"; //$NON-NLS-1$
    public static final String CHOICE = "choice"; //$NON-NLS-1$
    public static final String ENUM = "enum"; //$NON-NLS-1$
    public static final String UNKNOWN = "unknown"; //$NON-NLS-1$
    public static final String STRING = "string"; //$NON-NLS-1$
    public static final String DECIMAL = "decimal"; //$NON-NLS-1$

    /**
     * Lower-case names of the primitive MqlSchema.SchemaType constants.
     */
    static final Set<String> PRIMITIVES = new HashSet<>(Arrays.asList(STRING, "boolean", "integer", "long", "float", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            "double", DECIMAL, "bytes", "date", "time", "datetime", "null")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

    static final Set<String> KINDS = new HashSet<>(Arrays.asList(RECORD, ARRAY, MAP, CHOICE, ENUM, UNKNOWN));

    private String type;
    private String name;
    private List<Field> fields;
    private YamlSchema items;
    private YamlSchema values;
    private List<YamlSchema> types;
    private YamlSchema symbolType;
    private List<String> symbols;
    private Integer scale;

    YamlSchema(String type) {
        this.type = type;
        if (RECORD.equals(type)) {
            fields = new ArrayList<>();
        } else if (CHOICE.equals(type)) {
            types = new ArrayList<>();
        } else if (ENUM.equals(type)) {
            symbols = new ArrayList<>();
        }
    }

    /**
     * The kind or primitive name, or the referenced record's name for a reference.
     */
    public String getType() {
        return type;
    }

    public boolean isRecord() {
        return RECORD.equals(type);
    }

    public boolean isArray() {
        return ARRAY.equals(type);
    }

    public boolean isMap() {
        return MAP.equals(type);
    }

    public boolean isChoice() {
        return CHOICE.equals(type);
    }

    public boolean isEnum() {
        return ENUM.equals(type);
    }

    public boolean isUnknown() {
        return UNKNOWN.equals(type);
    }

    public boolean isPrimitive() {
        return PRIMITIVES.contains(type);
    }

    /**
     * A type that is neither a kind nor a primitive names the record it refers to.
     */
    public boolean isRef() {
        return !isPrimitive() && !KINDS.contains(type);
    }

    /**
     * The record or enum name; null when it has none.
     */
    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public List<Field> getFields() {
        return fields;
    }

    /**
     * The field of that name, or null.
     */
    public Field getField(String fieldName) {
        return fields.stream().filter(f -> f.getName().equals(fieldName)).findFirst().orElse(null);
    }

    void addField(Field field) {
        fields.add(field);
    }

    public YamlSchema getItems() {
        return items;
    }

    void setItems(YamlSchema items) {
        this.items = items;
    }

    public YamlSchema getValues() {
        return values;
    }

    void setValues(YamlSchema values) {
        this.values = values;
    }

    public List<YamlSchema> getTypes() {
        return types;
    }

    void addType(YamlSchema typeSchema) {
        types.add(typeSchema);
    }

    public YamlSchema getSymbolType() {
        return symbolType;
    }

    void setSymbolType(YamlSchema symbolType) {
        this.symbolType = symbolType;
    }

    public List<String> getSymbols() {
        return symbols;
    }

    void addSymbol(String symbol) {
        symbols.add(symbol);
    }

    /**
     * The scale of a decimal; null when not given.
     */
    public Integer getScale() {
        return scale;
    }

    void setScale(Integer scale) {
        this.scale = scale;
    }

    /**
     * A record field: its DSQL name, the name it has in the data when that differs, whether it may
     * be missing or null, and its schema.
     */
    public static class Field {
        private String name;
        private String originalName;
        private boolean optional;
        private YamlSchema schema;

        Field(String name, String originalName, boolean optional, YamlSchema schema) {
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
