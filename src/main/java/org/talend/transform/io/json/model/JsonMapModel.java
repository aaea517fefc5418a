package org.talend.transform.io.json.model;

import org.talend.transform.io.json.input.JsonEmitter;

/**
 * A JSON object with any member names, read from an Avro map. Each member produces
 * &lt;entry&gt;&lt;key&gt;name&lt;/key&gt;&lt;value&gt;...&lt;/value&gt;&lt;/entry&gt;; the value
 * model has the SAX name "value".
 */
public class JsonMapModel extends JsonModel<JsonMapModel> {

    public static final String ENTRY = "entry";

    public static final String KEY = "key";

    public static final String VALUE = "value";

    private JsonModel<?> _valueModel;

    public JsonMapModel(String saxName, String jsonName, String avroloc) {
        super(saxName, jsonName, avroloc);
    }

    public JsonModel<?> getValueModel() {
        return _valueModel;
    }

    public void setValueModel(JsonModel<?> valueModel) {
        _valueModel = valueModel;
    }

    @Override
    public void accept(JsonEmitter emitter, Object jsValue) {
        emitter.visit(this, jsValue);
    }
}
