/*
 * Turns ordered schema-driven events into JSON text through a JsonWriter. Every started element
 * gets a JsonSaxWriterState, stored in _fieldsState under its location string, and that location
 * is pushed on _pendingElements. Elements are not closed at their own end event but when a later
 * event arrives at a location outside them, which endPendingChildrenAndSiblings detects. Arrays
 * and objects are opened lazily on their first child or value, so an element closed untouched can
 * still come out as null, [], {} or a default. startWriter must run before any other event, and
 * the root's end event closes the last pending element and ends the row.
 */
package org.talend.transform.io.json.output;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriterEventInfo.ParentInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentMapInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentRecordInfo;
import org.talend.transform.io.SaxWriterException;

/**
 * JsonSaxWriter only accepts in-order XML events with respect to the XML schema definition.
 * 
 * <br/><br/>
 * JSON/XML is natively hierarchical, and as such, the JsonSaxWriter maintains the hierarchy
 * state using pre-order depth-first. After each of the Transformer events, the end-location of an element
 * is compared to the locations in pending states. If the new location is a sibling or the parent of
 * a pending state, the pending states must be ended. 
 */
public class JsonSaxWriter extends AbstractSaxWriter {

    /**
     * Property name under which XML attributes are written as a nested object at the start of an
     * object.
     */
    private static final String XML_ATTRIBUTES_FIELD_NAME = "Attributes"; //$NON-NLS-1$

    /**
     * getJsonName(ParentInfo) compares a field's JSON name against exactly this string.
     */
    private static final String COBOL_CHOICE_NAME = "Redefines_Choice"; //$NON-NLS-1$

    private final JsonWriter _jsonWriter;

    /**
     * Locations of elements begun but not yet closed in the output, innermost on top; each
     * location appears at most once and always has an entry in _fieldsState.
     */
    private Stack<String> _pendingElements;

    /**
     * State of each pending element by location; popState removes the entry together with the
     * stack top.
     */
    private HashMap<String, JsonSaxWriterState> _fieldsState;

    public JsonSaxWriter(Schema schema, Writer writer, JsonWriterConfig config) {
        super(schema);
        _jsonWriter = JsonWriterFactory.create(writer, config);
    }

    /**
     * Creates the fresh stack and map; every other event dereferences them, so this must be called
     * first.
     */
    @Override
    public void startWriter() {
        _pendingElements = new Stack<>();
        _fieldsState = new HashMap<>();
    }

    @Override
    public void endWriter() {
        // Flushes before closing so buffered output reaches the writer; any failure is rethrown as
        // SaxWriterException.
        try {
            _jsonWriter.flush();
            _jsonWriter.close();
        } catch (Exception e) {
            throw new SaxWriterException(this, e);
        }
    }

    /**
     * Records, maps, dimensions, unions and primitives all share startElement and endElement; only
     * primitives add default handling at their end.
     */
    @Override
    public void startRecord(Schema sc, ParentInfo pi) {
        startElement(sc, pi);
    }

    @Override
    public void endRecord(Schema sc, ParentInfo pi) {
        endElement(pi);
    }

    @Override
    public void startMap(Schema sc, ParentInfo pi) {
        startElement(sc, pi);
    }

    @Override
    public void endMap(Schema sc, ParentInfo pi) {
        endElement(pi);
    }

    @Override
    public void startDimension(Schema sc, ParentInfo pi) {
        startElement(sc, pi);
    }

    @Override
    public void endDimension(Schema sc, ParentInfo pi) {
        endElement(pi);
    }

    @Override
    public void startUnion(Schema sc, ParentInfo pi) {
        startElement(sc, pi);
    }

    @Override
    public void endUnion(Schema sc, ParentInfo pi) {
        endElement(pi);
    }

    @Override
    public void startPrimitive(Schema sc, ParentInfo pi) {
        startElement(sc, pi);
    }

    @Override
    public void endPrimitive(Schema sc, ParentInfo pi) {
        // A primitive that received no characters and is not nil first tries the field's schema
        // default; if there is none, isValued stays false and endPendingElement later writes an
        // implicit default for the type.
        final JsonSaxWriterState state = getCurrentState();

        if (!state.isValued() && !state.isNull()) {
            // Write explicit default value
            if (writeExplicitDefault(state, sc, pi)) {
                state.setIsValued(true);
            }
        }

        endElement(pi);
    }

    @Override
    public void writePrimitive(Schema sc, char[] chars, int start, int len, ParentInfo pi) {
        final JsonSaxWriterState state = getCurrentState();
        // An array-typed element is opened as an array on its first value.
        if (state.isArray() && !state.isArrayStarted()) {
            writeStartArray(state);
        }

        // Prevent unwanted additional values: 0,0,"apple"
        if (state.isValued() && !state.isArray()) {
            return;
        }

        // Each value written in an array state becomes one more array entry, since the valued
        // check above is skipped for arrays.
        final String value = new String(chars, start, len);
        writeValue(sc, value);
        state.setIsValued(true);
    }

    private void startElement(Schema sc, ParentInfo pi) {
        // Closes every pending element that the new location is not inside, before deciding
        // anything about the current one.
        endPendingChildrenAndSiblings();
        // A repeated location of an array element means a new item: the previous item is closed
        // and the same state is reset and reused instead of pushing a new one.
        if (isArrayContinuation(pi)) {
            endPreviousItem();
            updateState(getCurrentState());
            return;
        }
        // An invisible group writes no name and pushes no state, so its children are written into
        // the enclosing element.
        if (isInvisibleGroup(pi)) {
            return;
        }
        // The enclosing array or object is opened only now that its first child has arrived; this
        // must come before the field name.
        startPendingAncestor();
        writeFieldName(pi);
        pushState(sc, pi);
    }

    private void endElement(ParentInfo pi) {
        // An ordinary element stays pending after its own end event and is closed later, once an
        // event at a location outside it arrives.
        endPendingChildrenAndSiblings();
        if (pi == null) { // i.e., the root element
            endPendingElement();
            // After the root is written, the JsonWriter is told the row is complete.
            endOfRow();
        } else if (isInvisibleGroup(pi)) {
            return;
        }
    }

    /**
     * Closes the current array item, first opening the array if this was its first item, so the
     * ended item is written inside brackets.
     */
    private void endPreviousItem() {
        final JsonSaxWriterState state = getCurrentState();
        if (!state.isArrayStarted()) {
            writeStartArray(state);
        }
        writeEndItem(state);
    }

    /**
     * Opens the innermost pending element as an array and/or an object if not yet opened; a state
     * flagged as both gets the bracket and then the brace.
     */
    private void startPendingAncestor() {
        if (_pendingElements.isEmpty()) {
            return;
        }
        final JsonSaxWriterState state = getCurrentState();
        if (state.isArray() && !state.isArrayStarted()) {
            writeStartArray(state);
        }
        if (state.isObject() && !state.isObjectStarted()) {
            writeStartObject(state);
        }
    }

    /**
     * Pops while the top is neither the current location nor an ancestor of it; with locations
     * such as a stack of /r, /r/a, /r/a/x and current /r/b, it ends /r/a/x, then /r/a, and stops
     * at /r.
     */
    private void endPendingChildrenAndSiblings() {
        while (pendingIsChildOrSibling()) {
            endPendingElement();
        }
    }

    private void endPendingElement() {
        // Chooses output in priority order: close an open array after its last item, close an open
        // object, write null for a nil element, write [] or {} for a container that never got
        // content, or a type default for an unvalued primitive; an already valued primitive needs
        // nothing.
        final JsonSaxWriterState state = getCurrentState();

        if (state.isArrayStarted()) {
            writeEndItem(state);
            writeEndArray(state);
        } else if (state.isObjectStarted()) {
            writeEndObject(state);
        } else if (state.isNull()) {
            writeNull();
        } else if (state.isArray()) {
            writeStartArray(state);
            writeEndArray(state);
        } else if (state.isObject()) {
            writeStartObject(state);
            writeEndObject(state);
        } else if (!state.isValued()) {
            writeImplicitDefault(state.getSchema());
        }

        popState();
    }

    /**
     * Same choices as endPendingElement for one item, without closing the array, so it stays open
     * for following items.
     */
    private void writeEndItem(JsonSaxWriterState state) {
        if (state.isObjectStarted()) {
            writeEndObject(state);
        } else if (state.isNull()) {
            writeNull();
        } else if (state.isObject()) {
            writeStartObject(state);
            writeEndObject(state);
        } else if (!state.isValued()) {
            writeImplicitDefault(state.getSchema());
        }
    }

    /**
     * Attributes are written right after the opening brace, so they become the object's first
     * property.
     */
    protected void writeStartObject(JsonSaxWriterState state) {
        writeStartObject();
        writeXmlAttributesIfNeeded(state.getXmlAttributes());
        state.setIsObjectStarted(true);
    }

    protected void writeEndObject(JsonSaxWriterState state) {
        writeEndObject();
        state.setIsObjectStarted(false);
    }

    protected void writeStartArray(JsonSaxWriterState state) {
        writeStartArray();
        state.setIsArrayStarted(true);
    }

    protected void writeEndArray(JsonSaxWriterState state) {
        writeEndArray();
        state.setIsArrayStarted(false);
    }

    /**
     * True when the current location is already the top pending one and the element is an array,
     * meaning another occurrence of that array field.
     */
    private boolean isArrayContinuation(ParentInfo pi) {
        if (_pendingElements.isEmpty()) {
            return false;
        }
        if (!isArray(pi)) {
            return false;
        }
        return getCurrentLocation().equals(_pendingElements.peek());
    }

    /**
     * A group counts as invisible only if its field is marked invisible and its effective schema
     * is a record, or an array of records whose fields are all invisible or arrays; a null pi or a
     * missing field never does.
     */
    private boolean isInvisibleGroup(ParentInfo pi) {
        if (pi == null) {
            return false;
        }
        if (pi.getField() == null) {
            return false;
        }
        if (!AvroSchemaUtils.isInvisible(pi.getField())) {
            return false;
        }
        Schema invisibleFieldSchema = AvroSchemaUtils.getEffectiveSchema(pi.getField().schema());
        boolean invisibleFieldIsArray = false;
        Schema invisibleFieldRecordSchema = invisibleFieldSchema;
        if (AvroSchemaUtils.isArray(invisibleFieldSchema)) {
            invisibleFieldRecordSchema = invisibleFieldSchema.getElementType();
            invisibleFieldIsArray = true;
        }
        if (!AvroSchemaUtils.isRecord(invisibleFieldRecordSchema)) {
            return false;
        }
        if (invisibleFieldIsArray) {
            // we can not handle partially invisible array
            return invisibleFieldRecordSchema.getFields().stream()
                    .allMatch(f -> AvroSchemaUtils.isInvisible(f) || AvroSchemaUtils.isArray(f));
        }
        return true;
    }

    /**
     * Nothing is written for the root or for explicit unions; record fields use their JSON name,
     * map entries their key, and any other kind of parent writes no name.
     */
    private void writeFieldName(ParentInfo pi) {
        if (pi == null) {
            return;
        }
        if (pi.isExplicitUnion()) {
            return;
        }

        if (pi instanceof ParentRecordInfo) {
            writeFieldName(getJsonName(pi));
        } else if (pi instanceof ParentMapInfo) {
            writeFieldName(pi.getKey());
        }
    }

    /**
     * For a field, return the original name, unless external name exists.
     * A COBOL choice alternative is named after its alternative schema.
     *
     * @param pi
     * @return
     */
    protected String getJsonName(ParentInfo pi) {
        // Example: an alternative whose field's JSON name is Redefines_Choice takes the
        // alternative schema's name; any other field keeps its own.
        final String name = getJsonName(pi.getField());
        if (pi.isAlternative() && COBOL_CHOICE_NAME.equals(name)) {
            return getJsonName(pi.getAltSchema());
        }
        return name;
    }

    /**
     * For a field, return the original name, unless external name exists.
     *
     * @param f
     * @return
     */
    protected String getJsonName(Field f) {
        final String externalName = AvroSchemaUtils.getExternalName(f);
        final String originalName = AvroSchemaUtils.getOriginalName(f);
        return externalName != null ? externalName : originalName;
    }

    /**
     * For a schema, return the original name, unless external name exists.
     *
     * @param sc
     * @return
     */
    protected String getJsonName(Schema sc) {
        final String externalName = AvroSchemaUtils.getExternalName(sc);
        final String originalName = AvroSchemaUtils.getOriginalName(sc);
        return externalName != null ? externalName : originalName;
    }

    /**
     * Push the state of a starting element. Not all elements are placed onto the stack. Elements like XML and XSD with
     * implicit JSON representation are not pushed to the stack. same applies to pending ancestors that have the same
     * location as the current location.
     *
     * @param sc
     * @param pi
     *
     * @return the state pushed to the stack
     */
    protected JsonSaxWriterState pushState(Schema sc, ParentInfo pi) {
        // The location identifies the state; a second push at the same location replaces the map
        // entry but does not push the stack again, so the stack never holds duplicates.
        final String loc = getCurrentLocation();
        final JsonSaxWriterState state = new JsonSaxWriterState();
        state.setIsArray(isArray(pi)).setIsObject(isObject(pi)).setSchema(sc);
        updateState(state);
        final JsonSaxWriterState prevState = _fieldsState.put(loc, state);
        if (prevState == null) {
            _pendingElements.push(loc);
        }
        return state;
    }

    protected JsonSaxWriterState updateState(JsonSaxWriterState state) {
        // Per-occurrence reset used for new states and for each new array item; array flags and
        // schema are left alone, so an open array stays open across items.
        return state//
                .setIsNull(isNilElement())//
                .setXmlAttributes(getXmlAttributes().size() > 0 ? getXmlAttributes() : null)//
                .setIsObjectStarted(false)//
                .setIsValued(false);
    }

    protected void popState() {
        final String loc = _pendingElements.pop();
        _fieldsState.remove(loc);
    }

    private boolean pendingIsChildOrSibling() {
        if (_pendingElements.isEmpty()) {
            return false;
        }
        final String location = getCurrentLocation();
        final String pending = _pendingElements.peek();
        // The appended slash keeps a sibling with a shared prefix from passing as a child: /r/ab
        // is not under /r/a.
        if (location.startsWith(pending + "/")) { //$NON-NLS-1$
            return false;
        }
        if (location.equals(pending)) {
            return false;
        }
        return true;
    }

    private JsonSaxWriterState getCurrentState() {
        // On an empty stack, peek throws EmptyStackException.
        return _fieldsState.get(_pendingElements.peek());
    }

    private boolean isArray(ParentInfo pi) {
        return AvroSchemaUtils.isArrayOrOptionalArray(getSchema(pi));
    }

    private boolean isObject(ParentInfo pi) {
        // Maps count as objects as well as records, since both are written as JSON objects with
        // named properties.
        final Schema schema = AvroSchemaUtils.getInnerSchema(getSchema(pi));
        if (!AvroSchemaUtils.isRecord(schema) && !AvroSchemaUtils.isMap(schema)) {
            return false;
        }
        return true;
    }

    private Schema getSchema(ParentInfo pi) {
        // Uses the root schema for the root and, for a choice alternative, the alternative's
        // schema, before resolving to the effective schema.
        Schema schema = pi == null ? getRootSchema() : pi.getSchema();
        if (pi != null && pi.isAlternative()) {
            schema = pi.getAltSchema();
        }

        return AvroSchemaUtils.getEffectiveSchema(schema);
    }

    protected void writeStartArray() {
        try {
            _jsonWriter.writeStartArray();
        } catch (IOException e) {
            throw new SaxWriterException(this, e);
        }
    }

    protected void writeEndArray() {
        try {
            _jsonWriter.writeEndArray();
        } catch (IOException e) {
            throw new SaxWriterException(this, e);
        }
    }

    protected void writeStartObject() {
        try {
            _jsonWriter.writeStartObject();
        } catch (IOException e) {
            throw new SaxWriterException(this, e);
        }
    }

    protected void writeEndObject() {
        try {
            _jsonWriter.writeEndObject();
        } catch (IOException e) {
            throw new SaxWriterException(this, e);
        }
    }

    /**
     * Picks the JSON type from the Avro schema: date, time-millis and timestamp-millis stay
     * strings, unsigned ints are parsed as long so values above 2147483647 such as 4000000000 fit,
     * non-decimal bytes become a long, decimals a BigDecimal, and anything unmatched a string.
     * Parse failures throw NumberFormatException, which is not wrapped.
     */
    protected void writeValue(Schema sc, String value) {
        try {
            if (AvroSchemaUtils.isIntType(sc) || AvroSchemaUtils.isUIntType(sc)) {
                if (AvroSchemaUtils.isDate(sc)) {
                    _jsonWriter.writeString(value);
                } else if (AvroSchemaUtils.isTimeMillis(sc)) {
                    _jsonWriter.writeString(value);
                } else {
                    _jsonWriter.writeNumber(AvroSchemaUtils.isUIntType(sc) ? Long.parseLong(value) : Integer.parseInt(value));
                }
            } else if (AvroSchemaUtils.isLongType(sc)) {
                if (AvroSchemaUtils.isTimestampMillis(sc)) {
                    _jsonWriter.writeString(value);
                } else {
                    _jsonWriter.writeNumber(Long.parseLong(value));
                }
            } else if (AvroSchemaUtils.isFloatType(sc)) {
                _jsonWriter.writeNumber(Float.parseFloat(value));
            } else if (AvroSchemaUtils.isDoubleType(sc)) {
                _jsonWriter.writeNumber(Double.parseDouble(value));
            } else if (AvroSchemaUtils.isBooleanType(sc)) {
                _jsonWriter.writeBoolean(Boolean.parseBoolean(value));
            } else if (AvroSchemaUtils.isBytesType(sc)) {
                if (AvroSchemaUtils.isDecimal(sc)) {
                    _jsonWriter.writeNumber(toBigDecimal(value));
                } else {
                    _jsonWriter.writeNumber(Long.parseLong(value));
                }
            } else if (AvroSchemaUtils.isDecimal(sc)) {
                _jsonWriter.writeNumber(toBigDecimal(value));
            } else {
                _jsonWriter.writeString(value);
            }
        } catch (IOException e) {
            throw new SaxWriterException(this, e);
        }
    }

    private BigDecimal toBigDecimal(String value) {
        // Null or empty text becomes 0, so a decimal with no digits still writes a number.
        return value != null && !value.isEmpty() ? new BigDecimal(value) : BigDecimal.ZERO;
    }

    protected void writeNull() {
        try {
            _jsonWriter.writeNull();
        } catch (IOException e) {
            throw new SaxWriterException(this, e);
        }
    }

    protected void writeLiteral(String value) {
        try {
            _jsonWriter.writeString(value);
        } catch (IOException e) {
            throw new SaxWriterException(this, e);
        }
    }

    /**
     * writeFieldName -- Writes name of next property within an object
     * 
     * @param name
     */
    protected void writeFieldName(String name) {
        try {
            _jsonWriter.writeFieldName(name);
        } catch (IOException e) {
            throw new SaxWriterException(this, e);
        }
    }

    protected void endOfRow() {
        try {
            _jsonWriter.endOfRow();
        } catch (IOException e) {
            throw new SaxWriterException(this, e);
        }
    }

    /**
     * property "Attributes" is a special XML attribute group
     *
     * @param xmlAttributes
     */
    protected void writeXmlAttributesIfNeeded(Map<String, String> xmlAttributes) {
        // Null or empty maps write nothing; otherwise the output is "Attributes": {name: value,
        // ...} with every value written as a string.
        if (xmlAttributes == null || xmlAttributes.size() == 0) {
            return;
        }
        writeFieldName(XML_ATTRIBUTES_FIELD_NAME);
        writeStartObject();
        xmlAttributes.forEach((k, v) -> {
            writeFieldName(k);
            writeLiteral(v);
        });
        writeEndObject();
    }

    /**
     * Write implicit default based on the Avro schema
     *
     * @param sc
     */
    protected void writeImplicitDefault(Schema sc) {
        // Defaults are given as text and go through writeValue, so the JSON type still follows the
        // schema: a decimal string schema gets "0.0", which writeValue turns into the number 0.0.
        // Records, maps, arrays and other types write nothing.
        String value = null;

        switch (sc.getType()) {
        case ENUM:
            value = ""; //$NON-NLS-1$
            break;
        case STRING:
            if (AvroSchemaUtils.isDecimal(sc)) {
                value = "0.0"; //$NON-NLS-1$
            } else {
                value = ""; //$NON-NLS-1$
            }
            break;
        case BYTES:
            if (AvroSchemaUtils.isDecimal(sc)) {
                value = "0.0"; //$NON-NLS-1$
            } else {
                value = "0"; //$NON-NLS-1$
            }
            break;
        case INT:
        case LONG:
            value = "0"; //$NON-NLS-1$
            break;
        case FLOAT:
        case DOUBLE:
            value = "0.0"; //$NON-NLS-1$
            break;
        case BOOLEAN:
            value = "false"; //$NON-NLS-1$
            break;
        case RECORD:
        case MAP:
        case ARRAY:
        default:
            return;
        }
        writeValue(sc, value);
    }

    /**
     * Write explicit default value
     *
     * @param state
     * @param sc
     * @param pi
     * @return true if explicit default value was written, false if no default value exists
     */
    private boolean writeExplicitDefault(JsonSaxWriterState state, Schema sc, ParentInfo pi) {
        // Arrays and elements without a field get no explicit default, so endPrimitive leaves the
        // element unvalued and the implicit default applies later.
        if (state.isArray()) {
            return false;
        }

        if (pi.getField() == null) {
            return false;
        }

        Object defaultVal = AvroSchemaUtils.defaultVal(pi.getField());
        if (defaultVal == null) {
            return false;
        }

        // A default given as the text null becomes an empty string for string schemas and JSON
        // null otherwise; any other default goes through writeValue in its toString form.
        if (defaultVal.equals("null")) { //$NON-NLS-1$
            if (sc.getType() == Type.STRING) {
                writeLiteral(""); //$NON-NLS-1$
            } else {
                writeNull();
            }
        } else {
            writeValue(sc, defaultVal.toString());
        }
        return true;
    }

    @Override
    public boolean acceptsOutOfOrderFields() {
        return false;
    }

    @Override
    public boolean acceptsMapAsRoot() {
        return true;
    }

}
