package org.talend.transform.io.json.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.talend.transform.io.json.input.JsonEmitter;

/**
 * A JSON object read from a record: one member per field, in field order (the members of
 * invisible record fields are members of this object).
 */
public class JsonObjectModel extends JsonModel<JsonObjectModel> {

    private final Map<String, JsonModel<? extends JsonModel<?>>> _members = new LinkedHashMap<>();

    public JsonObjectModel(String saxName, String jsonName, String avroloc) {
        super(saxName, jsonName, avroloc);
    }

    /**
     * The members keyed by JSON name, in field order.
     */
    public Map<String, JsonModel<? extends JsonModel<?>>> getMembers() {
        return _members;
    }

    public void addMember(JsonModel<? extends JsonModel<?>> member) {
        _members.put(member.getJsonName(), member);
    }

    @Override
    public void accept(JsonEmitter emitter, Object jsValue) {
        emitter.visit(this, jsValue);
    }
}
