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
 * Walks a parsed JSON value along its model and tells the producer which elements it holds:
 * <ul>
 * <li>an object gives its element around the elements of its members, in schema order; members
 * the schema does not know and missing mandatory members are reported to the error handler;</li>
 * <li>an array gives one element per item, named like the array (an item that is itself an array
 * is wrapped in one more element of that name);</li>
 * <li>a map object gives entry/key/value elements;</li>
 * <li>a choice gives its element around the element of the first alternative the matcher
 * accepts;</li>
 * <li>a string, number or boolean gives an element holding its text;</li>
 * <li>null gives a nil element.</li>
 * </ul>
 * The UTIL expression of a model is evaluated before its element is produced; a member whose
 * IS_PRESENT expression is false is skipped. When used with the DSQL runtime, an empty array
 * gives one element marked as empty array and a null first item is marked as such; otherwise an
 * empty array gives nothing.
 */
public class JsonEmitter {

    private final JsonReaderConfig _config;

    private final JsonProducer _producer;

    private final JsonExprInterpreter _interpreter;

    private final JsonMatcherFactory _matcherFactory;

    private final JsonErrorHandler _errorHandler;

    private boolean _usedWithDsqlRuntime;

    public JsonEmitter(JsonReaderConfig config, JsonProducer producer, JsonExprInterpreter interpreter,
            JsonMatcherFactory matcherFactory, JsonErrorHandler errorHandler) {
        _config = config;
        _producer = producer;
        _interpreter = interpreter;
        _matcherFactory = matcherFactory;
        _errorHandler = errorHandler;
    }

    public JsonReaderConfig getConfig() {
        return _config;
    }

    public void setUsedWithDsqlRuntime(boolean used) {
        _usedWithDsqlRuntime = used;
    }

    public boolean isUsedWithDsqlRuntime() {
        return _usedWithDsqlRuntime;
    }

    public void visit(JsonObjectModel model, Object jsValue) {
        Object value = JsonConverter.unwrap(jsValue);
        if (isNull(value)) {
            emitNull(model.getSaxName());
            return;
        }
        if (!(value instanceof JSONObject)) {
            _errorHandler.valueDoesNotMatchObject(model, jsValue);
            return;
        }
        JSONObject jsObject = (JSONObject) value;
        evalUtil(model);
        _producer.produceStart(model.getSaxName());
        for (JsonModel<?> member : model.getMembers().values()) {
            if (member.getIsPresentExprAsText() != null && !_interpreter.evalIsPresent(member)) {
                continue;
            }
            Object memberValue = jsObject.opt(member.getJsonName());
            if (memberValue == null) {
                if (member.isMandatory()) {
                    _errorHandler.mandatoryMemberNotFound(model, jsObject, member.getJsonName());
                }
                continue;
            }
            member.accept(this, memberValue);
        }
        for (String key : jsObject.keySet()) {
            if (!model.getMembers().containsKey(key)) {
                _errorHandler.unknownMemberFound(model, jsObject, key);
            }
        }
        _producer.produceEnd(model.getSaxName());
    }

    public void visit(JsonArrayModel model, Object jsValue) {
        Object value = JsonConverter.unwrap(jsValue);
        String saxName = model.getSaxName();
        if (isNull(value)) {
            emitNull(saxName);
            return;
        }
        if (!(value instanceof JSONArray)) {
            _errorHandler.valueDoesNotMatchObject(model, jsValue);
            return;
        }
        JSONArray jsArray = (JSONArray) value;
        evalUtil(model);
        if (jsArray.length() == 0) {
            if (_usedWithDsqlRuntime) {
                _producer.produceStart(saxName, true);
                _producer.produceEnd(saxName);
            }
            return;
        }
        JsonModel<?> itemModel = model.getItemModel();
        boolean first = true;
        for (Object item : jsArray) {
            if (isNull(JsonConverter.unwrap(item))) {
                if (_usedWithDsqlRuntime) {
                    _producer.produceStartNull(saxName, first);
                } else {
                    _producer.produceStartNull(saxName);
                }
                _producer.produceEnd(saxName);
            } else if (itemModel instanceof JsonArrayModel) {
                _producer.produceStart(saxName);
                itemModel.accept(this, item);
                _producer.produceEnd(saxName);
            } else {
                itemModel.accept(this, item);
            }
            first = false;
        }
    }

    public void visit(JsonMapModel model, Object jsValue) {
        Object value = JsonConverter.unwrap(jsValue);
        if (isNull(value)) {
            emitNull(model.getSaxName());
            return;
        }
        if (!(value instanceof JSONObject)) {
            _errorHandler.valueDoesNotMatchObject(model, jsValue);
            return;
        }
        JSONObject jsObject = (JSONObject) value;
        evalUtil(model);
        _producer.produceStart(model.getSaxName());
        for (String key : jsObject.keySet()) {
            _producer.produceStart(JsonMapModel.ENTRY);
            _producer.produceStart(JsonMapModel.KEY);
            _producer.produceValue(JsonMapModel.KEY, key);
            _producer.produceEnd(JsonMapModel.KEY);
            model.getValueModel().accept(this, jsObject.opt(key));
            _producer.produceEnd(JsonMapModel.ENTRY);
        }
        _producer.produceEnd(model.getSaxName());
    }

    public void visit(JsonChoiceModel model, Object jsValue) {
        Object value = JsonConverter.unwrap(jsValue);
        if (isNull(value)) {
            if (model.isVisible()) {
                emitNull(model.getSaxName());
            }
            return;
        }
        JsonMatcher matcher = _matcherFactory.getMatcher(model);
        for (JsonModel<?> alternative : model.getAlternatives()) {
            if (matcher.matches(alternative, jsValue)) {
                evalUtil(model);
                if (model.isVisible()) {
                    _producer.produceStart(model.getSaxName());
                }
                alternative.accept(this, jsValue);
                if (model.isVisible()) {
                    _producer.produceEnd(model.getSaxName());
                }
                return;
            }
        }
        _errorHandler.valueDoesNotMatchAnyAlternative(model, jsValue);
    }

    public void visit(JsonPrimitiveModel<?> model, Object jsValue) {
        Object value = JsonConverter.unwrap(jsValue);
        if (isNull(value)) {
            emitNull(model.getSaxName());
            return;
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            _errorHandler.valueDoesNotMatchObject(model, jsValue);
            return;
        }
        evalUtil(model);
        String text = JsonConverter.toString(value);
        _producer.produceStart(model.getSaxName());
        _producer.produceValue(model.getSaxName(), text);
        _producer.produceEnd(model.getSaxName());
        _interpreter.storeEmittedOperandValue(model, text);
    }

    private void evalUtil(JsonModel<?> model) {
        if (model.getUtilExprAsText() != null) {
            _interpreter.evalUtilExpression(model);
        }
    }

    private void emitNull(String saxName) {
        _producer.produceStartNull(saxName);
        _producer.produceEnd(saxName);
    }

    static boolean isNull(Object value) {
        return value == null || JSONObject.NULL.equals(value);
    }
}
