/*
 * Avro-record-like container with one value slot per schema field, indexed by field position. Name
 * lookups go through getField, which tries the schema field name first and then the original-name
 * map that AvroSchemaUtils.getOriginalNameProp fills at construction. A parallel flag array tells
 * "never set" apart from "set to null", so get throws for unset fields, while getOpt and write
 * skip them.
 */
package org.talend.transform.mavro;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * This class exposes set/get methods like a traditional Avro record. Values are stored by field position (int) and can
 * also be accessed by field name or original field name.
 */
public class MavroRecord implements MavroContainer {

    private final Schema _schema;

    private final Object[] _values;

    /**
     * put sets the flag and nothing clears it; a field explicitly put to null still counts as
     * having a value.
     */
    private final boolean[] _hasValues;

    /**
     * Maps an original field name to the Avro field name; only fields that carry an original-name
     * property appear here.
     */
    private final Map<String, String> _originalNames;

    public MavroRecord(Schema schema) {
        if (!AvroSchemaUtils.isRecord(schema)) {
            throw new MavroException(Messages.get("not_a_record_schema", schema));
        }

        _schema = schema;
        _values = new Object[schema.getFields().size()];
        _hasValues = new boolean[schema.getFields().size()];
        _originalNames = collectFieldsOriginalNames(schema);
    }

    @Override
    public Schema getSchema() {
        return _schema;
    }

    @Override
    public int size() {
        return _schema.getFields().size();
    }

    public void put(String key, Object value) {
        Schema.Field field = getField(key);
        put(field.pos(), value);
    }

    public void put(int pos, Object value) {
        _values[pos] = value;
        _hasValues[pos] = true;
    }

    public Object get(String key) {
        return get(getField(key).pos());
    }

    public boolean hasValue(String key) {
        return hasValue(getField(key).pos());
    }

    public boolean hasField(String key) {
        // True when key matches either a schema field name or an original name, the same two
        // sources getField searches.
        if (_schema.getField(key) == null && !this._originalNames.containsKey(key)) {
            return false;
        }
        return true;
    }

    public Object get(int i) {
        // Unset fields throw rather than return null, so callers that accept absence should use
        // getOpt or hasValue first.
        if (_hasValues[i]) {
            return _values[i];
        }
        Schema.Field field = _schema.getFields().get(i);
        throw new MavroException(Messages.get("no_value_for_field", field.name(), _schema.getFullName()));
    }

    public Optional<Object> getOpt(int i) {
        // An unset field and a field set to null both give Optional.empty().
        return _hasValues[i] ? Optional.ofNullable(_values[i]) : Optional.empty();
    }

    public boolean hasValue(int i) {
        return _hasValues[i];
    }

    public Schema.Field getField(int pos) {
        return _schema.getFields().get(pos);
    }

    public Schema.Field getField(String key) {
        // Schema field names take priority over original names: with fields "a" (original name
        // "x") and "x", the key "x" resolves to field "x".
        Schema.Field field = _schema.getField(key);
        if (field == null) {
            // try with original name
            String avroName = _originalNames.get(key);
            if (avroName != null) {
                field = _schema.getField(avroName);
            }

            if (field == null) {
                throw new MavroException(Messages.get("unknown_record_field", key, _schema.getFullName()));
            }
        }
        return field;
    }

    public Schema getFieldSchema(String key) {
        return getFieldSchema(getField(key));
    }

    public Schema getFieldSchema(int pos) {
        return getFieldSchema(getField(pos));
    }

    public Schema getFieldSchema(Schema.Field f) {
        // Field schemas pass through AvroSchemaUtils.getMandatorySchema, and write also uses this
        // schema to render each value.
        return AvroSchemaUtils.getMandatorySchema(f.schema());
    }

    public List<Schema.Field> getFields() {
        return _schema.getFields();
    }

    public String getName() {
        return _schema.getFullName();
    }

    public boolean isTypeWrapper() {
        return AvroSchemaUtils.isTypeWrapper(_schema);
    }

    public Object getWrappedType() {
        // Throws MavroException when the schema has no field named "type" or that field was never
        // set.
        return get("type"); //$NON-NLS-1$
    }

    private Map<String, String> collectFieldsOriginalNames(Schema schema) {
        Map<String, String> res = new HashMap<>();
        schema.getFields().forEach(f -> {
            String originalName = AvroSchemaUtils.getOriginalNameProp(f);
            if (originalName != null) {
                // putIfAbsent keeps the first field in schema order when two fields share an
                // original name.
                res.putIfAbsent(originalName, f.name());
            }
        });

        return res;
    }

    @Override
    public String toString() {
        MavroJsonWriter jsonWriter = new MavroJsonWriter(this::write);
        return jsonWriter.toString(this);
    }

    private void write(MavroJsonWriter w) {
        w.append("{");
        boolean needComma = false;
        for (Schema.Field f : _schema.getFields()) {
            // Unset fields are left out of the output, while fields set to null are still written.
            if (!hasValue(f.pos())) {
                continue;
            }

            if (needComma) {
                w.append(", ");
            } else {
                needComma = true;
            }

            w.writeString(f.name());
            w.append(": ");
            w.writeObject(getFieldSchema(f), _values[f.pos()]);
        }
        w.append("}");
    }
}
