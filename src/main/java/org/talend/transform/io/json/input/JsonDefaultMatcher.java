package org.talend.transform.io.json.input;

import org.talend.transform.io.json.model.JsonArrayModel;
import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonMapModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.io.json.model.JsonPrimitiveModel;
import org.talend.transform.org.json.JSONArray;
import org.talend.transform.org.json.JSONObject;

/**
 * Chooses an alternative by the shape of the value. A string, number or boolean matches a
 * primitive of that kind; an array matches an array; an object matches a map, or an object model
 * that knows all of its members. When the configuration asks for matching, the check goes
 * deeper: the members' values (and the first items of arrays, up to the configured count) must
 * match their models too and the mandatory members must be present.
 */
public class JsonDefaultMatcher implements JsonMatcher {

    private final JsonReaderConfig _config;

    public JsonDefaultMatcher(JsonReaderConfig config) {
        _config = config;
    }

    @Override
    public boolean matches(JsonModel<?> alternative, Object jsValue) {
        return matches(alternative, JsonConverter.unwrap(jsValue), _config.isMatching());
    }

    private boolean matches(JsonModel<?> model, Object value, boolean deep) {
        if (JsonEmitter.isNull(value)) {
            return true;
        }
        if (model instanceof JsonPrimitiveModel) {
            return ((JsonPrimitiveModel<?>) model).getJsonClass().isInstance(value);
        }
        if (model instanceof JsonChoiceModel) {
            return ((JsonChoiceModel) model).getAlternatives().stream().anyMatch(a -> matches(a, value, deep));
        }
        if (model instanceof JsonMapModel) {
            return value instanceof JSONObject;
        }
        if (model instanceof JsonArrayModel) {
            if (!(value instanceof JSONArray)) {
                return false;
            }
            if (deep) {
                JsonModel<?> itemModel = ((JsonArrayModel) model).getItemModel();
                JSONArray array = (JSONArray) value;
                int count = Math.min(array.length(), _config.getMaxValidateArrayItems());
                for (int i = 0; i < count; i++) {
                    if (!matches(itemModel, JsonConverter.unwrap(array.opt(i)), true)) {
                        return false;
                    }
                }
            }
            return true;
        }
        if (model instanceof JsonObjectModel) {
            if (!(value instanceof JSONObject)) {
                return false;
            }
            JsonObjectModel objectModel = (JsonObjectModel) model;
            JSONObject jsObject = (JSONObject) value;
            for (String key : jsObject.keySet()) {
                JsonModel<?> member = objectModel.getMembers().get(key);
                if (member == null || (deep && !matches(member, JsonConverter.unwrap(jsObject.opt(key)), true))) {
                    return false;
                }
            }
            if (deep) {
                for (JsonModel<?> member : objectModel.getMembers().values()) {
                    if (member.isMandatory() && !jsObject.has(member.getJsonName())) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }
}
