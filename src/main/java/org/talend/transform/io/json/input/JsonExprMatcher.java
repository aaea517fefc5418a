/*
 * Decides whether a JSON value fits one alternative of a choice. An alternative without an
 * IS_PRESENT expression matches at once. Otherwise the value is walked along the alternative's
 * model, and each primitive value found is stored in the interpreter as a transient operand. The
 * expression is then evaluated, and the transient values are cleared afterwards.
 */
package org.talend.transform.io.json.input;

import org.talend.transform.io.json.model.JsonArrayModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.io.json.model.JsonPrimitiveModel;
import org.talend.transform.org.json.JSONArray;
import org.talend.transform.org.json.JSONObject;

/**
 * Chooses an alternative by its IS_PRESENT expression; an alternative without expression is
 * taken when reached. While the expression is evaluated, the operands found in the value (read as
 * this alternative) are visible besides the operands already emitted.
 */
public class JsonExprMatcher implements JsonMatcher {

    private final JsonExprInterpreter _interpreter;

    public JsonExprMatcher(JsonExprInterpreter interpreter) {
        _interpreter = interpreter;
    }

    @Override
    public boolean matches(JsonModel<?> alternative, Object jsValue) {
        if (alternative.getIsPresentExprAsText() == null) {
            return true;
        }
        // The finally block clears the transient values even when evaluation throws, so operands
        // read while trying this alternative are never visible when the next alternative is tried.
        try {
            storeOperands(alternative, JsonConverter.unwrap(jsValue));
            return _interpreter.evalIsPresent(alternative);
        } finally {
            _interpreter.cleanTransientOperandValues();
        }
    }

    /**
     * Walks the value and the model together. Nulls store nothing, and neither do shapes that
     * differ from the model (an object for a primitive, an array for an object). An array stores
     * one value per item under the item model.
     */
    private void storeOperands(JsonModel<?> model, Object value) {
        if (JsonEmitter.isNull(value)) {
            return;
        }
        if (model instanceof JsonPrimitiveModel) {
            if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                _interpreter.storeTransientOperandValue((JsonPrimitiveModel<?>) model, JsonConverter.toString(value));
            }
        } else if (model instanceof JsonObjectModel && value instanceof JSONObject) {
            JSONObject jsObject = (JSONObject) value;
            for (JsonModel<?> member : ((JsonObjectModel) model).getMembers().values()) {
                storeOperands(member, JsonConverter.unwrap(jsObject.opt(member.getJsonName())));
            }
        } else if (model instanceof JsonArrayModel && value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                storeOperands(((JsonArrayModel) model).getItemModel(), JsonConverter.unwrap(item));
            }
        }
    }
}
