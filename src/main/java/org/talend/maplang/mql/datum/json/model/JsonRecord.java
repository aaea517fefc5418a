package org.talend.maplang.mql.datum.json.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;

/**
 * A JSON object: its fields in the order they were put. A JSON object read as a map is a
 * JsonRecord too (its MQL schema then is a map).
 * <p>
 * The methods taking an index address the fields of the record schema: index i is the field at
 * position i of the schema, looked up in the record by its JSON name (the original name of the
 * schema field, else its name unescaped).
 */
public class JsonRecord extends AbstractJsonObject {

    private Map<String, Object> fields = new LinkedHashMap<>();

    /**
     * A field already present keeps its place and takes the new value.
     */
    public void put(String name, Object value) {
        fields.put(name, value);
    }

    public Object get(String name) {
        return fields.get(name);
    }

    public boolean hasField(String name) {
        return fields.containsKey(name);
    }

    /**
     * True if the field is present with a value other than null.
     */
    public boolean hasValue(String name) {
        return fields.get(name) != null;
    }

    public Object remove(String name) {
        return fields.remove(name);
    }

    public Set<String> keySet() {
        return fields.keySet();
    }

    public Set<Map.Entry<String, Object>> fieldSet() {
        return fields.entrySet();
    }

    public int size() {
        return fields.size();
    }

    public boolean hasRecordSchema() {
        return hasMqlSchema() && MqlSchemaUtils.isRecord(MqlSchemaUtils.unref(getMqlSchema()));
    }

    public RecordMqlSchema getRecordMqlSchema() {
        return (RecordMqlSchema) MqlSchemaUtils.unref(getMqlSchema());
    }

    /**
     * The number of fields of the record schema, or of the record when it has no record schema.
     */
    public int getNbrOfFields() {
        return hasRecordSchema() ? getRecordMqlSchema().getNbrOfFields() : size();
    }

    public boolean hasField(int index) {
        String name = getFieldName(index);
        return name != null && hasField(name);
    }

    public Object get(int index) {
        String name = getFieldName(index);
        return name != null ? get(name) : null;
    }

    /**
     * The JSON name of the schema field at the index, or null without record schema.
     */
    private String getFieldName(int index) {
        if (!hasRecordSchema()) {
            return null;
        }
        MqlSchemaField field = getRecordMqlSchema().getField(index);
        if (field.hasOriginalName()) {
            return field.getOriginalName();
        }
        String name = field.getName();
        return DslEscapeUtils.isEscaped(name) ? DslEscapeUtils.unescape(name) : name;
    }
}
