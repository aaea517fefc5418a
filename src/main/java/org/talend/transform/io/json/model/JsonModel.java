package org.talend.transform.io.json.model;

import org.talend.transform.io.json.input.JsonEmitter;

/**
 * The expected shape of a JSON value, built from an Avro schema by JsonModelBuilder. Each model
 * knows the name of the SAX element it produces, the name of the JSON member it is read from, its
 * avro location ("/Root/field/...", Avro names) and the IS_PRESENT and UTIL expressions of its
 * schema.
 *
 * @param <T> the model class itself
 */
public abstract class JsonModel<T extends JsonModel<T>> {

    private final String _saxName;

    private final String _jsonName;

    private final String _avroloc;

    private boolean _mandatory;

    private String _isPresentExpr;

    private String _utilExpr;

    protected JsonModel(String saxName, String jsonName, String avroloc) {
        _saxName = saxName;
        _jsonName = jsonName;
        _avroloc = avroloc;
    }

    /**
     * Hands the JSON value to the emitter method for this kind of model.
     */
    public abstract void accept(JsonEmitter emitter, Object jsValue);

    public String getSaxName() {
        return _saxName;
    }

    public String getJsonName() {
        return _jsonName;
    }

    public String getAvroloc() {
        return _avroloc;
    }

    /**
     * True when an object must have a member for this model.
     */
    public boolean isMandatory() {
        return _mandatory;
    }

    public void setMandatory(boolean mandatory) {
        _mandatory = mandatory;
    }

    /**
     * The IS_PRESENT expression, or null.
     */
    public String getIsPresentExprAsText() {
        return _isPresentExpr;
    }

    public void setIsPresentExprAsText(String isPresentExpr) {
        _isPresentExpr = isPresentExpr;
    }

    /**
     * The UTIL expression, or null.
     */
    public String getUtilExprAsText() {
        return _utilExpr;
    }

    public void setUtilExprAsText(String utilExpr) {
        _utilExpr = utilExpr;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + _avroloc + ")";
    }
}
