package org.talend.transform.io.json.model;

import org.talend.transform.io.json.input.JsonEmitter;

/**
 * A JSON string, number or boolean read from an Avro primitive.
 *
 * @param <T> the class of the JSON values of this type (String, Number or Boolean)
 */
public class JsonPrimitiveModel<T> extends JsonModel<JsonPrimitiveModel<T>> {

    private final Class<T> _jsonClass;

    private boolean _operand;

    public JsonPrimitiveModel(String saxName, String jsonName, String avroloc, Class<T> jsonClass) {
        super(saxName, jsonName, avroloc);
        _jsonClass = jsonClass;
    }

    /**
     * The class of the JSON values of this type (String, Number or Boolean).
     */
    public Class<T> getJsonClass() {
        return _jsonClass;
    }

    /**
     * True when the value is an operand of schema expressions (schema property
     * "talend.expr.operand").
     */
    public boolean isOperand() {
        return _operand;
    }

    public void setOperand(boolean operand) {
        _operand = operand;
    }

    @Override
    public void accept(JsonEmitter emitter, Object jsValue) {
        emitter.visit(this, jsValue);
    }
}
