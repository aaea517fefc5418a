package org.talend.transform.io.json.output;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.avro.Schema;

/**
 * What the JsonSaxWriter knows of one pending element: whether it is an array and/or an object,
 * whether that array or object is open in the output, whether a value or a null was written, its
 * schema and its XML attributes. Setters return this so calls can be chained.
 */
public class JsonSaxWriterState {

    private boolean _isArray;

    private boolean _isObject;

    private boolean _isArrayStarted;

    private boolean _isObjectStarted;

    private boolean _isValued;

    private boolean _isNull;

    private boolean _isAmbiguousAlternative;

    private Schema _schema;

    private Map<String, String> _xmlAttributes;

    public boolean isArray() {
        return _isArray;
    }

    public JsonSaxWriterState setIsArray(boolean isArray) {
        _isArray = isArray;
        return this;
    }

    public boolean isObject() {
        return _isObject;
    }

    public JsonSaxWriterState setIsObject(boolean isObject) {
        _isObject = isObject;
        return this;
    }

    public boolean isArrayStarted() {
        return _isArrayStarted;
    }

    public JsonSaxWriterState setIsArrayStarted(boolean isArrayStarted) {
        _isArrayStarted = isArrayStarted;
        return this;
    }

    public boolean isObjectStarted() {
        return _isObjectStarted;
    }

    public JsonSaxWriterState setIsObjectStarted(boolean isObjectStarted) {
        _isObjectStarted = isObjectStarted;
        return this;
    }

    public boolean isValued() {
        return _isValued;
    }

    public JsonSaxWriterState setIsValued(boolean isValued) {
        _isValued = isValued;
        return this;
    }

    public boolean isNull() {
        return _isNull;
    }

    public JsonSaxWriterState setIsNull(boolean isNull) {
        _isNull = isNull;
        return this;
    }

    /**
     * True for an object chosen among the alternatives of a choice, which the backward compatible
     * writer wraps in an object named after the alternative.
     */
    public boolean isAmbiguousAlternative() {
        return _isAmbiguousAlternative;
    }

    public JsonSaxWriterState setIsAmbiguousAlternative(boolean isAmbiguousAlternative) {
        _isAmbiguousAlternative = isAmbiguousAlternative;
        return this;
    }

    public Schema getSchema() {
        return _schema;
    }

    public JsonSaxWriterState setSchema(Schema schema) {
        _schema = schema;
        return this;
    }

    /**
     * The XML attributes of the element, or null.
     */
    public Map<String, String> getXmlAttributes() {
        return _xmlAttributes;
    }

    /**
     * The attributes are copied, as the writer reuses its map for the next element.
     */
    public JsonSaxWriterState setXmlAttributes(Map<String, String> xmlAttributes) {
        _xmlAttributes = xmlAttributes == null ? null : new LinkedHashMap<>(xmlAttributes);
        return this;
    }
}
