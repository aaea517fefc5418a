/*
 * Turns a stream of SAX parse events into calls on Avro-oriented output hooks that subclasses
 * implement, such as startRecord, startMap, writePrimitive and endDimension. Each SAX callback
 * passes the event and this object to the current SaxWriterState, and keeps the state it returns.
 * While handling the event, the state calls the set/unset methods here, which push or pop typed
 * contexts on a stack and fire the matching hooks. Every push and pop also adds or removes one
 * step of an AvroLocationBuilder path, and record contexts open and close a namespace-prefix
 * scope. Records entered while resolving invisible fields are pushed as not started, and are
 * popped later by lookups and unsets that find them on top.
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
import org.talend.transform.avro.MiscUtils;
import org.talend.transform.io.context.DimensionContext;
import org.talend.transform.io.context.EntryContext;
import org.talend.transform.io.context.MapContext;
import org.talend.transform.io.context.PrimitiveContext;
import org.talend.transform.io.context.RecordContext;
import org.talend.transform.io.context.StateContext;
import org.talend.transform.io.context.UnionContext;
import org.talend.transform.io.utils.AttributesUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for all SAX writers. Handles the SAX contract: stores opened elements in contexts,
 * passes them to sub contexts for children processing and insure contexts stored can be removed if
 * landmarks models to be rendered have not been detected. <br/>
 * Contexts are Avro-entities oriented.
 * 
 */
public abstract class AbstractSaxWriter extends DefaultHandler implements SaxWriterContext
        , SaxWriterEventInfo, SaxWriter {
    
    /**
     * Receives debug traces, and receives warnings and errors when no error handler is registered.
     */
    private static final Logger _log = LoggerFactory.getLogger(AbstractSaxWriter.class);
    
    private static final boolean _Trace = false;
    /**
     * Read once when the class loads and shared by all instances, so later changes to the logger
     * level do not affect it; it guards the string building for traces in the SAX callbacks and
     * context methods.
     */
    private static boolean _isTracing = _log.isDebugEnabled();
    
    /**
     * Schema given at construction, returned unchanged by getRootSchema.
     */
    private final Schema _rootSchema;
    
    /**
     * Open contexts, innermost on top. Parent info and location steps are both derived from the
     * entry just below the one being pushed or popped.
     */
    private final Stack<StateContext> _context = new Stack<>();
    
    /**
     * Prefix scopes: one is started by the constructor and one for every record pushed, and each
     * record pop ends one. toElementName resolves prefixes against it.
     */
    private final XmlNamespaceContext _xmlNsContext = new XmlNamespaceContext();
    
    // position of the qualifying field for the field name in the source document
    private int _qualFieldPos;
    
    /**
     * Replaced by a fresh builder on every startDocument, so it is null until the first
     * startDocument or the first startElement.
     */
    private AvroLocationBuilder _locationBuilder;
    
    /**
     * Null until the first startDocument or startElement; after that every SAX event replaces it
     * with the state that the previous state returns.
     */
    private SaxWriterState _state;
    
    /**
     * Recomputed on every startElement from that element's attributes, so it describes the most
     * recently started element only.
     */
    private boolean _isNilElement;
    
    /**
     * Attributes of the most recently started element, keyed by namespace-aware name; cleared and
     * refilled on every startElement.
     */
    private final Map<String, String> _xmlAttributes = new HashMap<String, String>();
    
    /**
     * Optional; while null, signalWarning and signalError fall back to the logger.
     */
    private SaxWriterErrorHandler _errorHandler;
    
    /**
     * Opens a prefix scope for the root schema before any event arrives, so element names in the
     * root document resolve against the root's declared namespaces.
     */
    public AbstractSaxWriter(Schema schema) {
        
        _rootSchema = schema;
        
        setSchemaNSPrefixes(schema);
        
    }
    
    /**
     * Resets the state and the location path, then lets the subclass write the start of its
     * output. The context stack is not cleared here.
     */
    @Override
    public void startDocument() throws SAXException {
        
        _state = SaxWriterState.DOCUMENT_BEGIN;
        
        _locationBuilder = new AvroLocationBuilder();
        
        trace("-> startWriter ");
        
        startWriter();
        
    }
    
    /**
     * Reads the per-element data first (name, qualifier position, nil flag, attributes), then lets
     * the current state react. Hooks fired during that reaction can therefore read this element's
     * attributes and nil flag.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException {
        
        // Kept only for the trace message that shows the transition.
        SaxWriterState entryState = _state;
        
        // Computed before any context is pushed, so the prefix comes from the schemas already open
        // when the element starts.
        String startedElementName = toElementName(uri, localName, qName);
        
        // qualifying field position given by an internal attribute, -1 if absent
        int qualifierAttrIndex = atts.getIndex("", "__talendQualFieldPos");
        // Integer.parseInt throws NumberFormatException if the internal attribute is not numeric.
        // For example, a value of 3 sets the position to 3, and isMatch then accepts only a field
        // at position 3.
        _qualFieldPos = (qualifierAttrIndex == -1) ? -1 : Integer.parseInt(atts
                .getValue(qualifierAttrIndex));
        
        // Stored for hooks and states to query through isNilElement during this element's
        // handling.
        _isNilElement = AttributesUtils.hasNilAttribute(atts);
        
        // A parser that skips startDocument still gets a DOCUMENT_BEGIN state and a location
        // builder. The qualifier and nil flag set above are left untouched by this call.
        if (_state == null) {
            
            // Direct invocation without calling first startDocument
            startDocument();
            
        }
        
        // record the xml attributes of the element
        // like <attr1 name="id" value="111" />
        storeXmlAttributes(atts);
        
        // The state may push or pop contexts through this object before it returns the next state.
        _state = _state.startElement(startedElementName, this);
        
        // Checked before the message is built, so the StringBuilder work is skipped when debug
        // logging was off at class load.
        if (_isTracing) {
            trace(new StringBuilder("startElement=").append(startedElementName).append(", ")
                    .append(entryState).append("-->").append(_state).toString());
        }
        
    }
    
    /**
     * Needs a prior startDocument or startElement, because the state is used without a null check.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        
        SaxWriterState entryState = _state;
        
        String elementName = toElementName(uri, localName, qName);
        
        // The state usually calls one of the unset methods here, which fires the end hook and pops
        // the context.
        _state = _state.endElement(elementName, this);
        
        if (_isTracing) {
            trace(new StringBuilder("endElement=").append(elementName).append(", ")
                    .append(entryState).append("-->").append(_state).toString());
        }
        
    }
    
    /**
     * Any exception from the state or from a hook is wrapped in a SAXException. The message
     * carries the location path, the top context's schema, the enclosing record's full name and
     * the text.
     */
    @Override
    public void characters(char[] chars, int start, int len) throws SAXException {
        
        try {
            
            SaxWriterState entryState = _state;
            
            _state = _state.characters(chars, start, len, this);
            
            if (_isTracing) {
                // Replacing each newline with a backslash and n keeps the trace on one line, so
                // the text "a", newline, "b" is logged as a\nb.
                _log.debug(new StringBuilder("characters=")
                        .append(new String(chars, start, len).replaceAll("\n", "\\\\n"))
                        .append(", ").append(entryState).append("-->").append(_state).toString());
            }
            
        } catch (Exception e) {
            
            throw new SAXException(Messages.getMessage("SaxWriter.CharacterWriteException",
                    _locationBuilder, getCurrentContext().getSchema(),
                    getCurrentRecordContext().getSchema().getFullName(),
                    new String(chars, start, len).replaceAll("\n", "\\\\n")), e);
            
        }
        
    }
    
    /**
     * Sets DOCUMENT_BEGIN rather than null, so a later startElement without startDocument does not
     * reset the location builder. The subclass then writes the end of its output.
     */
    @Override
    public void endDocument() throws SAXException {
        
        _state = SaxWriterState.DOCUMENT_BEGIN;
        
        if (_isTracing) {
            trace("-> endWriter ");
        }
        
        endWriter();
        
    }
    
    // Context handling
    
    private StateContext getCurrentContext() {
        
        // Null on an empty stack; callers use this to detect the root level.
        if (_context.isEmpty()) {
            return null;
        }
        
        return _context.peek();
        
    }
    
    private int getParentContextIndex() {
        
        // Called after the new context is pushed, so size minus two is the context directly
        // beneath it. With zero or one contexts the index is negative, and getParentInfo turns
        // that into null.
        return _context.size() - 2;
        
    }
    
    /**
     * Force context removal according to its kind. <br/>
     * 
     * Contexts of any other kind are ignored.
     * 
     * @param context
     *            the context to remove
     */
    private void unsetContext(StateContext context) {
        
        // Closes the context through the same private path its unset method uses, so the end hook
        // fires and the location step and stack entry are removed. The return state it gives is
        // dropped.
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
    
    /**
     * True on an empty stack, so callers only act on a context that exists and is marked not
     * started.
     */
    private boolean isCurrentContextStarted() {
        
        StateContext context = getCurrentContext();
        
        if (context != null && !context.isStarted()) {
            
            return false;
        }
        
        return true;
    }
    
    /**
     * Detects if some elements got started but no end events have been produced by models. <br/>
     * Unset all not started elements.
     */
    public void unsetNotStartedElements() {
        
        // Re-reads the top after each pop and stops at the first started context or an empty
        // stack. For example, with started record A below unstarted records B and C, endRecord
        // fires for C and then for B, and A is left on top.
        for (StateContext context = getCurrentContext(); context != null && !context.isStarted();
         context = getCurrentContext()) {
            
            unsetContext(context);
            
        }
        
    }
    
    /**
     * Before the type check, it discards pending unstarted contexts, so an unset call closes the
     * nearest started context. If the top is not an instance of clazz, it throws
     * IllegalArgumentException; the unchecked cast is guarded by isInstance.
     */
    private <T extends StateContext> T restoreStateContext(Class<T> clazz) {
        
        if (!isCurrentContextStarted()) {
            
            // pending contexts that were never started are popped silently
            unsetNotStartedElements();
            
        }
        
        StateContext context = getCurrentContext();
        
        if (context != null) {
            if (clazz.isInstance(context)) {
                return (T) context;
            }
        }
        
        throw new IllegalArgumentException(Messages.getMessage("SaxWriter.UnexpectedContext",
                context, clazz));
        
    }
    
    // Context handling
    // Record contexts
    
    @Override
    public void setCurrentRecord(Schema schema, SaxWriterState state) {
        
        // Records opened by states are always marked started; only lookInInvisible opens records
        // that are not started.
        setCurrentRecord(schema, state, true);
        
    }
    
    /**
     * Rejects a null or non-record schema before anything is pushed. The namespace scope opens
     * before the push, and the parent info is read after it, so the index points at the record's
     * parent.
     */
    private void setCurrentRecord(Schema schema, SaxWriterState state, boolean started) {
        
        if (schema == null) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.SchemaNotFound"));
        }
        
        if (schema.getType() != Schema.Type.RECORD) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.NotARecordSchema",
                    schema));
        }
        
        setSchemaNSPrefixes(schema);
        
        // acceptsOutOfOrderFields is asked again for every record, and its answer is kept in that
        // record's context.
        pushContext(schema, new RecordContext(schema, state, acceptsOutOfOrderFields(), started));
        
        SaxWriterEventInfo.ParentInfo parentInfo = getCurrentParentInfo();
        
        if (_isTracing) {
            trace(new StringBuilder("-> startRecord ").append(schema.getFullName())
                    .append(toString(parentInfo)).toString());
        }
        
        // Fires even for unstarted records, so every pushed record gets a startRecord and, when
        // popped, an endRecord.
        startRecord(schema, parentInfo);
        
    }
    
    @Override
    public SaxWriterState unsetCurrentRecord() {
        
        // Any unstarted records on top are closed first, so this call closes the nearest started
        // record.
        return unsetCurrentRecord(restoreStateContext(RecordContext.class));
        
    }
    
    /**
     * The parent info is read while the record is still on the stack, so it describes the same
     * parent that startRecord saw. The namespace scope ends before the pop, matching the order of
     * the opening steps.
     */
    private SaxWriterState unsetCurrentRecord(RecordContext recordContext) {
        
        SaxWriterEventInfo.ParentInfo parentInfo = getCurrentParentInfo();
        
        if (_isTracing) {
            trace(new StringBuilder("-> endRecord ").append(recordContext.getSchema().getFullName())
                    .append(toString(parentInfo)).toString());
        }
        
        endRecord(recordContext.getSchema(), parentInfo);
        
        unsetSchemaNSPrefixes();
        
        popContext();
        
        // The state stored at push time tells the caller which state to resume.
        return recordContext.getReturnState();
        
    }
    
    /**
     * Searches in four steps. It first tries the record's fast lookup, then a direct name match
     * among the startable fields, then the invisible startable fields, which may push intermediate
     * records. If all of these fail while the top is unstarted, it pops that context and retries.
     * It returns null when nothing matches. A record context must be open, because the first call
     * dereferences it.
     */
    @Override
    public AbstractMap.SimpleEntry<Schema.Field, Schema> lookupFieldByName(String saxName) {
        
        RecordContext recordContext = getCurrentRecordContext();
        
        Schema.Field field = recordContext.lookupFieldFast(saxName, _qualFieldPos);
        
        if (field != null) // found on first try
        {
            return new AbstractMap.SimpleEntry<>(field, field.schema());
        }
        
        // One list serves both passes, so a direct match on a later field wins over a match
        // through an earlier invisible field.
        List<Schema.Field> startableFields = getStartableFields();
        for (Schema.Field startableField : startableFields) {
            if (isMatch(saxName, startableField)) {
                return new AbstractMap.SimpleEntry<>(startableField, startableField.schema());
            }
        }
        
        for (Schema.Field startableField : startableFields) {
            if (AvroSchemaUtils.isInvisible(startableField)) {
                // look in invisible subfields
                AbstractMap.SimpleEntry<Schema.Field, Schema> res = lookInInvisible(saxName, startableField);
                if (res != null) {
                    return res;
                }
            }
        }
        
        // current context was never started: remove it and look again
        if (!isCurrentContextStarted()) {
            // Each retry pops exactly one context, so the recursion depth is at most the stack
            // size. After the pop, the search runs against the fields of the next record down.
            unsetContext(getCurrentContext());
            return lookupFieldByName(saxName);
        }
        
        return null;
    }
    
    /**
     * Look for the saxName and invisible field. Push appropriate RecordContext field position if the
     * field is found
     * 
     * @param saxName
     * @param invisibleField : a record or choice field
     * @return the found field and its schema, or null
     */
    private AbstractMap.SimpleEntry<Schema.Field, Schema> lookInInvisible(String saxName, Schema.Field invisibleField) {
        // The insertion-ordered map holds the path from the outer invisible field down to the
        // match. For example, invisible g containing invisible h containing x gives {g to G, h to
        // H, x to X}. The loop enters G and then H as unstarted records and returns (x, X). A
        // choice match gives a single entry, which is returned without any push.
        Map<Schema.Field, Schema> res = new LinkedHashMap<>();
        if (lookInInvisible(saxName, invisibleField, res)) {
            int i = 0;
            for (Map.Entry<Schema.Field, Schema> entry : res.entrySet()) {
                Schema entrySchema = AvroSchemaUtils.getInnerSchema(entry.getValue());
                Schema.Field entryField = entry.getKey();
                i++;
                // The last entry is the matched field, or the choice alternative, and is returned
                // with its inner schema.
                if (i == res.size()) {
                    return new AbstractMap.SimpleEntry<Schema.Field, Schema>(entryField, entrySchema);
                }
                // enter the intermediate records
                if (AvroSchemaUtils.isRecord(entrySchema)) {
                    // The field is set on the enclosing record before the push, so startLocation
                    // records this field's name or alternative as the location step.
                    setCurrentField(entryField, entrySchema);
                    setCurrentRecord(entrySchema, SaxWriterState.RECORD, false);
                }
            }
            return null;
        } else
            return null;
    }
    
    /**
     * Depth-first search that fills res with the successful path only. A choice field succeeds
     * when saxName names one of its alternatives. A record field adds itself, tries each subfield
     * in order, and removes itself again if none leads to saxName. Any other kind of schema fails.
     */
    private boolean lookInInvisible(String saxName, Schema.Field invisibleField, Map<Schema.Field, Schema> res) {
        Schema invisibleSchema = AvroSchemaUtils.getInnerSchema(invisibleField.schema());
        if (AvroSchemaUtils.isChoice(invisibleSchema)) {
            Schema altSchema = AvroSchemaUtils.getAlternativeByName(invisibleSchema, saxName);
            if (altSchema != null) {
                res.put(invisibleField, altSchema);
                return true;
            }
        } else if (AvroSchemaUtils.isRecord(invisibleSchema)) {
            // invisible of record
            res.put(invisibleField, invisibleSchema);
            for (Schema.Field subField : invisibleSchema.getFields()) {
                Schema fieldSchema = AvroSchemaUtils.getInnerSchema(subField.schema());
                // The qualifier position, if any, is compared with the subfield's position inside
                // this invisible record, not with positions in the outer record.
                if (isMatch(saxName, subField)) {
                    res.put(subField, fieldSchema);
                    return true;
                } else if (AvroSchemaUtils.isInvisible(subField)) {
                    // recurse into the nested invisible field
                    if (lookInInvisible(saxName, subField, res)) {
                        return true;
                    }
                }
            }
            // Removing the entry on failure lets the caller try the next sibling with a clean
            // path.
            res.remove(invisibleField);
            return false;
        }
        return false;
    }
    
    /**
     * The name must match. A non-negative qualifier must also equal the field's position. For
     * example, with fields item at position 1 and item at position 2 and a qualifier of 2, only
     * the second matches; with -1, the first in list order wins.
     */
    private boolean isMatch(String saxName, Schema.Field field) {
        if (AvroSchemaUtils.isFieldName(saxName, field)) {
            if (_qualFieldPos > -1) // qualifying position given
            {
                if (_qualFieldPos == field.pos()) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Uses the nearest record anywhere down the stack, not just the top, and returns null when no
     * record is open.
     */
    @Override
    public Schema getCurrentRecordSchema() {
        
        RecordContext context = getCurrentRecordContext();
        
        return (context == null) ? null : context.getSchema();
        
    }
    
    /**
     * Marks the field on the nearest record and chooses how the next child's location step is
     * written. A choice field whose union contains schema's full name gets that union index; any
     * other field gets -1. For example, with union [A, B] and schema B, the index is 1, and
     * startLocation writes startAlternative(1) instead of startField(name).
     */
    @Override
    public void setCurrentField(Schema.Field field, Schema schema) {
        
        RecordContext context = getCurrentRecordContext();
        
        context.setFieldPos(field.pos());
        
        Schema fieldSchema = AvroSchemaUtils.getInnerSchema(field.schema());
        
        if (AvroSchemaUtils.isChoice(fieldSchema)) {
            
            Integer altIndex = fieldSchema.getIndexNamed(schema.getFullName());
            
            // Set or reset the alternative index for this new field
            context.setAlternativeIndex((altIndex == null) ? -1 : altIndex);
            
        } else {
            
            // Reset the alternative index for this new field
            context.setAlternativeIndex(-1);
            
        }
        
    }
    
    /**
     * Returns an empty list rather than null when no record is open, so callers can iterate
     * without a check.
     */
    @Override
    public List<Schema.Field> getStartableFields() {
        
        RecordContext recordContext = getCurrentRecordContext();
        
        if (recordContext == null) {
            return new ArrayList<>();
        } else {
            return recordContext.getStartableFields();
        }
        
    }
    
    /**
     * Walks down from the top, skipping other kinds of context. For example, with record R,
     * dimension D and primitive P stacked in that order, it checks P, then D, and returns R. It
     * returns null when no record is on the stack.
     */
    private RecordContext getCurrentRecordContext() {
        
        StateContext context = getCurrentContext();
        
        int i = _context.size() - 1;
        while (context != null && !(context instanceof RecordContext)) {
            context = (--i >= 0) ? _context.get(i) : null;
        }
        
        if (context == null) {
            return null;
        }
        
        return (RecordContext) context;
        
    }
    
    // Context handling
    // Union context
    
    @Override
    public void setCurrentUnion(Schema schema, SaxWriterState state) {
        
        // No schema type check is made here, unlike records, maps and dimensions. Because
        // getParentInfo skips unions, children of this union report the union's own parent.
        pushContext(schema, new UnionContext(schema, state));
        
        SaxWriterEventInfo.ParentInfo parentInfo = getCurrentParentInfo();
        
        if (_isTracing) {
            trace(new StringBuilder("-> startUnion ").append(schema).append(toString(parentInfo))
                    .toString());
        }
        
        startUnion(schema, parentInfo);
        
    }
    
    @Override
    public SaxWriterState unsetCurrentUnion() {
        
        // Closes pending unstarted contexts first; the top must then be a union, or
        // IllegalArgumentException is thrown.
        return unsetCurrentUnion(restoreStateContext(UnionContext.class));
        
    }
    
    private SaxWriterState unsetCurrentUnion(UnionContext unionContext) {
        
        // Read before the pop, so endUnion gets the same parent info that startUnion got.
        SaxWriterEventInfo.ParentInfo parentInfo = getCurrentParentInfo();
        
        if (_isTracing) {
            trace(new StringBuilder("-> endUnion ").append(unionContext.getSchema())
                    .append(toString(parentInfo)).toString());
        }
        
        endUnion(unionContext.getSchema(), parentInfo);
        
        popContext();
        
        return unionContext.getReturnState();
        
    }
    
    @Override
    public Schema getCurrentUnionSchema() {
        
        // Null unless the union is the top context; a union buried below other contexts is not
        // found.
        UnionContext context = getCurrentUnionContext();
        
        return (context == null) ? null : context.getSchema();
        
    }
    
    @Override
    public Schema lookupAlternativeByName(String altName) {
        
        Schema unionSchema = getCurrentUnionSchema();
        
        // The union schema comes only from the top context, so this name lookup is meaningful only
        // while a union is on top.
        Schema altSchema = AvroSchemaUtils.getAlternativeByName(unionSchema, altName);
        
        return altSchema;
        
    }
    
    /**
     * Looks at the top context only.
     */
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
    
    @Override
    public void setCurrentAlternative(Schema altSchema) {
        
        // The top must be a union. Children pushed after this take their location step from the
        // union context's alternative index.
        getCurrentUnionContext().setAlternativeSchema(altSchema);
        
    }
    
    // Context handling
    // Map context
    
    @Override
    public void setCurrentMap(Schema schema, SaxWriterState state) {
        
        // Only MAP schemas are accepted; no context is pushed on rejection.
        if (schema == null) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.SchemaNotFound"));
        }
        
        if (schema.getType() != Schema.Type.MAP) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.NotAMapSchema",
                    schema));
        }
        
        pushContext(schema, new MapContext(schema, state));
        
        // Read after the push; the map's parent is the context just below it.
        SaxWriterEventInfo.ParentInfo parentInfo = getCurrentParentInfo();
        
        if (_isTracing) {
            trace(new StringBuilder("-> startMap ").append(schema).append(toString(parentInfo))
                    .toString());
        }
        
        startMap(schema, parentInfo);
        
    }
    
    @Override
    public SaxWriterState unsetCurrentMap() {
        
        // Closes pending unstarted contexts first; the top must then be a map.
        return unsetCurrentMap(restoreStateContext(MapContext.class));
        
    }
    
    private SaxWriterState unsetCurrentMap(MapContext mapContext) {
        
        SaxWriterEventInfo.ParentInfo parentInfo = getCurrentParentInfo();
        
        if (_isTracing) {
            trace(new StringBuilder("-> endMap ").append(mapContext.getSchema())
                    .append(toString(parentInfo)).toString());
        }
        
        // Entries are expected to be closed already, because the map must be the top context at
        // this point.
        endMap(mapContext.getSchema(), parentInfo);
        
        popContext();
        
        return mapContext.getReturnState();
        
    }
    
    // Context handling
    // Map entry context
    
    @Override
    public void setCurrentEntry(Schema valueSchema, SaxWriterState state) {
        
        // Pushes an entry holding the value schema but fires no hook; startMapEntry is delayed
        // until writeKey supplies the key that the parent info reports.
        if (valueSchema == null) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.SchemaNotFound"));
        }
        
        pushContext(valueSchema, new EntryContext(valueSchema, state));
        
    }
    
    @Override
    public void writeKey(char[] chars, int start, int len) {
        
        // The top must be an entry context, because its key is set without a null check.
        EntryContext context = getCurrentEntryContext();
        context.setKey(new String(chars, start, len));
        
        // With the entry on top, the parent index points at the map, and getParentInfo moves from
        // the map to the index above it, which is this entry. The result is map info carrying the
        // key just set.
        SaxWriterEventInfo.ParentInfo parentInfo = getCurrentParentInfo();
        
        if (_isTracing) {
            trace(new StringBuilder("-> startMapEntry ").append(context.getSchema())
                    .append(toString(parentInfo)).toString());
        }
        
        startMapEntry(context.getSchema(), parentInfo);
        
    }
    
    @Override
    public SaxWriterState unsetCurrentEntry() {
        
        // Closes pending unstarted contexts first; the top must then be an entry.
        return unsetCurrentEntry(restoreStateContext(EntryContext.class));
        
    }
    
    private SaxWriterState unsetCurrentEntry(EntryContext entryContext) {
        
        // As in writeKey, this resolves through the map to this entry, so endMapEntry sees the
        // same key as startMapEntry.
        SaxWriterEventInfo.ParentInfo parentInfo = getCurrentParentInfo();
        
        if (_isTracing) {
            trace(new StringBuilder("-> endMapEntry ").append(entryContext.getSchema())
                    .append(toString(parentInfo)).toString());
        }
        
        endMapEntry(entryContext.getSchema(), parentInfo);
        
        popContext();
        
        return entryContext.getReturnState();
        
    }
    
    @Override
    public Schema getCurrentMapSchema() {
        
        // Null unless a map is the top context.
        MapContext context = getCurrentMapContext();
        
        return (context == null) ? null : context.getSchema();
        
    }
    
    @Override
    public Schema getCurrentMapValueSchema() {
        
        // This is the value schema that was passed to setCurrentEntry, and it is returned only
        // while the entry is on top.
        EntryContext context = getCurrentEntryContext();
        
        return (context == null) ? null : context.getSchema();
        
    }
    
    /**
     * Looks at the top context only.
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
    
    /**
     * Looks at the top context only.
     */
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
    
    // Context handling
    // Primitive context
    
    @Override
    public void setCurrentPrimitive(Schema schema, SaxWriterState state) {
        
        // Only null is rejected; any schema type may be pushed as a primitive.
        if (schema == null) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.SchemaNotFound"));
        }
        
        pushContext(schema, new PrimitiveContext(schema, state));
        
        SaxWriterEventInfo.ParentInfo parentInfo = getCurrentParentInfo();
        
        if (_isTracing) {
            trace(new StringBuilder("-> startPrimitive ").append(schema).append(toString(parentInfo))
                    .toString());
        }
        
        startPrimitive(schema, parentInfo);
        
    }
    
    @Override
    public void writePrimitive(char[] chars, int start, int len) {
        
        // Text is accepted only while a primitive is the top context; otherwise
        // IllegalArgumentException is thrown before any hook runs.
        StateContext primitiveContext = getCurrentContext();
        
        if ((primitiveContext == null) || !(primitiveContext instanceof PrimitiveContext)) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.UnexpectedContext",
                    primitiveContext, PrimitiveContext.class));
        }
        
        SaxWriterEventInfo.ParentInfo parentInfo = getCurrentParentInfo();
        
        if (_isTracing) {
            trace(new StringBuilder("-> writePrimitive ").append(primitiveContext.getSchema())
                    .append(toString(parentInfo)).toString());
        }
        
        // Passes the schema, the text slice and the parent info to the subclass overload.
        writePrimitive(primitiveContext.getSchema(), chars, start, len, parentInfo);
        
    }
    
    @Override
    public SaxWriterState unsetCurrentPrimitive() {
        
        // Closes pending unstarted contexts first; the top must then be a primitive.
        return unsetCurrentPrimitive(restoreStateContext(PrimitiveContext.class));
        
    }
    
    private SaxWriterState unsetCurrentPrimitive(PrimitiveContext primitiveContext) {
        
        SaxWriterEventInfo.ParentInfo parentInfo = getCurrentParentInfo();
        
        if (_isTracing) {
            trace(new StringBuilder("-> endPrimitive ").append(primitiveContext.getSchema())
                    .append(toString(parentInfo)).toString());
        }
        
        // The hook fires before the pop, so the location path still includes this primitive's step
        // while the subclass writes.
        endPrimitive(primitiveContext.getSchema(), parentInfo);
        
        popContext();
        
        return primitiveContext.getReturnState();
        
    }
    
    // Context handling
    // Dimension context
    
    @Override
    public void setCurrentDimension(Schema schema, SaxWriterState state) {
        
        // Only ARRAY schemas are accepted; no context is pushed on rejection.
        if (schema == null) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.SchemaNotFound"));
        }
        
        if (schema.getType() != Schema.Type.ARRAY) {
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.NotAnArraySchema",
                    schema));
        }
        
        pushContext(schema, new DimensionContext(schema, state));
        
        // Children of this dimension get parent info that wraps the dimension's own parent info.
        SaxWriterEventInfo.ParentInfo parentInfo = getCurrentParentInfo();
        
        if (_isTracing) {
            trace(new StringBuilder("-> startDimension ").append(schema).append(toString(parentInfo))
                    .toString());
        }
        
        startDimension(schema, parentInfo);
        
    }
    
    @Override
    public SaxWriterState unsetCurrentDimension() {
        
        // Closes pending unstarted contexts first; the top must then be a dimension.
        return unsetCurrentDimension(restoreStateContext(DimensionContext.class));
        
    }
    
    private SaxWriterState unsetCurrentDimension(DimensionContext dimensionContext) {
        
        SaxWriterEventInfo.ParentInfo parentInfo = getCurrentParentInfo();
        
        if (_isTracing) {
            trace(new StringBuilder("-> endDimension ").append(dimensionContext.getSchema())
                    .append(toString(parentInfo)).toString());
        }
        
        endDimension(dimensionContext.getSchema(), parentInfo);
        
        popContext();
        
        return dimensionContext.getReturnState();
        
    }
    
    @Override
    public Schema getCurrentDimensionSchema() {
        
        // Returns the schema of whatever context is on top, without checking its kind, so callers
        // rely on a dimension being on top.
        return getCurrentContext().getSchema();
        
    }
    
    /**
     * Describes the context just below the top one.
     */
    private SaxWriterEventInfo.ParentInfo getCurrentParentInfo() {
        
        return getParentInfo(getParentContextIndex());
        
    }
    
    /**
     * Resolves the parent for hooks. A record gives its current field, and a union is skipped by
     * looking one level lower. An entry gives its key and value schema. A map defers to the entry
     * above it. A dimension wraps its own parent's info. A primitive, or any other context, as a
     * parent throws. For example, with R (field f), D and P stacked, P's parent is dimension info
     * for D wrapping record info for f.
     */
    private SaxWriterEventInfo.ParentInfo getParentInfo(int index) {
        
        if (index < 0) {
            return null;
        }
        
        StateContext parentContext = _context.get(index);
        
        if (parentContext instanceof RecordContext) {
            
            Schema.Field field = ((RecordContext) parentContext).getCurrentField();
            
            return new SaxWriterEventInfo.ParentRecordInfo(field);
            
        } else if (parentContext instanceof UnionContext) {
            
            // Unions are invisible
            return getParentInfo(index - 1);
            
        } else if (parentContext instanceof EntryContext) {
            
            String key = ((EntryContext) parentContext).getKey();
            
            return new SaxWriterEventInfo.ParentMapInfo(key, parentContext.getSchema());
            
        } else if (parentContext instanceof MapContext) {
            
            // Moving up rather than down is correct for maps because the entry sits directly above
            // the map on the stack.
            return getParentInfo(index + 1);
            
        } else if (parentContext instanceof DimensionContext) {
            
            SaxWriterEventInfo.ParentInfo parentInfo = getParentInfo(index - 1);
            
            return new SaxWriterEventInfo.ParentDimensionInfo(parentInfo, parentContext.getSchema());
            
        } else {
            
            throw new IllegalArgumentException(Messages.getMessage("SaxWriter.InvalidParentContext",
                    parentContext));
            
        }
        
    }
    
    private void storeXmlAttributes(Attributes atts) {
        // Clearing first keeps attributes from an earlier element from leaking into this one.
        _xmlAttributes.clear();
        for (int i = 0; i < atts.getLength(); i++) {
            // internal attributes are not stored
            if (!isInternalXmlAttribute(atts.getLocalName(i))) {
                // If two attributes resolve to the same name, the later one overwrites the
                // earlier.
                String attrName = toElementName(atts.getURI(i), atts.getLocalName(i), atts.getQName(i));
                _xmlAttributes.put(attrName, atts.getValue(i));
            }
        }
    }
    
    private void setSchemaNSPrefixes(Schema schema) {
        // Avro's getProp gives null when the property is absent; that value is passed to start
        // unchanged, and a scope is opened either way so that the pops stay balanced.
        _xmlNsContext.start(schema.getProp("talend.xml.namespaces"));
    }
    
    private void unsetSchemaNSPrefixes() {
        _xmlNsContext.end();
    }
    
    /**
     * Falls back to qName when either the URI or the local name is blank. Otherwise it prefixes
     * the local name with the prefix mapped to the URI. For example, URI U mapped to p with local
     * name item gives p:item; with no prefix mapped it gives item.
     */
    public String toElementName(String uri, String localName, String qName) {
        
        if (MiscUtils.isBlank(uri) || MiscUtils.isBlank(localName)) {
            
            return qName;
            
        }
        
        String prefix = _xmlNsContext.getPrefix(uri);
        
        return (MiscUtils.isBlank(prefix)) ? localName : new StringBuilder(prefix).append(":")
                .append(localName).toString();
        
    }
    
    @Override
    public boolean isXmlAttributesWrapper() {
        
        // Tested on the nearest record, which may sit below other kinds of context.
        Schema schema = getCurrentRecordSchema();
        
        return AvroSchemaUtils.isXmlAttributesWrapper(schema);
        
    }
    
    /**
     * Runs a full field cycle inline: it sets field 0, pushes a primitive, writes the text and
     * pops the primitive. The text therefore becomes the value of the wrapper record's single
     * field. The RECORD state returned by the unset is dropped. An open record with at least one
     * field is required.
     */
    @Override
    public void writeXmlAttributesWrappedPrimitive(char[] chars, int start, int len) {
        
        Schema schema = getCurrentRecordSchema();
        
        // Fetch the first and single field
        Schema.Field primField = schema.getFields().get(0);
        
        setCurrentField(primField, primField.schema());
        setCurrentPrimitive(primField.schema(), SaxWriterState.RECORD);
        writePrimitive(chars, start, len);
        unsetCurrentPrimitive();
        
    }
    
    private void pushContext(Schema schema, StateContext context) {
        // The location step is taken from the current top before the push, because the step
        // belongs to the parent field or alternative.
        startLocation(schema);
        _context.push(context);
    }
    
    private void popContext() {
        // The pop comes first, so endLocation inspects the same parent that startLocation did. The
        // steps pair up only if that parent's alternative index is unchanged between push and pop.
        _context.pop();
        endLocation();
    }
    
    /**
     * On an empty stack, this starts the root with the schema name. Under a record, it starts an
     * alternative when the record has an alternative index, and otherwise starts the current field
     * name. Under a union, it starts the union's alternative. Under any other kind of context, it
     * adds no step.
     */
    private void startLocation(Schema schema) {
        
        StateContext context = getCurrentContext();
        
        if (context == null) {
            
            _locationBuilder.startRoot(schema.getName());
            
        } else {
            
            if (context instanceof RecordContext) {
                
                RecordContext recordContext = (RecordContext) context;
                
                Schema.Field field = recordContext.getCurrentField();
                
                int altIndex = recordContext.getAlternativeIndex();
                
                if (altIndex > -1) {
                    
                    _locationBuilder.startAlternative(altIndex);
                    
                } else {
                    
                    // A record parent with no current field would fail here, so setCurrentField
                    // must run before a child is pushed under a record.
                    _locationBuilder.startField(field.name());
                    
                }
                
            } else {
                
                if (context instanceof UnionContext) {
                    
                    int altIndex = ((UnionContext) context).getAlternativeIndex();
                    
                    _locationBuilder.startAlternative(altIndex);
                    
                }
                
            }
            
        }
        
    }
    
    /**
     * Mirrors startLocation: a root end on an empty stack, a field or alternative end under a
     * record, an alternative end under a union, and nothing under other kinds.
     */
    private void endLocation() {
        
        StateContext context = getCurrentContext();
        
        if (context == null) {
            
            _locationBuilder.endRoot();
            
        } else {
            
            if (context instanceof RecordContext) {
                
                RecordContext recordContext = (RecordContext) context;
                
                int altIndex = recordContext.getAlternativeIndex();
                
                if (altIndex > -1) {
                    
                    _locationBuilder.endAlternative();
                    
                } else {
                    
                    _locationBuilder.endField();
                    
                }
                
            } else {
                
                if (context instanceof UnionContext) {
                    
                    _locationBuilder.endAlternative();
                }
                
            }
            
        }
        
    }
    
    /**
     * Provide the location in the Avro schema that identifies the current position in the walked
     * document.
     * 
     * @return the string representation of the location
     */
    public String getCurrentLocation() {
        
        return _locationBuilder.toString();
        
    }
    
    // Abstract methods
    
    /**
     * Should write the beginning of the target document.
     */
    public abstract void startWriter();
    
    /**
     * Should write the beginning of a record.
     * 
     * @param schema
     *            the record schema
     * @param parentInfo
     *            the parent info
     */
    public abstract void startRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);
    
    /**
     * Should write the end of a record.
     * 
     * @param schema
     *            the record schema
     * @param parentInfo
     *            the parent info
     */
    public abstract void endRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);
    
    /**
     * Should write the beginning of map.
     * 
     * @param schema
     *            the map schema
     * @param parentInfo
     *            the parent info
     */
    public abstract void startMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);
    
    /**
     * Should write the end of a map.
     * 
     * @param schema
     *            the map schema
     * @param parentInfo
     *            the parent info
     */
    public abstract void endMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);
    
    /**
     * Should write the beginning of a primitive.
     * 
     * @param schema
     *            a primitive schema
     * @param parentInfo
     *            the parent info
     */
    public abstract void startPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);
    
    /**
     * Should write the end of the underlying primitive.
     * 
     * @param schema
     *            a primitive schema
     * @param parentInfo
     *            the parent info
     */
    public abstract void endPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);
    
    /**
     * Should write the value of the underlying primitive.
     * 
     * @param schema
     *            a primitive schema
     * @param chars
     * @param start
     * @param len
     * @param parentInfo
     *            the parent info
     */
    public abstract void writePrimitive(Schema schema, char[] chars, int start, int len,
            SaxWriterEventInfo.ParentInfo parentInfo);
    
    /**
     * Should write the beginning of a dimension.
     * 
     * @param schema
     *            the array schema of the dimension
     * @param parentInfo
     *            the parent info
     */
    public abstract void startDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);
    
    /**
     * Should write the end of a dimension.
     * 
     * @param schema
     *            the array schema of the dimension
     * @param parentInfo
     *            the parent info
     */
    public abstract void endDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);
    
    /**
     * Should write the end of the target document.
     */
    public abstract void endWriter();
    
    /**
     * Tells whether the writer is specific about fields order in a record.
     * 
     * @return true if the methods {@link #lookupFieldByName(String)} accepts field names from outside of
     *         the current field location, false otherwise.
     */
    public abstract boolean acceptsOutOfOrderFields();
    
    // Default behavior for useful less methods
    
    /**
     * Allows to write something before writing the content of the underlying union.
     * 
     * @param schema
     *            the union schema
     * @param parentInfo
     *            the parent info
     */
    public void startUnion(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {}
    
    /**
     * Allows to write something after writing the content of the underlying union.
     * 
     * @param schema
     *            the union schema
     * @param parentInfo
     *            the parent info
     */
    public void endUnion(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {}
    
    /**
     * Allows to write something before writing the content of the underlying map entry value.
     * 
     * @param schema
     *            the primitive schema of the entry key
     * @param parentInfo
     *            the parent info
     */
    public void startMapEntry(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {}
    
    /**
     * Allows to write something after writing the content of the underlying map entry value.
     * 
     * @param schema
     *            the primitive schema of the entry key
     * @param parentInfo
     *            the parent info
     */
    public void endMapEntry(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {}
    
    // Getters/Setters
    
    /**
     * Returns the current state of the document writer instance.
     * 
     * @return the state
     */
    public SaxWriterState getState() {
        // Null until the first startDocument or startElement.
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
    public void setErrorHandler(SaxWriterErrorHandler e) {
        // Passing null restores the logger fallback for warnings and errors.
        _errorHandler = e;
    }
    
    @Override
    public SaxWriterErrorHandler getErrorHandler() {
        return _errorHandler;
    }
    
    // Utils
    
    /**
     * Signals a warning during the transformation workflow. If no error handler is registered, the
     * warning is issued on logs.
     * 
     * @param num
     *            the warning number
     * @param msg
     *            the warning message
     */
    public void signalWarning(int num, String msg) {
        
        // The number is dropped on the logging path; only the handler receives it.
        if (_errorHandler == null) {
            _log.warn(msg);
        } else {
            _errorHandler.warning(new SaxWriterError(num, msg));
        }
        
    }
    
    /**
     * Signals an error during the transformation workflow. If no error handler is registered, the
     * error is issued on logs.
     * 
     * @param num
     *            the error number
     * @param msg
     *            the error message
     */
    public void signalError(int num, String msg) {
        
        // The number is dropped on the logging path; only the handler receives it.
        if (_errorHandler == null) {
            _log.error(msg);
        } else {
            _errorHandler.error(new SaxWriterError(num, msg));
        }
        
    }
    
    /**
     * Reports the value fixed at class load, not the logger's current level.
     */
    public static boolean isTracing() {
        return _isTracing;
    }
    
    @Override
    public String toString() {
        // Uses the same text as reportStatus.
        return reportStatus();
    }
    
    @Override
    public String reportStatus() {
        
        // Builds "state: S, current context: C", and appends ", element: L" only when the location
        // path is not empty.
        StringBuilder sb = new StringBuilder();
        
        sb.append("state"); //$NON-NLS-1$
        sb.append(": "); //$NON-NLS-1$
        sb.append(_state.toString());
        
        sb.append(", "); //$NON-NLS-1$
        
        sb.append("current context"); //$NON-NLS-1$
        sb.append(": "); //$NON-NLS-1$
        sb.append(getCurrentContext());
        
        if (!_locationBuilder.isEmpty()) {
            
            sb.append(", "); //$NON-NLS-1$
            sb.append("element"); //$NON-NLS-1$
            sb.append(": "); //$NON-NLS-1$
            sb.append(_locationBuilder);
            
        }
        
        return sb.toString();
        
    }
    
    /**
     * Checks the logger level on each call, unlike the static flag, so direct calls such as the
     * one in startDocument are filtered here. The args are passed on as SLF4J message parameters.
     */
    public void trace(String msg, Object... args) {
        
        if (_log.isDebugEnabled()) {
            _log.debug(msg, args);
        }
        
    }
    
    /**
     * Gives a ", info" suffix for trace lines, or an empty string when there is no parent, as for
     * the root context.
     */
    private String toString(SaxWriterEventInfo.ParentInfo parentInfo) {
        
        return (parentInfo == null) ? "" : new StringBuilder(", ").append(parentInfo.toString())
                .toString();
        
    }
    
    public boolean isNilElement() {
        return this._isNilElement;
    }
    
    /**
     * Lets a state or hook override the nil flag for the current element; the next startElement
     * recomputes it.
     */
    public void isNilElement(boolean _isNilElement) {
        this._isNilElement = _isNilElement;
    }
    
    public Map<String, String> getXmlAttributes() {
        // The live map is returned; its contents are replaced on the next startElement, so callers
        // that need the values later must copy them.
        return _xmlAttributes;
    }
}
