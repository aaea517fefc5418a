package org.talend.transform.io.context;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.SaxWriterState;
import org.talend.transform.io.cache.RecordsSchemaCache;

/**
 * Context of a record: the field being written and, for a choice field, the chosen alternative.
 * <p>
 * Unless out-of-order fields are accepted, fields can only be started in schema order: after a
 * field, only the following fields can start, and the same field again only when it repeats.
 */
public class RecordContext extends StateContext {

    private final boolean _acceptsOutOfOrder;

    private final RecordsSchemaCache _cache;

    private int _fieldPos = -1;

    private int _alternativeIndex = -1;

    public RecordContext(Schema schema, SaxWriterState returnState, boolean acceptsOutOfOrder, boolean started,
            RecordsSchemaCache cache) {
        super(schema, returnState, started);
        _acceptsOutOfOrder = acceptsOutOfOrder;
        _cache = cache;
    }

    /**
     * A startable field whose name is the given element name, at the given position when
     * qualPos is not -1; null when there is none.
     */
    public Schema.Field lookupFieldFast(String name, int qualPos) {
        for (Schema.Field field : _cache.getFields(getSchema(), name)) {
            if ((qualPos < 0 || field.pos() == qualPos) && isStartable(field)
                    && AvroSchemaUtils.isFieldName(name, field)) {
                return field;
            }
        }
        return null;
    }

    public List<Schema.Field> getStartableFields() {
        List<Schema.Field> fields = getSchema().getFields();
        if (_acceptsOutOfOrder || _fieldPos < 0) {
            return fields;
        }
        List<Schema.Field> res = new ArrayList<>();
        for (Schema.Field field : fields) {
            if (isStartable(field)) {
                res.add(field);
            }
        }
        return res;
    }

    private boolean isStartable(Schema.Field field) {
        if (_acceptsOutOfOrder || field.pos() > _fieldPos) {
            return true;
        }
        return field.pos() == _fieldPos && AvroSchemaUtils.isArrayOrOptionalArray(field.schema());
    }

    public void setFieldPos(int fieldPos) {
        _fieldPos = fieldPos;
    }

    public Schema.Field getCurrentField() {
        return _fieldPos < 0 ? null : getSchema().getFields().get(_fieldPos);
    }

    public int getAlternativeIndex() {
        return _alternativeIndex;
    }

    public void setAlternativeIndex(int alternativeIndex) {
        _alternativeIndex = alternativeIndex;
    }

    @Override
    public String toString() {
        Schema.Field field = getCurrentField();
        return super.toString() + (field == null ? "" : "." + field.name());
    }
}
