/*
 * Builds Mavro object trees from a stream of SAX events. The element handlers gather text and skip
 * any element whose start fails, then pass events on to the base writer, whose start and end hooks
 * are overridden here. Those hooks keep a stack of open containers, and each new value goes into
 * whichever container is on top, or into the result collection when it has no parent. Before a
 * child is added, beforeStart opens or closes implicit array containers so that repeated sibling
 * elements gather into one array. startWriter must run before any event, because it creates the
 * stack.
 */
package org.talend.transform.io.mavro;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.Stack;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.avro.AvroUtils;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.SaxWriterEventInfo;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.mavro.MavroArray;
import org.talend.transform.mavro.MavroChoice;
import org.talend.transform.mavro.MavroContainer;
import org.talend.transform.mavro.MavroMap;
import org.talend.transform.mavro.MavroRecord;
import org.talend.transform.mavro.MavroUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Writes Avro objects (using Mavro) from SAX XML events.
 */
public class MavroSaxWriter extends AbstractSaxWriter {

    /**
     * Receives each root-level value, meaning any value whose parentInfo is null. It is the
     * caller's collection when the ObjectResult already holds one; otherwise it is a new list that
     * is stored back into the ObjectResult.
     */
    private final Collection<Object> _result;

    /**
     * Open containers, innermost on top. startWriter creates the stack and endWriter discards it,
     * so events outside that window find a null stack.
     */
    private Stack<MavroContainer> _containers;

    /**
     * Text collected since the last start or end tag. characters grows it, and endElement flushes
     * it as a single chunk.
     */
    private char[] _buffer;

    /**
     * qName of the element being skipped after its start failed. While it is set, all nested
     * events are ignored.
     */
    private String _unkownElement;

    /**
     * An existing object must be a Collection or the cast fails; new values are appended after
     * whatever it already holds.
     */
    public MavroSaxWriter(Schema schema, ObjectResult objectResult) {
        super(schema);
        if (objectResult.getObject() == null) {
            _result = new ArrayList<>();
            objectResult.setObject(_result);
        } else {
            _result = (Collection<Object>) objectResult.getObject();
        }
    }

    @Override
    public void startWriter() {
        _containers = new Stack<>();
    }

    @Override
    public void endWriter() {
        _containers = null;
    }

    /**
     * The record is attached to its parent before it is pushed, so attribute writing fills a
     * record that is already reachable from the parent.
     */
    @Override
    public void startRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        beforeStart(parentInfo);
        MavroRecord record = new MavroRecord(schema);
        addValue(parentInfo, record);
        _containers.push(record);
        try {
            writeXmlAttributesIfNeeded();
        } catch (SaxWriterException e) {
            // The element is skipped and endRecord will not run, so the record leaves the stack here.
            _containers.pop();
            throw e;
        }
        // A nil attributes wrapper still gets field 0 set to null, after any attributes record has
        // been stored.
        if (AvroSchemaUtils.isXmlAttributesWrapper(schema) && isNilElement()) {
            record.put(0, null);
        }
    }

    /**
     * Pops any implicit arrays still open inside the record, then the record itself. A record must
     * lie below them, since peek on an empty stack throws.
     */
    @Override
    public void endRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        popOutOfScopeContainers(MavroRecord.class);
        _containers.pop();
    }

    @Override
    public void startUnion(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        beforeStart(parentInfo);
        MavroChoice choice = new MavroChoice(schema);
        addValue(parentInfo, choice);
        _containers.push(choice);
    }

    /**
     * Unwinds leftover arrays down to the choice, then pops the choice, in the same way endRecord
     * does.
     */
    @Override
    public void endUnion(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        popOutOfScopeContainers(MavroChoice.class);
        _containers.pop();
    }

    @Override
    public void startMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        beforeStart(parentInfo);
        MavroMap record = new MavroMap(schema);
        addValue(parentInfo, record);
        _containers.push(record);
    }

    /**
     * Pops the map directly; containers left open by its entries are already removed by
     * endMapEntry.
     */
    @Override
    public void endMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        _containers.pop();
    }

    /**
     * Unwinds down to the map but leaves it open for the next entry.
     */
    @Override
    public void endMapEntry(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        popOutOfScopeContainers(MavroMap.class);
    }

    @Override
    public void startDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        beforeStart(parentInfo);
        MavroArray<Object> dimension = new MavroArray<>(schema);
        addValue(parentInfo, dimension);
        _containers.push(dimension);
    }

    @Override
    public void endDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        _containers.pop();
    }

    /**
     * Only prepares array containers and any nil value; the value itself arrives in
     * writePrimitive.
     */
    @Override
    public void startPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        beforeStart(parentInfo);
    }

    /**
     * Converts the text using the slot's schema and adds it. Any exception from the conversion or
     * the add is passed to signalError with code 6002 and the current element name.
     */
    @Override
    public void writePrimitive(Schema schema, char[] chars, int start, int len,
            SaxWriterEventInfo.ParentInfo parentInfo) {
        try {
            Object avroValue = MavroUtils.toMavroValue(schema, chars, start, len);
            addValue(parentInfo, avroValue);
        } catch (Exception e) {
            signalError(6002, Messages.getMessage("MavroSaxWriter.PrimitiveConversionFailed", //$NON-NLS-1$
                    getCurrentElementName()), e);
        }
    }

    /**
     * After a primitive inside a record, a string field that still has no value gets "". So an
     * element with no text yields an empty string rather than an unset field; other types stay
     * unset.
     */
    @Override
    public void endPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        if (parentInfo instanceof SaxWriterEventInfo.ParentRecordInfo) {
            MavroContainer parentContainer = _containers.peek();
            if (parentContainer instanceof MavroRecord) {
                setFieldValueIfNeeded((MavroRecord) parentContainer, parentInfo.getField().pos());
            }
        }
    }

    /**
     * Never overwrites: it returns early when the primitive already set the field.
     */
    private void setFieldValueIfNeeded(MavroRecord record, int fieldPos) {
        if (record.hasValue(fieldPos))
            return;
        Optional<Object> opt = getOptEmptyValue(record.getFieldSchema(fieldPos));
        if (opt.isPresent()) {
            record.put(fieldPos, opt.get());
        }
    }

    /**
     * Only STRING has an empty value; an empty Optional leaves the field untouched.
     */
    private Optional<Object> getOptEmptyValue(Schema schema) {
        switch (schema.getType()) {
        case STRING:
            return Optional.of(""); //$NON-NLS-1$
        default:
            return Optional.empty();
        }
    }

    /**
     * Record fields are stored by name in addValueToCurrentContainer, so element order need not
     * match the schema.
     */
    @Override
    public boolean acceptsOutOfOrderFields() {
        return true;
    }

    @Override
    public boolean acceptsMapAsRoot() {
        return true;
    }

    /**
     * Copies the element's XML attributes into the invisible field named Attributes of the record
     * on top of the stack. It does nothing when there are no attributes, a non-record is on top,
     * or that invisible field is absent. Any RuntimeException becomes a SaxWriterException, which
     * startRecord uses to pop the record and startElement uses to skip the element.
     */
    public void writeXmlAttributesIfNeeded() {
        try {
            // Need at least one XML attribute
            if (getXmlAttributes().size() <= 0) {
                return;
            }
            if (!(_containers.peek() instanceof MavroRecord)) {
                return;
            }
            MavroRecord record = (MavroRecord) _containers.peek();
            Schema.Field attrsField = record.getSchema().getField("Attributes"); //$NON-NLS-1$
            if (attrsField == null || !AvroSchemaUtils.isInvisible(attrsField)) {
                return;
            }
            // The attributes record is filled completely before it is stored, so a failure partway
            // leaves the field unset.
            Schema attrsSchema = AvroSchemaUtils.getMandatorySchema(attrsField.schema());
            MavroRecord attrsRecord = new MavroRecord(attrsSchema);
            getXmlAttributes().forEach((k, v) -> addAttrValue(attrsRecord, k, v));
            record.put(attrsField.pos(), attrsRecord);
        } catch (RuntimeException e) {
            throw new SaxWriterException(this, e);
        }

    }

    /**
     * Null values are ignored. An attribute is matched by its Avro-converted name, and when no
     * direct field has that name it is searched for in nested invisible records.
     */
    private void addAttrValue(MavroRecord record, String attrName, String attrValue) {
        if (attrValue == null) {
            return;
        }
        Schema.Field attrField = AvroSchemaUtils.getFieldByName(record.getSchema(), AvroUtils.toAvroName(attrName));
        if (attrField == null) {
            addAttrValueNested(record, attrName, attrValue);
        } else {
            addAttrValue(record, attrField, attrValue);
        }
    }

    /**
     * Only the first invisible, record-typed field that declares the attribute receives it. An
     * attribute matched nowhere is dropped.
     */
    private void addAttrValueNested(MavroRecord record, String attrName, String attrValue) {
        for (Schema.Field field : record.getSchema().getFields()) {
            Schema fieldSchema = AvroSchemaUtils.getMandatorySchema(field.schema());
            if (!AvroSchemaUtils.isInvisible(field) || !AvroSchemaUtils.isRecord(fieldSchema)) {
                continue;
            }
            Schema.Field attrField = AvroSchemaUtils.getFieldByName(fieldSchema, AvroUtils.toAvroName(attrName));
            if (attrField == null) {
                continue;
            }
            MavroRecord nestedRecord = null;
            // An existing nested record is reused, so several attributes share one instance; the
            // stored value is cast to MavroRecord.
            if (record.hasValue(field.pos())) {
                nestedRecord = (MavroRecord) record.get(field.pos());
            } else {
                nestedRecord = new MavroRecord(fieldSchema);
                record.put(field.pos(), nestedRecord);
            }
            addAttrValue(nestedRecord, attrField, attrValue);
            break;
        }
    }

    private void addAttrValue(MavroRecord record, Schema.Field attrField, String attrValue) {
        // Converts the whole attribute string with the field's schema; a conversion failure
        // propagates as a RuntimeException.
        Object avroValue = MavroUtils.toMavroValue(attrField.schema(), attrValue.toCharArray(), 0, attrValue.length());
        record.put(attrField.pos(), avroValue);
    }

    /**
     * Makes the parent slot match its schema before a child value is added. An array slot keeps
     * its MavroArray on the stack while siblings repeat, and the array is replaced when a sibling
     * with another array schema arrives. A non-array slot pops a leftover array. Schemas are
     * compared by reference, and root elements skip all of this.
     */
    private void beforeStart(SaxWriterEventInfo.ParentInfo parentInfo) {
        if (parentInfo == null) {
            return;
        }
        MavroContainer parentContainer = _containers.peek();

        Schema schema = AvroSchemaUtils.getEffectiveSchema(parentInfo.getSchema());
        Schema altSchema = parentInfo.isAlternative() //
                ? AvroSchemaUtils.getEffectiveSchema(parentInfo.getAltSchema()) //
                : null;

        // Arrays can nest two deep when the alternative is also an array. For example, with a
        // record on top, the outer array for schema is started, then the inner array for altSchema
        // is added into it; the next sibling finds the inner array on top and reuses it.
        if (AvroSchemaUtils.isArray(schema)) {
            if (altSchema == null) {
                if (parentContainer instanceof MavroArray) {
                    if (parentContainer.getSchema() != schema) {
                        _containers.pop();
                        startArrayContainer(parentInfo, schema);
                    }
                } else {
                    startArrayContainer(parentInfo, schema);
                }
            } else {
                if (AvroSchemaUtils.isArray(altSchema)) {
                    if (parentContainer instanceof MavroArray) {
                        if (parentContainer.getSchema() == schema) {
                            startArrayContainer(parentInfo, altSchema);
                        } else if (parentContainer.getSchema() != altSchema) {
                            _containers.pop();
                            startArrayContainer(parentInfo, altSchema);
                        }
                    } else if (parentContainer instanceof MavroChoice) {
                        startArrayContainer(parentInfo, altSchema);
                    } else {
                        startArrayContainer(parentInfo, schema);
                        startArrayContainer(parentInfo, altSchema);
                    }
                } else {
                    if (parentContainer instanceof MavroArray) {
                        if (parentContainer.getSchema() != schema) {
                            _containers.pop();
                            startArrayContainer(parentInfo, schema);
                        }
                    } else if (!(parentContainer instanceof MavroChoice)) {
                        startArrayContainer(parentInfo, schema);
                    }
                }
            }
        } else if (altSchema == null) {
            if (parentContainer instanceof MavroArray) {
                _containers.pop();
            }
        } else if (AvroSchemaUtils.isArray(altSchema)) {
            if (parentContainer instanceof MavroArray) {
                if (parentContainer.getSchema() != altSchema) {
                    _containers.pop();
                    startArrayContainer(parentInfo, altSchema);
                }
            } else {
                startArrayContainer(parentInfo, altSchema);
            }
        } else {
            if (parentContainer instanceof MavroArray) {
                _containers.pop();
            }
        }
        // A nil element is recorded as null in the container just prepared, before any container
        // for the element itself exists.
        if (isNilElement()) {
            addValue(parentInfo, null);
        }
    }

    /**
     * The array is added without choice wrapping, then pushed so the values that follow go into
     * it.
     */
    private void startArrayContainer(SaxWriterEventInfo.ParentInfo parentInfo, Schema arraySchema) {
        MavroArray<?> arrayContainer = new MavroArray<>(arraySchema);
        addValueToCurrentContainer(parentInfo, arrayContainer);
        _containers.push(arrayContainer);
    }

    private void addValue(SaxWriterEventInfo.ParentInfo parentInfo, Object value) {
        addValueToCurrentContainer(parentInfo, wrapAsChoiceIfNeeded(parentInfo, value));
    }

    /**
     * A value with no parent is a root and goes to the result. Otherwise the top container decides
     * where it goes: by field name in a record, appended to an array, as the current alternative
     * of a choice, or under the parent's key in a map. Any other container type receives nothing.
     */
    private void addValueToCurrentContainer(SaxWriterEventInfo.ParentInfo parentInfo, Object value) {
        if (parentInfo == null) {
            _result.add(value);
            return;
        }
        MavroContainer container = _containers.peek();
        if (container instanceof MavroRecord) {
            String fieldName = parentInfo.getField().name();
            ((MavroRecord) container).put(fieldName, value);
        } else if (container instanceof MavroArray) {
            ((MavroArray<Object>) container).add(value);
        } else if (container instanceof MavroChoice) {
            MavroChoice choice = (MavroChoice) container;
            SaxWriterEventInfo.AlternativeInfo altInfo = parentInfo
                    .getAlternativesStack().peek();
            choice.setAlternative(altInfo.getAltIndex(), value);
        } else if (container instanceof MavroMap) {
            ((MavroMap) container).put(parentInfo.getKey(), value);
        }
    }

    /**
     * Wraps a value in a MavroChoice only when it fills an alternative of a non-explicit union. A
     * value that is already a MavroChoice with an equal union schema, such as one created by
     * startUnion, is returned as is so it is not wrapped twice.
     */
    private Object wrapAsChoiceIfNeeded(SaxWriterEventInfo.ParentInfo parentInfo, Object value) {
        if (parentInfo == null) {
            return value;
        }
        if (!parentInfo.isAlternative()) {
            return value;
        }
        SaxWriterEventInfo.AlternativeInfo altInfo = parentInfo
                .getAlternativesStack().peek();

        // Explicit unions are written as a single value.
        if (altInfo.isExplicitUnion()) {
            return value;
        }
        Schema unionSchema = altInfo.getUnionSchema();
        if (value instanceof MavroChoice && unionSchema.equals(((MavroChoice) value).getSchema())) {
            return value;
        }
        MavroChoice choice = new MavroChoice(unionSchema);
        choice.setAlternative(altInfo.getAltIndex(), value);
        return choice;
    }

    /**
     * Pops until the top container's class is clazz or a superclass of it, leaving that container
     * for the caller to pop or keep.
     */
    private void popOutOfScopeContainers(Class<?> clazz) {
        while (!_containers.peek().getClass().isAssignableFrom(clazz)) {
            _containers.pop();
        }
    }

    /**
     * Clearing the buffer discards text seen before a child's start tag. A SaxWriterException from
     * the base writer marks the element as skipped rather than ending the parse.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        if (_unkownElement != null) {
            return;
        }
        _buffer = null;
        try {
            super.startElement(uri, localName, qName, atts);
        } catch (SaxWriterException e) {
            // Skip this element and its content until its end tag
            _unkownElement = qName;
        }
    }

    /**
     * SAX may split text over several calls, so chunks are appended. For example, "ab" then "cd"
     * first gives a 2-char buffer, then pos 2 and a 4-char copy holding "abcd".
     */
    @Override
    public void characters(char[] chars, int start, int len) throws SAXException {
        if (_unkownElement != null) {
            return;
        }
        int pos = 0;
        if (_buffer == null) {
            _buffer = new char[len];
        } else {
            pos = _buffer.length;
            char[] newBuffer = new char[pos + len];
            System.arraycopy(_buffer, 0, newBuffer, 0, pos);
            _buffer = newBuffer;
        }
        System.arraycopy(chars, start, _buffer, pos, len);
    }

    /**
     * The skipped element's own end tag clears the flag and is not forwarded; other end tags
     * inside it are dropped. Otherwise buffered text is forwarded once before the end tag and then
     * cleared, so the parent's end does not flush it again.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals(_unkownElement)) {
            _unkownElement = null;
        } else if (_unkownElement == null) {
            if (_buffer != null) {
                super.characters(_buffer, 0, _buffer.length);
                _buffer = null;
            }
            super.endElement(uri, localName, qName);
        }
    }

}
