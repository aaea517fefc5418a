package org.talend.transform.mavro;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * Array is a Collection implementation where each item as the exact same schema.
 */
public class MavroArray<T> extends ArrayList<T> implements MavroContainer {

    /**
     * Bump this value whenever the serialized form of the class changes.
     */
    private static final long serialVersionUID = 1L;

    private final Schema _schema;

    /**
     * Throws MavroException unless the schema is an array schema, so every instance has an element
     * schema.
     */
    public MavroArray(Schema schema) {
        if(!AvroSchemaUtils.isArray(schema)) {
            throw new MavroException(Messages.get("not_an_array_schema", schema));
        }
        _schema = schema;
    }

    public MavroArray(Schema schema, Collection<T> items) {
        this(schema);
        addAll(items);
    }

    @Override
    public Schema getSchema() {
        return _schema;
    }

    public Schema getItemSchema() {
        return _schema.getElementType();
    }

    /**
     * Adds an item built for the given element path. The path is not kept.
     */
    public boolean add(T item, String elementPath) {
        return add(item);
    }

    /**
     * Adds the items built for the given element path. The path is not kept.
     */
    public boolean addAll(MavroArray<? extends T> items, String elementPath) {
        return addAll(items);
    }

    @Override
    public String toString() {
        Iterator<T> it = iterator();
        // The empty case is handled here because write reads the first element before any hasNext
        // check and would throw on an empty list.
        if(!it.hasNext()) {
            return "[]"; //$NON-NLS-1$
        }

        MavroJsonWriter jsonWriter = new MavroJsonWriter(this::write);
        return jsonWriter.toString(this);
    }

    private void write(MavroJsonWriter w) {
        Iterator<T> it = iterator();
        w.append('[');

        // Separators go only between elements, so two items print as "[a, b]".
        while(true) {
            T e = it.next();
            w.writeObject(_schema.getElementType(), e);

            if(!it.hasNext()) {
                w.append(']');
                return;
            }

            w.append(',').append(' ');
        }
    }
}
