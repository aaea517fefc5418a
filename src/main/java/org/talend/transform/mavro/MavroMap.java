/*
 * A HashMap keyed by CharSequence whose values all follow one map schema's value type; the
 * constructor rejects schemas that are not maps. toString prints "{}" for an empty map. Otherwise
 * it hands write to MavroJsonWriter, and write renders each key as a string and each value with
 * the value schema.
 */
package org.talend.transform.mavro;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;

public class MavroMap extends HashMap<CharSequence, Object> implements MavroContainer {

    private static final long serialVersionUID = 1L;

    private final Schema _schema;

    public MavroMap(Schema schema) {
        if (!AvroSchemaUtils.isMap(schema)) {
            throw new MavroException(Messages.get("not_a_map_schema", schema));
        }
        _schema = schema;
    }

    @Override
    public Schema getSchema() {
        return _schema;
    }

    public Schema getValueSchema() {
        return _schema.getValueType();
    }

    /**
     * Puts an entry built for the given element path. The path is not kept.
     */
    public Object put(String key, Object value, String elementPath) {
        // Returns the previous value for the key, as HashMap.put does, or null when there was
        // none.
        return put(key, value);
    }

    @Override
    public String toString() {
        Iterator<Map.Entry<CharSequence, Object>> it = entrySet().iterator();
        if (!it.hasNext()) {
            return "{}"; //$NON-NLS-1$
        }
        // The empty check above is needed because write calls it.next() before any hasNext check,
        // which would throw NoSuchElementException on an empty map.
        MavroJsonWriter jsonWriter = new MavroJsonWriter(this::write);
        return jsonWriter.toString(this);
    }

    private void write(MavroJsonWriter w) {
        Iterator<Map.Entry<CharSequence, Object>> it = entrySet().iterator();
        w.append('{');

        while (true) {
            Map.Entry<CharSequence, Object> e = it.next();
            w.writeString(e.getKey());
            w.append(':');
            // A map holding itself as a value is written as the text "(this Map)" instead of
            // recursing without end.
            w.writeObject(getValueSchema(), (e.getValue() == this ? "(this Map)" : e.getValue())); //$NON-NLS-1$

            if (!it.hasNext()) {
                w.append('}');
                return;
            }

            w.append(',').append(' ');
        }
    }
}
