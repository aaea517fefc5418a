package org.talend.transform.io.json.model;

import org.talend.transform.io.json.input.JsonEmitter;

/**
 * A JSON array read from an Avro array. Each item produces an element named like the array; the
 * item model has the same SAX name.
 */
public class JsonArrayModel extends JsonModel<JsonArrayModel> {

    private JsonModel<?> _itemModel;

    public JsonArrayModel(String saxName, String jsonName, String avroloc) {
        super(saxName, jsonName, avroloc);
    }

    public JsonModel<?> getItemModel() {
        return _itemModel;
    }

    public void setItemModel(JsonModel<?> itemModel) {
        _itemModel = itemModel;
    }

    @Override
    public void accept(JsonEmitter emitter, Object jsValue) {
        emitter.visit(this, jsValue);
    }
}
