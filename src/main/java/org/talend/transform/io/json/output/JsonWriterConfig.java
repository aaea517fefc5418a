package org.talend.transform.io.json.output;

import org.talend.transform.io.RepConfiguration;

/**
 * Settings of the JSON writers, taken from the JSON rep config by JsonSaxWriterFactory. Setters
 * return this so calls can be chained.
 */
public class JsonWriterConfig implements RepConfiguration {

    private int _bufferCapacity;

    private boolean _disableArrayWrapping;

    private boolean _forceArrayWrapping;

    private boolean _newlineDelimitedJson;

    private boolean _pretty;

    private int _indentCount = 2;

    private boolean _writerBackwardCompatible;

    private String _encoding = "UTF-8";

    private boolean _omitNullValues;

    private boolean _omitEmptyValues;

    private boolean _omitEmptyArrays;

    private boolean _omitEmptyObjects;

    /**
     * Size in characters of the output buffer; 0 or less for the default size.
     */
    public int getBufferCapacity() {
        return _bufferCapacity;
    }

    public JsonWriterConfig setBufferCapacity(int bufferCapacity) {
        _bufferCapacity = bufferCapacity;
        return this;
    }

    /**
     * True when several rows are written one after the other instead of in an array.
     */
    public boolean isDisableArrayWrapping() {
        return _disableArrayWrapping;
    }

    public JsonWriterConfig setDisableArrayWrapping(boolean disableArrayWrapping) {
        _disableArrayWrapping = disableArrayWrapping;
        return this;
    }

    /**
     * True when the rows are written in an array even when there is only one.
     */
    public boolean isForceArrayWrapping() {
        return _forceArrayWrapping;
    }

    public JsonWriterConfig setForceArrayWrapping(boolean forceArrayWrapping) {
        _forceArrayWrapping = forceArrayWrapping;
        return this;
    }

    /**
     * True when each row is written on one line of its own, without array and without pretty
     * printing.
     */
    public boolean isNewlineDelimitedJson() {
        return _newlineDelimitedJson;
    }

    public JsonWriterConfig setNewlineDelimitedJson(boolean newlineDelimitedJson) {
        _newlineDelimitedJson = newlineDelimitedJson;
        return this;
    }

    public boolean isPretty() {
        return _pretty;
    }

    public JsonWriterConfig setPretty(boolean pretty) {
        _pretty = pretty;
        return this;
    }

    /**
     * Number of spaces per level when pretty printing.
     */
    public int getIndentCount() {
        return _indentCount;
    }

    public JsonWriterConfig setIndentCount(int indentCount) {
        _indentCount = indentCount;
        return this;
    }

    public boolean isWriterBackwardCompatible() {
        return _writerBackwardCompatible;
    }

    public JsonWriterConfig setWriterBackwardCompatible(boolean writerBackwardCompatible) {
        _writerBackwardCompatible = writerBackwardCompatible;
        return this;
    }

    public String getEncoding() {
        return _encoding;
    }

    public JsonWriterConfig setEncoding(String encoding) {
        _encoding = encoding;
        return this;
    }

    public boolean isOmitNullValues() {
        return _omitNullValues;
    }

    public JsonWriterConfig setOmitNullValues(boolean omitNullValues) {
        _omitNullValues = omitNullValues;
        return this;
    }

    public boolean isOmitEmptyValues() {
        return _omitEmptyValues;
    }

    public JsonWriterConfig setOmitEmptyValues(boolean omitEmptyValues) {
        _omitEmptyValues = omitEmptyValues;
        return this;
    }

    public boolean isOmitEmptyArrays() {
        return _omitEmptyArrays;
    }

    public JsonWriterConfig setOmitEmptyArrays(boolean omitEmptyArrays) {
        _omitEmptyArrays = omitEmptyArrays;
        return this;
    }

    public boolean isOmitEmptyObjects() {
        return _omitEmptyObjects;
    }

    public JsonWriterConfig setOmitEmptyObjects(boolean omitEmptyObjects) {
        _omitEmptyObjects = omitEmptyObjects;
        return this;
    }
}
