/*
 * Holds one chosen alternative of a union schema together with its value. The constructor passes
 * the schema and each of its branch schemas through AvroSchemaUtils.unwrapSchemaIfWrapped, and it
 * rejects schemas that fail AvroSchemaUtils.isChoice. No alternative is chosen (index -1) until
 * setAlternative is called, so getAlternativeSchema() must come after that call. toString hands
 * write to MavroJsonWriter, and write outputs only the chosen value, or nothing when that value is
 * null.
 */
package org.talend.transform.mavro;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;

public class MavroChoice implements MavroContainer {

    private final Schema _schema;

    private final List<Schema> _alternativeSchemas = new ArrayList<>();

    private int _alternativeIndex;

    private Object _alternativeValue;

    public MavroChoice(Schema schema) {
        _schema = AvroSchemaUtils.unwrapSchemaIfWrapped(schema);
        if (!AvroSchemaUtils.isChoice(_schema)) {
            throw new MavroException(Messages.get("not_a_choice_schema", _schema));
        }

        _schema.getTypes().forEach(s -> _alternativeSchemas.add(AvroSchemaUtils.unwrapSchemaIfWrapped(s)));
        // -1 marks that no alternative has been picked yet; calling getAlternativeSchema() with
        // this index fails inside List.get.
        _alternativeIndex = -1;
    }

    @Override
    public Schema getSchema() {
        return _schema;
    }

    @Override
    public int size() {
        // Fixed at 1, however many alternatives the union has.
        return 1;
    }

    public void setAlternative(int index, Object value) {
        if (index < 0 || index >= _alternativeSchemas.size()) {
            throw new MavroException(Messages.get("alternative_index_out_of_bounds", Integer.valueOf(index)));
        }
        _alternativeIndex = index;
        _alternativeValue = value;
    }

    public int getAlternativeIndex() {
        return _alternativeIndex;
    }

    public Object getAlternativeValue() {
        return _alternativeValue;
    }

    public List<Schema> getAlternativeSchemas() {
        return _alternativeSchemas;
    }

    public Schema getAlternativeSchema(int index) {
        return _alternativeSchemas.get(index);
    }

    public Schema getAlternativeSchema() {
        return getAlternativeSchema(_alternativeIndex);
    }

    @Override
    public String toString() {
        MavroJsonWriter jsonWriter = new MavroJsonWriter(this::write);
        return jsonWriter.toString(this);
    }

    private void write(MavroJsonWriter w) {
        if (_alternativeValue != null) {
            w.writeObject(_alternativeSchemas.get(_alternativeIndex), _alternativeValue);
        }
    }
}
