package org.talend.transform.io.json.model;

import java.util.ArrayList;
import java.util.List;

import org.talend.transform.io.json.input.JsonEmitter;

/**
 * A JSON value that may take the shape of one of several alternatives (an Avro union other than
 * an optional one). The value is written as the chosen alternative itself; it produces the
 * choice element (unless the choice field is invisible) around the element of the alternative,
 * named after the alternative schema.
 */
public class JsonChoiceModel extends JsonModel<JsonChoiceModel> {

    private final List<JsonModel<?>> _alternatives = new ArrayList<>();

    private final boolean _visible;

    public JsonChoiceModel(String saxName, String jsonName, String avroloc, boolean visible) {
        super(saxName, jsonName, avroloc);
        _visible = visible;
    }

    public List<JsonModel<?>> getAlternatives() {
        return _alternatives;
    }

    public void addAlternative(JsonModel<?> alternative) {
        _alternatives.add(alternative);
    }

    /**
     * False when the choice field is invisible: only the element of the alternative is produced.
     */
    public boolean isVisible() {
        return _visible;
    }

    /**
     * True when an alternative carries an IS_PRESENT expression; the alternatives are then chosen
     * by their expressions.
     */
    public boolean hasIsPresentExprs() {
        return _alternatives.stream().anyMatch(a -> a.getIsPresentExprAsText() != null);
    }

    @Override
    public void accept(JsonEmitter emitter, Object jsValue) {
        emitter.visit(this, jsValue);
    }
}
