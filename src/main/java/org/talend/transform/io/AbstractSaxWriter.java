/*
 * Turns a stream of SAX events into calls on abstract start, write and end hooks that a subclass
 * implements, guided by an Avro schema. Each element event is handed to the current
 * SaxWriterState, which returns the next state and calls back into this class through the
 * setCurrentXxx and unsetCurrentXxx methods. Those calls push and pop a stack of record, union,
 * map, entry, array and primitive contexts. Every push and pop also moves an AvroLocationBuilder
 * path that error messages report, and each hook receives a ParentInfo built from the context just
 * below the new top. Content nested under a primitive is counted and ignored, and contexts opened
 * without being started are closed lazily when a lookup or an unset needs the context beneath
 * them.
 */
package org.talend.transform.io;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroLocationBuilder;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.common.utils.StringUtils;
import org.talend.transform.io.cache.RecordsSchemaCache;
import org.talend.transform.io.context.DimensionContext;
import org.talend.transform.io.context.EntryContext;
import org.talend.transform.io.context.MapContext;
import org.talend.transform.io.context.PrimitiveContext;
import org.talend.transform.io.context.RecordContext;
import org.talend.transform.io.context.StateContext;
import org.talend.transform.io.context.UnionContext;
import org.talend.transform.io.utils.XmlAttributesUtils;
import org.talend.transform.schema.SchemaExpressionConstants;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractSaxWriter extends DefaultHandler
        implements SaxWriterContext, SaxWriterEventInfo, SaxWriter {

    private static final Logger _log = LoggerFactory.getLogger(AbstractSaxWriter.class);

    /**
     * With this constant false, tracing follows the logger alone.
     */
    static private final boolean _Trace = false;
    /**
     * Evaluated once when the class loads, so changing the debug level later does not change this
     * flag; trace() still checks the level on every call.
     */
    static private boolean _isTracing = _Trace ? true : _log.isDebugEnabled();

    /**
     * Used for the root-name check, the map-as-root check and the root name in character error
     * messages.
     */
    private final Schema _rootSchema;
    /**
     * The top is the innermost open element and the bottom is the root element's context.
     */
    private final Stack<StateContext> _context = new Stack<StateContext>();
    /**
     * Holds namespace prefixes from schemas that carry the talend.xml.namespaces property;
     * toElementName uses it to rebuild prefixed names.
     */
    private final XmlNamespaceContext _xmlNsContext = new XmlNamespaceContext();
    /**
     * Value of the __talendQualFieldPos attribute on the last start tag that was not skipped, or
     * -1 when that tag had none; when set, field matching also requires this field position.
     */
    private int _qualFieldPos;
    /**
     * A new builder is created by every startDocument call.
     */
    private AvroLocationBuilder _locationBuilder;
    /**
     * Null until the first startDocument, whether the parser calls it or startElement calls it
     * lazily.
     */
    private SaxWriterState _state;
    /**
     * This flag and the two after it describe only the last start tag that was not skipped, and
     * each is overwritten on the next one.
     */
    private boolean _isNilElement;
    private boolean _isEmptyArrayElement;
    private boolean _isNullFirstArrayItem;
    private int _skipDepth; // if > 0, skipping message under a primitive field
    /**
     * Keyed by prefixed attribute name; refilled for each start tag that is not skipped, and read
     * by isMatch for xsi:type.
     */
    private final Map<String, String> _xmlAttributes = new HashMap<>();
    private SaxWriterErrorHandler _errorHandler;

    /**
     * One cache is shared by every RecordContext this writer creates.
     */
    private final RecordsSchemaCache _recordsSchemaCache;
    /**
     * Null when the one-argument constructor is used.
     */
    private final RepConfiguration _repConfiguration;

    public AbstractSaxWriter(Schema schema) {
        this(schema, null);
    }

    /**
     * The root schema's prefixes are pushed before any event, so the root start tag can be
     * resolved by toElementName, which runs before any record context exists.
     */
    public AbstractSaxWriter(Schema schema, RepConfiguration repConfiguration) {
        _rootSchema = schema;
        _repConfiguration = repConfiguration;
        setSchemaNSPrefixes(schema);
        _recordsSchemaCache = new RecordsSchemaCache();
    }

    @Override
    public void startDocument() throws SAXException {
        // The root-map check runs first, so an unsupported schema fails before any state is
        // touched.
        checkSchemaIsSupported();
        _state = SaxWriterState.DOCUMENT_BEGIN;
        // Resetting the skip counter and creating a new location builder lets a writer instance
        // start a new document.
        _skipDepth = 0; // reset
        _locationBuilder = new AvroLocationBuilder();
        trace("-> startWriter ");
        startWriter();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException {
        // Kept only for the trace message that shows the transition.
        SaxWriterState entryState = _state;
        // The name is resolved before the state changes, using the prefixes pushed so far.
        String startedElementName = toElementName(uri, localName, qName);
        // Each nested start tag under a primitive adds one to the counter and its end tag removes
        // one. For example, in PRIMITIVE state <b> gives skipDepth 1 and </b> gives 0, so the
        // primitive's own end tag then reaches the state machine.
        if (_skipDepth > 0
                        || _state == SaxWriterState.PRIMITIVE) {
            // We are under a primitive (or a skipped field), so we don't care whatever we receive
            // up to its end, so we just keep track of what we skip up to its end.
            _skipDepth++;
            if (_isTracing) {
                trace("startElement=" + startedElementName
                        + " (skipped nested under primitive), skipDepth=" + _skipDepth);
            }
        } else {
            // Qualifier field
            int qualifierAttrIndex = atts.getIndex("", "__talendQualFieldPos");
            // Integer.parseInt throws NumberFormatException when the attribute value is not a
            // decimal integer.
            _qualFieldPos =
                            qualifierAttrIndex == -1 ? -1
                                            : Integer.parseInt(atts.getValue(qualifierAttrIndex));
            // Nil element
            _isNilElement = XmlAttributesUtils.hasNilAttribute(atts);
            // Empty Array element
            int emptyArrayAttrIndex = atts.getIndex("", "__osdt__empty_array");
            // An absent attribute gives false; Boolean.parseBoolean returns true only for "true",
            // ignoring case.
            _isEmptyArrayElement = emptyArrayAttrIndex < 0 ? false
                            : Boolean.parseBoolean(atts.getValue(emptyArrayAttrIndex));
            // NullFirstArrayItem element
            int nullFirstArrayItemIndex = atts.getIndex("", "__osdt__null_first_array_item");
            // Same rule as the empty-array flag: absent or any value other than "true" gives
            // false.
            _isNullFirstArrayItem = nullFirstArrayItemIndex < 0 ? false
                            : Boolean.parseBoolean(atts.getValue(nullFirstArrayItemIndex));

            // This check comes after the attribute flags are read; startDocument does not reset
            // those flags, so they still apply to this element.
            if (_state == null) {
                // start Document was not called
                startDocument();
            }

            // Attributes must be stored before the transition, because field lookups run during it
            // and isMatch reads xsi:type from this map.
            storeXmlAttributes(atts);
            // The state performs the transition and returns the state to use for the next event.
            _state = _state.startElement(startedElementName, this);
            if (_isTracing) {
                trace("startElement=" + startedElementName + ", " + entryState + "-->" + _state);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        SaxWriterState entryState = _state;
        String elementName = toElementName(uri, localName, qName);
        // While skipDepth is positive, an end tag only balances a skipped start tag and never
        // reaches the state machine.
        if (_skipDepth > 0) {
            _skipDepth--;
            if (_isTracing) {
                trace("endElement=" + elementName + " (skipped nested under primitive), skipDepth="
                                + _skipDepth);
            }
        } else {
            // The state may unset one or more contexts and returns the state to resume with.
            _state = _state.endElement(elementName, this);
            if (_isTracing) {
                trace("endElement=" + elementName + ", " + entryState + "-->" + _state);
            }
        }
    }

    @Override
    public void characters(char[] chars, int start, int len) throws SAXException {
        // Text inside skipped elements is dropped.
        if (_skipDepth > 0) {
            return;
        }
        // Any exception from the state is wrapped in a SAXException carrying the location path,
        // the current context's schema (or null on an empty stack), the root name and the
        // offending text.
        try {
            SaxWriterState entryState = _state;
            _state = _state.characters(chars, start, len, this);
            if (_isTracing) {
                // The replacement turns each newline into the two characters backslash and n, so
                // the trace stays on one line.
                _log.debug("characters=" + new String(chars, start, len).replaceAll("\n", "\\\\n")
                                + ", " + entryState + "-->" + _state);
            }
        } catch (Exception e) {
            throw new SAXException(Messages.getMessage("SaxWriter.CharacterWriteException",
                            _locationBuilder,
                            getCurrentContext() == null ? null : getCurrentContext().getSchema(),
                            _rootSchema.getFullName(),
                            new String(chars, start, len).replaceAll("\n", "\\\\n")), e);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        // Setting DOCUMENT_BEGIN instead of null means later start tags without a startDocument
        // call do not trigger the lazy startDocument in startElement.
        _state = SaxWriterState.DOCUMENT_BEGIN;
        if (_isTracing) {
            trace("-> endWriter ");
        }
        endWriter();
    }

    /**
     * Returns null on an empty stack instead of letting peek throw.
     */
    private StateContext getCurrentContext() {
        if (_context.isEmpty()) {
            return null;
        }
        return _context.peek();
    }

    /**
     * Index of the context under the top; it is -1 when the stack holds one context or none, which
     * getParentInfo turns into a null ParentInfo.
     */
    private int getParentContextIndex() {
        return _context.size() - 2;
    }

    /**
     * Dispatches on the runtime type; a context of any other type is left as it is. Callers always
     * pass the top context, which each unset method then pops.
     */
    private void unsetContext(StateContext context) {
        if (context instanceof RecordContext) {
            unsetCurrentRecord((RecordContext) context);
        } else if (context instanceof UnionContext) {
            unsetCurrentUnion((UnionContext) context);
        } else if (context instanceof MapContext) {
            unsetCurrentMap((MapContext) context);
        } else if (context instanceof EntryContext) {
            unsetCurrentEntry((EntryContext) context);
        } else if (context instanceof DimensionContext) {
            unsetCurrentDimension((DimensionContext) context);
        } else if (context instanceof PrimitiveContext) {
            unsetCurrentPrimitive((PrimitiveContext) context);
        }
    }

    private void popCurrentContext() {
        popContext();
        // Unions pushed with started=false get no end tag, so they are closed here as soon as the
        // context they wrap is popped. Each unsetCurrentUnion pops again through this method, so a
        // chain of such unions closes in one call.
        while (isCurrentContextImplicitUnion()) {
            unsetContext(getCurrentContext());
        }
    }

    /**
     * A union counts as implicit when it was pushed with started=false, as lookInInvisible does.
     */
    private boolean isCurrentContextImplicitUnion() {
        StateContext currentContext = getCurrentContext();
        if (currentContext instanceof UnionContext && !currentContext.isStarted()) {
            return true;
        }
        return false;
    }

    /**
     * An empty stack counts as started, which stops the retry loop in lookupFieldByName.
     */
    private boolean isCurrentContextStarted() {
        StateContext context = getCurrentContext();
        if (context != null && !context.isStarted()) {
            return false;
        }
        return true;
    }

    /**
     * Closes from the top down every context pushed with started=false, firing its end hook, and
     * stops at the first started context or at an empty stack.
     */
    public void unsetNotStartedElements() {
        StateContext context = getCurrentContext();
        while (context != null && !context.isStarted()) {
            unsetContext(context);
            context = getCurrentContext();
        }
    }

    /**
     * Closes implicit contexts first, so the context an end tag belongs to is on top even when
     * invisible-field lookups opened contexts above it. The returned cast is backed by the
     * isInstance check.
     */
    private <T extends StateContext> T restoreStateContext(Class<T> clazz) {
        if (!isCurrentContextStarted()) {
            unsetNotStartedElements();
        }
        StateContext context = getCurrentContext();
        // An IllegalArgumentException here means the stack no longer matches the element the state
        // is closing.
        if (context == null || !clazz.isInstance(context)) {
            throw new IllegalArgumentException(
                            Messages.getMessage("SaxWriter.UnexpectedContext", context, clazz));
        }
        return (T) context;
    }

    /**
     * States always open a record as started; only lookInInvisible opens records that are not
     * started.
     */
    @Override
    public void setCurrentRecord(Schema schema, SaxWriterState state) {
         setCurrentRecord(schema, state, true );
    }

    private void setCurrentRecord( Schema schema, SaxWriterState state, boolean started) {
        if (schema == null) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.SchemaNotFound"));
        }
        if (schema.getType() != Schema.Type.RECORD) {
            throw new IllegalArgumentException(
                            Messages.getMessage("SaxWriter.NotARecordSchema", schema));
        }
        // Prefixes are pushed before the context so that names inside the record resolve with
        // them; unsetCurrentRecord pops them in the opposite order.
        setSchemaNSPrefixes(schema);
        pushContext(schema, new RecordContext(schema, state, acceptsOutOfOrderFields(), started, _recordsSchemaCache));
        // Computed after the push, so the parent is the context that held this record before it
        // was opened.
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing) {
            trace("-> startRecord " + schema.getFullName() + toString(parentInfo));
        }
        // Only SaxWriterException is caught; any other exception leaves the context and prefixes
        // in place.
        try {
            startRecord(schema, parentInfo);
        } catch (SaxWriterException e) {
            // The element is skipped and its end tag never reaches the states: undo the push.
            popContext();
            unsetSchemaNSPrefixes(schema);
            throw e;
        }
    }

    @Override
    public SaxWriterState unsetCurrentRecord() {
        return unsetCurrentRecord(restoreStateContext(RecordContext.class));
    }

    /**
     * The end hook runs while the record is still on top, so its ParentInfo comes from the same
     * container that startRecord saw.
     */
    private SaxWriterState unsetCurrentRecord(RecordContext recordContext) {
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing) {
            trace("-> endRecord " + recordContext.getSchema().getFullName()
                            + toString(parentInfo));
        }
        endRecord(recordContext.getSchema(), parentInfo);
        unsetSchemaNSPrefixes(recordContext.getSchema());
        popCurrentContext();
        // The return state was stored when the record was pushed, so the state machine resumes in
        // the container's state.
        return recordContext.getReturnState();
    }

    /**
     * Tries strategies in order: a fast lookup by name and qualifier, a scan of the startable
     * fields, a search inside invisible startable fields, a name-only match when a qualifier is
     * present, and finally closing a not-started context and retrying beneath it. Returns null if
     * all fail. The invisible-field search can leave contexts pushed as a side effect.
     */
    @Override
    public AbstractMap.SimpleEntry<Schema.Field, Schema> lookupFieldByName(String saxName) {
        RecordContext recordContext = getCurrentRecordContext();
        Schema.Field field = recordContext.lookupFieldFast(saxName, _qualFieldPos);
        // A hit is rejected when the field is an invisible choice that itself has an alternative
        // named saxName, so the search through invisible fields handles that name instead.
        if (field != null && !isAmbiguous(field, saxName)) {
            return new AbstractMap.SimpleEntry<Schema.Field, Schema>(field, AvroSchemaUtils.getEffectiveSchema(field));
        }
        // Fetched once and reused by the three scans below.
        List<Schema.Field> startableFields = getStartableFields();
        for (Schema.Field startableField : startableFields) {
            if (isMatch(saxName, startableField)  && !isAmbiguous(startableField, saxName)) {
                return new AbstractMap.SimpleEntry<Schema.Field, Schema>(startableField, AvroSchemaUtils.getEffectiveSchema(startableField));
            }
        }
        // This scan runs only after no visible field matched by name, so a direct field takes
        // priority over a path through invisible fields.
        for (Schema.Field startableField : startableFields) {
            if (AvroSchemaUtils.isInvisible(startableField)) {
                AbstractMap.SimpleEntry<Schema.Field, Schema> res = lookInInvisible(saxName, startableField);
                if (res != null) {
                    return res;
                }
            }
        }
        // A qualifier position that matched no field above falls back to matching by name alone.
        if (_qualFieldPos > -1) {
            for (Schema.Field startableField : startableFields) {
                if (AvroSchemaUtils.isFieldName(saxName, startableField)) {
                    return new AbstractMap.SimpleEntry<Schema.Field, Schema>(startableField, AvroSchemaUtils.getEffectiveSchema(startableField));
                }
            }
        }
        // Try to unset the current context
        if (!isCurrentContextStarted()) {
            // Each retry removes one not-started context, and the recursion ends at a started
            // context or an empty stack.
            unsetContext(getCurrentContext());
            return lookupFieldByName(saxName);
        }
        return null;
    }

    /**
     * True only while the root context is the only one on the stack and the name equals the root
     * schema's name.
     */
    @Override
    public boolean isRowWithSameNameAsRoot(String saxName) {
        if (_context.size() == 1 && AvroSchemaUtils.isSchemaName(saxName, _rootSchema)) {
            return true;
        }
        return false;
    }

    /**
     * True only for an invisible field whose effective schema is a choice, or an array of choices,
     * that has an alternative named saxName. Every other field returns false.
     */
    private boolean isAmbiguous(Schema.Field field, String saxName) {
        if (AvroSchemaUtils.isInvisible(field)) {
            Schema schema = AvroSchemaUtils.getEffectiveSchema(field);
            if (AvroSchemaUtils.isChoiceOrArrayOfChoices(schema)) {
                Schema unionschema = AvroSchemaUtils.getInnerSchema(schema);
                Integer index = AvroSchemaUtils.getAlternativeByName(unionschema,saxName);
                if (index != null) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Finds the path from an invisible field down to the field or alternative named saxName, in
     * insertion order. Every entry except the last is opened as not-started contexts, and the last
     * is returned for the caller to open. For example, with res = {inv -> recA, f -> string}, the
     * first pass selects inv and pushes recA unstarted, and the second returns (f, string).
     */
    private AbstractMap.SimpleEntry<Schema.Field, Schema> lookInInvisible(String saxName, Schema.Field invisibleField) {
        Map<Schema.Field, Schema> res = new LinkedHashMap<>();
        if (lookInInvisible(saxName, invisibleField, res)) {
            // Counts entries so the last one can be told apart from the intermediate ones.
            int i = 0;
            for (Map.Entry<Schema.Field, Schema> entry: res.entrySet()) {
                Schema entrySchema = entry.getValue();
                Schema.Field entryField = entry.getKey();
                i += 1;
                // The last entry is not opened here, because the calling state opens it as it
                // would a directly matched field.
                if (i == res.size()) {
                    // Return the last entry as if setCurrentXxx() would have been called on it
                    return new AbstractMap.SimpleEntry<Schema.Field, Schema>(entryField, entrySchema);
                }
                // Prepare intermediate result for further setCurrentXxx() calls
                setCurrentField(entryField, entrySchema);
                // When the intermediate field is a choice, an unstarted union is pushed and the
                // alternative named after the entry's schema is selected before any record inside
                // it.
                Schema entryFieldSchema = AvroSchemaUtils.getMandatorySchema(entryField.schema());
                if (AvroSchemaUtils.isChoiceOrWrappedChoice(entryFieldSchema)) {
                    Schema unionSchema = AvroSchemaUtils.unwrapSchemaIfWrapped(entryFieldSchema);
                    setCurrentUnion(unionSchema, SaxWriterState.UNION, false);
                    int altIndex = AvroSchemaUtils.getAlternativeByName(unionSchema, entrySchema.getName());
                    setCurrentAlternative(altIndex);
                }
                if (AvroSchemaUtils.isRecord(entrySchema)) {
                    setCurrentRecord(entrySchema, SaxWriterState.RECORD, false);
                }
            }
        }
        // not found
        return null;
    }

    /**
     * Only choice and record inner schemas are searched; any other type never matches.
     */
    private boolean lookInInvisible(String saxName, Schema.Field invisibleField, Map<Schema.Field, Schema> res) {
        Schema invisibleSchema = AvroSchemaUtils.getInnerSchema(invisibleField);
        if (AvroSchemaUtils.isChoice(invisibleSchema)) {
            return lookInInvisibleChoice(saxName, invisibleField, invisibleSchema, res);
        } else if (AvroSchemaUtils.isRecord(invisibleSchema)) {
            return lookInInvisibleRecord(saxName, invisibleField, invisibleSchema, res);
        } else {
            // not found
            return false;
        }
    }

    /**
     * Adds the field first so the path includes it, then checks each field by name and recurses
     * into invisible ones. On failure it removes its own entry, so res holds only the successful
     * path.
     */
    private boolean lookInInvisibleRecord(String saxName, Schema.Field invisibleField, Schema recordSchema, Map<Schema.Field, Schema> res) {
        // With a LinkedHashMap, putting an existing key again keeps its position, so a choice that
        // already recorded this field keeps its place in the path.
        res.put(invisibleField, recordSchema);
        for (Schema.Field field: recordSchema.getFields()) {
            Schema fieldSchema = AvroSchemaUtils.getInnerSchema(field);
            if (isMatch(saxName, field)) {
                res.put(field, fieldSchema);
                return true;
            } else if (AvroSchemaUtils.isInvisible(field)) {
                if (lookInInvisible(saxName, field, res)) {
                    return true;
                }
            }
        }
        // not found
        res.remove(invisibleField);
        return false;
    }

    /**
     * Tries alternatives in declaration order, storing each as the value for the field before
     * testing it; the first alternative that matches by name, wrapped or unwrapped, or that
     * contains a match when invisible, wins.
     */
    private boolean lookInInvisibleChoice(String saxName, Schema.Field invisibleField, Schema choiceSchema, Map<Schema.Field, Schema> res) {
        for (Schema atlSchema: choiceSchema.getTypes()) {
            res.put(invisibleField, atlSchema);
            if (isMatch(saxName, atlSchema)) {
                return true;
            }
            // The wrapped and unwrapped forms are both checked, since either one may carry the
            // element name.
            atlSchema = AvroSchemaUtils.unwrapSchemaIfWrapped(atlSchema);
            if (isMatch(saxName, atlSchema)) {
                return true;
            }
            // may be we will find it in inside ...
            if (AvroSchemaUtils.isInvisible(atlSchema)) {
                if (AvroSchemaUtils.isRecord(atlSchema, true) && lookInInvisibleRecord(saxName, invisibleField, atlSchema, res)) {
                    return true;
                }
                if (AvroSchemaUtils.isChoice(atlSchema)
                        && lookInInvisibleChoice(saxName, invisibleField, atlSchema, res)) {
                    return true;
                }
            }
            // clean up and try next one
            res.remove(invisibleField);
        }
        return false;
    }

    /**
     * Matches on the schema's original name. When the element carries xsi:type, the schema must
     * declare an xsi:type attribute whose VALUE expression equals it. Without xsi:type, the first
     * schema with that name wins.
     */
    private boolean isMatch(String saxName, Schema schema) {
        String originalName = AvroSchemaUtils.getOriginalName(schema);
        if (originalName.equals(saxName)) {
            // if several elements share the same name, check the xsi:type attribute
            String xsiTypeValue = _xmlAttributes.get("xsi:type");
            // A schema without an XML attributes schema cannot match an element that carries
            // xsi:type.
            if (xsiTypeValue != null) { // must be the right one
                Schema attributesSchema = AvroSchemaUtils.getXmlAttributesSchema(schema);
                if (attributesSchema != null) {
                    Schema.Field xsiTypeField = AvroSchemaUtils.getXmlAttributeSchema(attributesSchema, "xsi:type");
                    Schema xsiTypeSchema = AvroSchemaUtils.getMandatorySchema(xsiTypeField.schema());
                    String schemaXsiTypeValue = AvroSchemaUtils.getExpressionProperty(xsiTypeSchema, SchemaExpressionConstants.ExpressionProperty.VALUE);
                    return xsiTypeValue.equals(schemaXsiTypeValue);
                } else {
                    return false;
                }
            } else {
                // No xsi:type, and we found the name ==> If two definitions with the same name, anyway we can't discriminate any case
                return true;
            }
        } else {
            // not found
            return false;
        }
    }

    /**
     * Requires a field-name match and, when a qualifier is present, the same position. For
     * example, with _qualFieldPos 2 and fields named item at positions 1 and 2, only the second
     * matches.
     */
    private boolean isMatch(String saxName, Schema.Field field) {
        if (AvroSchemaUtils.isFieldName(saxName, field)) {
            if (_qualFieldPos > -1) {
                if (_qualFieldPos == field.pos()) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the nearest enclosing record, which need not be the top context.
     */
    @Override
    public Schema getCurrentRecordSchema() {
        RecordContext context = getCurrentRecordContext();
        return context == null ? null : context.getSchema();
    }

    /**
     * Selects the field on the nearest record. For a choice field it also stores the index of the
     * given schema among the union's types (indexOf gives -1 when absent), and -1 for other
     * fields. getParentInfo later reads this index.
     */
    @Override
    public void setCurrentField(Schema.Field field, Schema schema) {
        RecordContext context = getCurrentRecordContext();
        context.setFieldPos(field.pos());
        Schema fieldSchema = AvroSchemaUtils.getInnerSchema(field);
        if (AvroSchemaUtils.isChoice(fieldSchema)) {
            Integer altIndex = fieldSchema.getTypes().indexOf(schema);
            context.setAlternativeIndex((altIndex == null) ? -1 : altIndex);
        } else {
            context.setAlternativeIndex(-1);
        }
    }

    /**
     * Returns an empty list when no record is on the stack, so the lookup scans find nothing.
     */
    @Override
    public List<Schema.Field> getStartableFields() {
        RecordContext recordContext = getCurrentRecordContext();
        if (recordContext == null) {
            return new ArrayList<>();
        }
        return recordContext.getStartableFields();
    }

    /**
     * Walks from the top toward the bottom and returns null when no record context exists.
     */
    private RecordContext getCurrentRecordContext() {
        StateContext context = getCurrentContext();
        int i = _context.size() - 1;
        while (context != null && !(context instanceof RecordContext)) {
            // no record context below the bottom of the stack
            context = i >= 0 ? _context.get(i--) : null;
        }
        if (context == null) {
            return null;
        }
        return (RecordContext) context;
    }

    @Override
    public void setCurrentUnion(Schema schema, SaxWriterState state) {
        setCurrentUnion(schema, state, true );
    }

    /**
     * Unlike records, maps and arrays, the schema type is not validated here; started=false marks
     * a union opened implicitly by lookInInvisible.
     */
    public void setCurrentUnion(Schema schema, SaxWriterState state, boolean started) {
        pushContext(schema, new UnionContext(schema, state, started));
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing) {
            trace("-> startUnion " + schema + toString(parentInfo));
        }
        startUnion(schema, parentInfo);
    }

    @Override
    public SaxWriterState unsetCurrentUnion() {
        return unsetCurrentUnion(restoreStateContext(UnionContext.class));
    }

    /**
     * Same sequence as for records, without namespace prefixes: end hook, pop, then the stored
     * return state.
     */
    private SaxWriterState unsetCurrentUnion(UnionContext unionContext) {
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing) {
            trace("-> endUnion " + unionContext.getSchema() + toString(parentInfo));
        }
        endUnion(unionContext.getSchema(), parentInfo);
        popCurrentContext();
        return unionContext.getReturnState();
    }

    /**
     * Returns a schema only when a union is the top context.
     */
    @Override
    public Schema getCurrentUnionSchema() {
        UnionContext context = getCurrentUnionContext();
        return context == null ? null : context.getSchema();
    }

    /**
     * Returns null when no alternative has that name, which callers such as isAmbiguous test for.
     */
    @Override
    public Integer lookupAlternativeByName(String name) {
        return AvroSchemaUtils.getAlternativeByName(getCurrentUnionSchema(), name);
    }

    private UnionContext getCurrentUnionContext() {
        StateContext context = getCurrentContext();
        if (context == null) {
            return null;
        }
        if (context instanceof UnionContext) {
            return (UnionContext) context;
        }
        return null;
    }

    /**
     * Expects a union context on top of the stack.
     */
    @Override
    public void setCurrentAlternative(int altIndex) {
        getCurrentUnionContext().setAlternativeIndex(altIndex);
    }

    /**
     * Validates that the schema is a map before pushing, as records and arrays are validated.
     */
    @Override
    public void setCurrentMap(Schema schema, SaxWriterState state) {
        if (schema == null) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.SchemaNotFound"));
        }
        if (schema.getType() != Schema.Type.MAP) {
            throw new IllegalArgumentException(
                            Messages.getMessage("SaxWriter.NotAMapSchema", schema));
        }
        pushContext(schema, new MapContext(schema, state));
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing) {
            trace("-> startMap " + schema + toString(parentInfo));
        }
        startMap(schema, parentInfo);
    }

    @Override
    public SaxWriterState unsetCurrentMap() {
        return unsetCurrentMap(restoreStateContext(MapContext.class));
    }

    private SaxWriterState unsetCurrentMap(MapContext mapContext) {
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing) {
            trace("-> endMap " + mapContext.getSchema() + toString(parentInfo));
        }
        endMap(mapContext.getSchema(), parentInfo);
        popCurrentContext();
        return mapContext.getReturnState();
    }

    /**
     * No hook fires yet; startMapEntry waits in writeKey until the key text is known.
     */
    @Override
    public void setCurrentEntry(Schema valueSchema, SaxWriterState state) {
        if (valueSchema == null) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.SchemaNotFound"));
        }
        // Pushing with the map on top adds the location segment "{key}", which writeKey later
        // replaces with the actual key.
        pushContext(valueSchema, new EntryContext(valueSchema, state));
    }

    /**
     * Expects an entry context on top. For a key color, the "{key}" location segment becomes
     * "color" before startMapEntry is called.
     */
    @Override
    public void writeKey(char[] chars, int start, int len) {
        EntryContext context = getCurrentEntryContext();
        String key = new String(chars, start, len);
        context.setKey(key);
        // update location
        updateEntryLocation(key);
        // The parent of an entry is the map context below it.
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing) {
            trace("-> startMapEntry " + context.getSchema() + toString(parentInfo));
        }
        startMapEntry(context.getSchema(), parentInfo);
    }

    @Override
    public SaxWriterState unsetCurrentEntry() {
        return unsetCurrentEntry(restoreStateContext(EntryContext.class));
    }

    /**
     * Same end sequence as the other containers: end hook, pop, and the return state stored at
     * push.
     */
    private SaxWriterState unsetCurrentEntry(EntryContext entryContext) {
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing) {
            trace("-> endMapEntry " + entryContext.getSchema() + toString(parentInfo));
        }
        endMapEntry(entryContext.getSchema(), parentInfo);
        popCurrentContext();
        return entryContext.getReturnState();
    }

    @Override
    public Schema getCurrentMapSchema() {
        MapContext context = getCurrentMapContext();
        return context == null ? null : context.getSchema();
    }

    @Override
    public Schema getCurrentMapValueSchema() {
        EntryContext context = getCurrentEntryContext();
        return context == null ? null : context.getSchema();
    }

    /**
     * This finder and the entry finder below look only at the top context, unlike the record
     * finder.
     */
    private MapContext getCurrentMapContext() {
        StateContext context = getCurrentContext();
        if (context == null) {
            return null;
        }
        if (context instanceof MapContext) {
            return (MapContext) context;
        }
        return null;
    }

    private EntryContext getCurrentEntryContext() {
        StateContext context = getCurrentContext();
        if (context == null) {
            return null;
        }
        if (context instanceof EntryContext) {
            return (EntryContext) context;
        }
        return null;
    }

    /**
     * No type check, so any non-null schema is accepted as a primitive.
     */
    @Override
    public void setCurrentPrimitive(Schema schema, SaxWriterState state) {
        if (schema == null) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.SchemaNotFound"));
        }
        pushContext(schema, new PrimitiveContext(schema, state));
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing) {
            trace("-> startPrimitive " + schema + toString(parentInfo));
        }
        startPrimitive(schema, parentInfo);
    }

    /**
     * Passes the character slice as it is to the subclass hook, with the parent info of the
     * primitive's container.
     */
    @Override
    public void writePrimitive(char[] chars, int start, int len) {
        StateContext primitiveContext = getCurrentContext();
        if (primitiveContext != null && primitiveContext instanceof PrimitiveContext) {
            ParentInfo parentInfo = getCurrentParentInfo();
            if (_isTracing) {
                trace("-> writePrimitive " + primitiveContext.getSchema()
                                + toString(parentInfo));
            }
            writePrimitive(primitiveContext.getSchema(), chars, start, len, parentInfo);
        } else {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.UnexpectedContext",
                            primitiveContext, PrimitiveContext.class));
        }
    }

    @Override
    public SaxWriterState unsetCurrentPrimitive() {
        return unsetCurrentPrimitive(restoreStateContext(PrimitiveContext.class));
    }

    private SaxWriterState unsetCurrentPrimitive(PrimitiveContext primitiveContext) {
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing) {
            trace("-> endPrimitive " + primitiveContext.getSchema() + toString(parentInfo));
        }
        endPrimitive(primitiveContext.getSchema(), parentInfo);
        popCurrentContext();
        return primitiveContext.getReturnState();
    }

    /**
     * Only ARRAY schemas are accepted.
     */
    @Override
    public void setCurrentDimension(Schema schema, SaxWriterState state) {
        if (schema == null) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.SchemaNotFound"));
        }
        if (schema.getType() != Schema.Type.ARRAY) {
            throw new IllegalArgumentException(
                            Messages.getMessage("SaxWriter.NotAnArraySchema", schema));
        }
        pushContext(schema, new DimensionContext(schema, state));
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing) {
            trace("-> startDimension " + schema + toString(parentInfo));
        }
        startDimension(schema, parentInfo);
    }

    @Override
    public SaxWriterState unsetCurrentDimension() {
        return unsetCurrentDimension(restoreStateContext(DimensionContext.class));
    }

    private SaxWriterState unsetCurrentDimension(DimensionContext dimensionContext) {
        ParentInfo parentInfo = getCurrentParentInfo();
        if (_isTracing) {
            trace("-> endDimension " + dimensionContext.getSchema() + toString(parentInfo));
        }
        endDimension(dimensionContext.getSchema(), parentInfo);
        popCurrentContext();
        return dimensionContext.getReturnState();
    }

    /**
     * Reads the top context's schema without checking that it is an array.
     */
    @Override
    public Schema getCurrentDimensionSchema() {
        return getCurrentContext().getSchema();
    }

    /**
     * The parent is the context just under the top, which is the container of the context most
     * recently pushed.
     */
    private ParentInfo getCurrentParentInfo() {
        return getParentInfo(getParentContextIndex());
    }

    /**
     * Builds parent info for the context at index. A record yields its selected field and
     * alternative, an entry yields its key, a map defers to the context above it, and an array
     * wraps the info of its own parent. Any other context type throws.
     */
    private ParentInfo getParentInfo(int index) {
        if (index < 0) {
            return null;
        }
        StateContext parentContext = _context.get(index);
        if (parentContext instanceof RecordContext) {
            RecordContext recordContext = (RecordContext) parentContext;
            Schema.Field field = recordContext.getCurrentField();
            ParentRecordInfo pi = new ParentRecordInfo(field);
            // also fill alternative information
            if (recordContext.getAlternativeIndex() > -1) {
                AlternativeInfo altInfo = new AlternativeInfo().setAltIndex(recordContext.getAlternativeIndex())
                                .setUnionSchema(AvroSchemaUtils.getInnerSchema(field));
                pi.getAlternativesStack().push(altInfo);
            }
            return pi;
        }
        // Example: for stack [record with alt 1, union alt 0, union alt 2, ...], index 2 recurses
        // to 1, then to 0, which gives [alt 1]. That list is cleared because index 0 is not a
        // union, and alt 0 is added. Index 1 is a union, so its list is kept and alt 2 is added,
        // giving [alt 0, alt 2].
        if (parentContext instanceof UnionContext) {
            UnionContext unionContext = (UnionContext) parentContext;
            ParentInfo pi = null;
            // A union at the bottom of the stack is the root element itself.
            if (index == 0) {
                // Top level is a union
                pi = new ParentRootUnionInfo();
            } else {
                pi = getParentInfo(index - 1);
                // Alternatives build up only across directly nested unions; a non-union container
                // resets the list.
                if (!(_context.get(index - 1) instanceof UnionContext)) {
                    // This is a first level union which cancels all previous alternatives
                    pi.getAlternativesStack().clear();
                }
            }
            AlternativeInfo altInfo = new AlternativeInfo().setAltIndex(unionContext.getAlternativeIndex())
                            .setExplicitUnion(true).setUnionSchema(unionContext.getSchema());
            pi.getAlternativesStack().push(altInfo);
            return pi;
        }
        // The key is the one writeKey stored; it is still null if no key has been written yet.
        if (parentContext instanceof EntryContext) {
            String key = ((EntryContext) parentContext).getKey();
            return new ParentMapInfo(key, parentContext.getSchema());
        }
        // Index + 1 is the context pushed above the map, normally the entry being written.
        if (parentContext instanceof MapContext) {
            return getParentInfo(index + 1);
        }
        // Array info wraps the parent of the array itself, so nested arrays form a chain.
        if (parentContext instanceof DimensionContext) {
            return new ParentDimensionInfo(
                            getParentInfo(index - 1), parentContext.getSchema());
        }
        // Reached for a primitive, or any other type, used as a container.
        throw new IllegalArgumentException(
                        Messages.getMessage("SaxWriter.InvalidParentContext", parentContext));
    }

    /**
     * Cleared on each element, so stale attributes never reach isMatch. Names go through
     * toElementName, so xsi:type is stored under its prefixed form.
     */
    private void storeXmlAttributes(Attributes atts) {
        _xmlAttributes.clear();
        for (int i = 0; i < atts.getLength(); i++) {
            if (isValidXmlAttribute(atts, i)) {
                String attrName = toElementName(atts.getURI(i), atts.getLocalName(i), atts.getQName(i));
                _xmlAttributes.put(attrName, atts.getValue(i));
            }
        }
    }

    /**
     * xsi:type is kept, while other attributes in the xsi namespace and attributes for which
     * isInternalXmlAttribute returns true are dropped.
     */
    private boolean isValidXmlAttribute(Attributes atts, int i) {
        if (XmlAttributesUtils.isXsiType(atts, i)) {
            return true;
        } else if (XmlAttributesUtils.inXsiNamespace(atts, i)) {
            return false;
        } else if (isInternalXmlAttribute(atts.getLocalName(i))) {
            return false;
        }
        return true;
    }

    /**
     * A blank property pushes nothing, and unsetSchemaNSPrefixes then also skips, so starts and
     * ends stay balanced per schema.
     */
    private void setSchemaNSPrefixes(Schema schema) {
        String ns = schema.getProp("talend.xml.namespaces");
        if (StringUtils.isBlank(ns)) {
            return;
        }
        _xmlNsContext.start(ns);
    }

    private void unsetSchemaNSPrefixes(Schema schema) {
        String ns = schema.getProp("talend.xml.namespaces");
        if (StringUtils.isBlank(ns)) {
            return;
        }
        _xmlNsContext.end();

    }

    /**
     * Falls back to qName when the URI or local name is blank. Otherwise the prefix comes from the
     * schema-declared namespaces, not from the document; for example, a URI mapped to ns1 with
     * local name order gives ns1:order, and an unmapped URI gives order.
     */
    public String toElementName(String uri, String localName, String qName) {
        if (StringUtils.isBlank(uri) || StringUtils.isBlank(localName)) {
            return qName;
        }
        // The document's own prefix is not used here; only the prefix registered for the URI
        // counts.
        String prefix = _xmlNsContext.getPrefix(uri);
        return StringUtils.isBlank(prefix) ? localName : prefix + ":" + localName;
    }

    @Override
    public boolean isXmlAttributesWrapper() {
        Schema schema = getCurrentRecordSchema();
        return AvroSchemaUtils.isXmlAttributesWrapper(schema);
    }

    /**
     * Writes the text of an XML attributes wrapper into its first field. The field is selected, a
     * primitive is pushed with return state RECORD, the text is written and the primitive is
     * popped, all within this one call.
     */
    @Override
    public void writeXmlAttributesWrappedPrimitive(char[] chars, int start, int len) {
        Schema schema = getCurrentRecordSchema();
        Schema.Field primField = schema.getFields().get(0);
        setCurrentField(primField, primField.schema());
        setCurrentPrimitive(primField.schema(), SaxWriterState.RECORD);
        writePrimitive(chars, start, len);
        unsetCurrentPrimitive();
    }

    /**
     * The location moves before the push, because startLocation reads the container, which is the
     * current top, to pick the segment.
     */
    private void pushContext(Schema schema, StateContext context) {
        startLocation(schema);
        _context.push(context);
    }

    /**
     * The pop comes first, so endLocation examines the container that remains and ends the segment
     * that container added.
     */
    private void popContext() {
        _context.pop();
        endLocation();
    }

    /**
     * The segment depends on the container: the root name, the record's selected field name,
     * "{key}" for a map, the alternative index for a union, or "[]" for an array. Entry and
     * primitive containers add no segment.
     */
    private void startLocation(Schema schema) {
        StateContext context = getCurrentContext();
        if (context == null) {
            // Entering top-level element
            _locationBuilder.startRoot(schema.getName());
        } else if (context instanceof RecordContext) {
            RecordContext recordContext = (RecordContext) context;
            Schema.Field field = recordContext.getCurrentField();
            _locationBuilder.startField(field.name());
        } else if (context instanceof MapContext) {
            _locationBuilder.startField("{key}");
        } else if (context instanceof UnionContext) {
            int altIndex = ((UnionContext) context).getAlternativeIndex();
            _locationBuilder.startAlternative(altIndex);
        } else if (context instanceof DimensionContext) {
            _locationBuilder.startField("[]");
        }
    }

    /**
     * Mirrors startLocation: record, map and array containers end a field segment, a union ends an
     * alternative, and an empty stack ends the root.
     */
    private void endLocation() {
        StateContext context = getCurrentContext();
        if (context == null) {
            // Leaving top-level element
            _locationBuilder.endRoot();
        } else if (context instanceof RecordContext) {
            _locationBuilder.endField();
        } else if (context instanceof MapContext) {
            _locationBuilder.endField();
        } else if (context instanceof UnionContext) {
            _locationBuilder.endAlternative();
        } else if (context instanceof DimensionContext) {
            _locationBuilder.endField();
        }
    }

    /**
     * Replaces the current last segment, the "{key}" placeholder, with the given name.
     */
    private void updateEntryLocation(String fieldName) {
        _locationBuilder.endField();
        _locationBuilder.startField(fieldName);
    }

    public String getCurrentLocation() {
        return _locationBuilder.toString();
    }

    /**
     * Adds an alternative segment only to render the path, then removes it, leaving the builder as
     * it was.
     */
    public String getCurrentLocation(int alternativeIndex) {
        _locationBuilder.startAlternative(alternativeIndex);
        String loc = _locationBuilder.toString();
        _locationBuilder.endAlternative();
        return loc;
    }

    /**
     * Returns the last segment of the location path.
     */
    public String getCurrentElementName() {
        return _locationBuilder.peek();
    }


    /**
     * Hooks are called in nesting order; each one receives the schema and the ParentInfo of the
     * enclosing context, which is null for the root element.
     */
    public abstract void startWriter();

    public abstract void startRecord(Schema schema, ParentInfo parentInfo);

    public abstract void endRecord(Schema schema, ParentInfo parentInfo);

    public abstract void startMap(Schema schema, ParentInfo parentInfo);

    public abstract void endMap(Schema schema, ParentInfo parentInfo);

    public abstract void startPrimitive(Schema schema, ParentInfo parentInfo);

    public abstract void endPrimitive(Schema schema, ParentInfo parentInfo);

    public abstract void writePrimitive(Schema schema, char[] chars, int start, int len,
                    ParentInfo parentInfo);

    public abstract void startDimension(Schema schema, ParentInfo parentInfo);

    public abstract void endDimension(Schema schema, ParentInfo parentInfo);

    public abstract void endWriter();

    /**
     * Passed into each RecordContext when it is created.
     */
    public abstract boolean acceptsOutOfOrderFields();

    /**
     * With the default false, startDocument rejects a root schema that is a map.
     */
    public boolean acceptsMapAsRoot() {
        return false;
    }

    /**
     * The union and map-entry hooks default to no-ops, so subclasses override only the ones they
     * need.
     */
    public void startUnion(Schema schema, ParentInfo parentInfo) {
    }

    public void endUnion(Schema schema, ParentInfo parentInfo) {
    }

    public void startMapEntry(Schema schema, ParentInfo parentInfo) {
    }

    public void endMapEntry(Schema schema, ParentInfo parentInfo) {
    }

    public SaxWriterState getState() {
        return _state;
    }

    @Override
    public Schema getRootSchema() {
        return _rootSchema;
    }

    public XmlNamespaceContext getXmlNamespaceContext() {
        return _xmlNsContext;
    }

    @Override
    public RepConfiguration getRepConfiguration() {
        return _repConfiguration;
    }

    @Override
    public void setErrorHandler(SaxWriterErrorHandler e) {
        _errorHandler = e;
    }

    @Override
    public SaxWriterErrorHandler getErrorHandler() {
        return _errorHandler;
    }

    /**
     * Without a handler, the message is only logged; with one, it is wrapped with the current
     * location path. The three methods below follow the same rule.
     */
    public void signalWarning(int num, String msg) {
        if ( _errorHandler == null )
            _log.warn(msg);
        else
            _errorHandler.warning(new SaxWriterError(num, getCurrentLocation(), msg));
    }

    public void signalError(int num, String msg) {
        if ( _errorHandler == null )
            _log.error(msg);
        else
            _errorHandler.error(new SaxWriterError(num, getCurrentLocation(), msg));
    }

    public void signalWarning(int num, String msg, Exception e) {
        if ( _errorHandler == null )
            _log.warn(msg, e);
        else
            _errorHandler.warning(new SaxWriterError(num, getCurrentLocation(), msg, e));
    }

    public void signalError(int num, String msg, Exception e) {
        if ( _errorHandler == null )
            _log.error(msg,e);
        else
            _errorHandler.error(new SaxWriterError(num, getCurrentLocation(), msg, e));
    }

    /**
     * Throws a SAXException naming the writer kind and the root schema type.
     */
    private void checkSchemaIsSupported() throws SAXException {
        if (AvroSchemaUtils.isMap(_rootSchema) && !acceptsMapAsRoot()) {
            throw new SAXException(
                            Messages.getMessage("SaxWriter.UnsupportedSchema", representation(),
                                            _rootSchema.getType()));
        }
    }

    public static boolean isTracing() {
        return _isTracing;
    }

    @Override
    public String toString() {
        return reportStatus();
    }

    /**
     * Appends the location only when the builder holds segments.
     */
    @Override
    public String reportStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("state").append(": ").append(_state.toString());
        sb.append(", ");
        sb.append("current context").append(": ").append(getCurrentContext());
        // An empty builder means no element has been entered, so the element part is left out.
        if (!_locationBuilder.isEmpty()) {
            sb.append(", ");
            sb.append("element").append(": ").append(_locationBuilder);
        }
        return sb.toString();
    }

    /**
     * Arguments fill slf4j {} placeholders. Most callers build the message eagerly, which is why
     * they test _isTracing first.
     */
    public void trace(String msg, Object... args) {
        if (_log.isDebugEnabled()) {
            _log.debug(msg, args);
        }
    }

    private String toString(ParentInfo parentInfo) {
        return parentInfo == null ? "" : ", " + parentInfo.toString();
    }

    /**
     * Keeps the class simple name up to SaxWriter, uppercased; for example, JsonSaxWriter gives
     * JSON, and a name without SaxWriter is returned unchanged.
     */
    private String representation() {
        String s = getClass().getSimpleName();
        int pos = s.indexOf("SaxWriter");
        return (pos == -1) ? s : s.substring(0, pos).toUpperCase();
    }

    public boolean isNilElement() {
        return _isNilElement;
    }
    /**
     * Setter for the nil flag, despite its getter-style name; the next start tag that is not
     * skipped overwrites the value.
     */
    public void isNilElement(boolean _isNilElement) {
        this._isNilElement = _isNilElement;
    }
    public boolean isEmptyArrayElement() {
        return _isEmptyArrayElement;
    }
    /**
     * Clears the flag before the next start tag would overwrite it.
     */
    public void clearEmptyArrayElement() {
        _isEmptyArrayElement = false;
    }
    public boolean isNullFirstArrayItem() {
        return _isNullFirstArrayItem;
    }

    /**
     * Returns the map itself, not a copy, so its contents change on the next start tag that is not
     * skipped.
     */
    public Map<String, String> getXmlAttributes() {
        return _xmlAttributes;
    }

}
