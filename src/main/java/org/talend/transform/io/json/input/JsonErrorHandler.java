package org.talend.transform.io.json.input;

import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.org.json.JSONObject;

/**
 * Told by the JsonEmitter about JSON values that do not fit their model.
 */
public interface JsonErrorHandler {

    /**
     * The value is not of the kind the model expects (an object where a string is expected...).
     */
    void valueDoesNotMatchObject(JsonModel<?> model, Object jsValue);

    void mandatoryMemberNotFound(JsonObjectModel model, JSONObject jsObject, String member);

    void unknownMemberFound(JsonObjectModel model, JSONObject jsObject, String member);

    void valueDoesNotMatchAnyAlternative(JsonChoiceModel model, Object jsValue);
}
