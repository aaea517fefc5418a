package org.talend.transform.io.config;

import org.talend.transform.org.json.JSONObject;

/**
 * JSON-backed JSON representation settings (representation JSON). Besides the keys of
 * {@link CharRepConfigBase} and {@link RepConfigBase}:
 * <ul>
 * <li>"matching" (false): choices are resolved by checking the whole value against each
 * alternative, not only its kind and members;</li>
 * <li>"readerRequiresLocationTracking" (false): warnings give the line and column of the value
 * in error instead of the reader's current position;</li>
 * <li>"writerPrettyPrint" (false) and "writerIndentCount" (2): indented output;</li>
 * <li>"writerOmitNullValues", "writerOmitEmptyValues", "writerOmitEmptyArrays",
 * "writerOmitEmptyObjects" (false): members with a null value, an empty string, an empty array or
 * an empty object are left out;</li>
 * <li>"writerForceArrayWrapping" (false): rows are written in an array even when there is only
 * one; "writerDisableArrayWrapping" (false): several rows are written one after the other, not in
 * an array; "writerNewlineDelimitedJson" (false): each row is written on one line of its own,
 * without array;</li>
 * <li>"writerBackwardCompatible" (false): an object chosen among alternatives is wrapped in an
 * object whose one member is named after the alternative;</li>
 * <li>"writerBufferCapacity" (0: default size): size in characters of the output buffer.</li>
 * </ul>
 * The class is its own builder, so newBuilder, the setters and build all act on one instance.
 */
public class JsonRepConfig extends CharRepConfigBase<JsonRepConfig> {

    public static final String REP_NAME = "Json";

    /**
     * Must equal this class's fully qualified name.
     */
    public static final String CLASSNAME = "org.talend.transform.io.config." + REP_NAME + "RepConfig";

    private static final String MATCHING = "matching";

    private static final String READER_REQUIRES_LOCATION_TRACKING = "readerRequiresLocationTracking";

    private static final String WRITER_BUFFER_CAPACITY = "writerBufferCapacity";

    private static final String WRITER_DISABLE_ARRAY_WRAPPING = "writerDisableArrayWrapping";

    private static final String WRITER_FORCE_ARRAY_WRAPPING = "writerForceArrayWrapping";

    private static final String WRITER_NEWLINE_DELIMITED_JSON = "writerNewlineDelimitedJson";

    private static final String WRITER_PRETTY_PRINT = "writerPrettyPrint";

    private static final String WRITER_INDENT_COUNT = "writerIndentCount";

    private static final String WRITER_BACKWARD_COMPATIBLE = "writerBackwardCompatible";

    private static final String WRITER_OMIT_NULL_VALUES = "writerOmitNullValues";

    private static final String WRITER_OMIT_EMPTY_VALUES = "writerOmitEmptyValues";

    private static final String WRITER_OMIT_EMPTY_ARRAYS = "writerOmitEmptyArrays";

    private static final String WRITER_OMIT_EMPTY_OBJECTS = "writerOmitEmptyObjects";

    private static final int DEFAULT_INDENT_COUNT = 2;

    public JsonRepConfig() {
        super(REP_NAME);
    }

    public JsonRepConfig(JSONObject jo) {
        super(jo);
    }

    @Override
    public String getClassName() {
        return CLASSNAME;
    }

    @Override
    public JsonRepConfig self() {
        return this;
    }

    public static JsonRepConfig newBuilder() {
        return new JsonRepConfig();
    }

    /**
     * Returns the same instance; the builder and the result are one object.
     */
    public JsonRepConfig build() {
        return this;
    }

    public boolean getMatching() {
        return optBoolean(MATCHING);
    }

    public JsonRepConfig setMatching(boolean matching) {
        put(MATCHING, matching);
        return this;
    }

    public boolean getReaderRequiresLocationTracking() {
        return optBoolean(READER_REQUIRES_LOCATION_TRACKING);
    }

    public JsonRepConfig setReaderRequiresLocationTracking(boolean readerRequiresLocationTracking) {
        put(READER_REQUIRES_LOCATION_TRACKING, readerRequiresLocationTracking);
        return this;
    }

    /**
     * 0 (the default) means the default buffer size.
     */
    public int getWriterBufferCapacity() {
        return getJSONObject().optInt(WRITER_BUFFER_CAPACITY, 0);
    }

    public JsonRepConfig setWriterBufferCapacity(int writerBufferCapacity) {
        put(WRITER_BUFFER_CAPACITY, writerBufferCapacity);
        return this;
    }

    public boolean getWriterDisableArrayWrapping() {
        return optBoolean(WRITER_DISABLE_ARRAY_WRAPPING);
    }

    public JsonRepConfig setWriterDisableArrayWrapping(boolean writerDisableArrayWrapping) {
        put(WRITER_DISABLE_ARRAY_WRAPPING, writerDisableArrayWrapping);
        return this;
    }

    public boolean getWriterForceArrayWrapping() {
        return optBoolean(WRITER_FORCE_ARRAY_WRAPPING);
    }

    public JsonRepConfig setWriterForceArrayWrapping(boolean writerForceArrayWrapping) {
        put(WRITER_FORCE_ARRAY_WRAPPING, writerForceArrayWrapping);
        return this;
    }

    public boolean getWriterNewlineDelimitedJson() {
        return optBoolean(WRITER_NEWLINE_DELIMITED_JSON);
    }

    public JsonRepConfig setWriterNewlineDelimitedJson(boolean writerNewlineDelimitedJson) {
        put(WRITER_NEWLINE_DELIMITED_JSON, writerNewlineDelimitedJson);
        return this;
    }

    public boolean getWriterPrettyPrint() {
        return optBoolean(WRITER_PRETTY_PRINT);
    }

    public JsonRepConfig setWriterPrettyPrint(boolean writerPrettyPrint) {
        put(WRITER_PRETTY_PRINT, writerPrettyPrint);
        return this;
    }

    /**
     * Falls back to 2 when nothing is stored.
     */
    public int getWriterIndentCount() {
        return getJSONObject().optInt(WRITER_INDENT_COUNT, DEFAULT_INDENT_COUNT);
    }

    public JsonRepConfig setWriterIndentCount(int writerIndentCount) {
        put(WRITER_INDENT_COUNT, writerIndentCount);
        return this;
    }

    public boolean getWriterBackwardCompatible() {
        return optBoolean(WRITER_BACKWARD_COMPATIBLE);
    }

    public JsonRepConfig setWriterBackwardCompatible(boolean writerBackwardCompatible) {
        put(WRITER_BACKWARD_COMPATIBLE, writerBackwardCompatible);
        return this;
    }

    public boolean isWriterOmitNullValues() {
        return optBoolean(WRITER_OMIT_NULL_VALUES);
    }

    public JsonRepConfig setWriterOmitNullValues(boolean writerOmitNullValues) {
        put(WRITER_OMIT_NULL_VALUES, writerOmitNullValues);
        return this;
    }

    public boolean isWriterOmitEmptyValues() {
        return optBoolean(WRITER_OMIT_EMPTY_VALUES);
    }

    public JsonRepConfig setWriterOmitEmptyValues(boolean writerOmitEmptyValues) {
        put(WRITER_OMIT_EMPTY_VALUES, writerOmitEmptyValues);
        return this;
    }

    public boolean isWriterOmitEmptyArrays() {
        return optBoolean(WRITER_OMIT_EMPTY_ARRAYS);
    }

    public JsonRepConfig setWriterOmitEmptyArrays(boolean writerOmitEmptyArrays) {
        put(WRITER_OMIT_EMPTY_ARRAYS, writerOmitEmptyArrays);
        return this;
    }

    public boolean isWriterOmitEmptyObjects() {
        return optBoolean(WRITER_OMIT_EMPTY_OBJECTS);
    }

    public JsonRepConfig setWriterOmitEmptyObjects(boolean writerOmitEmptyObjects) {
        put(WRITER_OMIT_EMPTY_OBJECTS, writerOmitEmptyObjects);
        return this;
    }
}
