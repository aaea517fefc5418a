/*
 * Replays in-memory Mavro data (records, maps, choices, arrays and primitives described by an Avro
 * schema) as SAX events. parse wraps document and parent-element events around parseRoot, which
 * dispatches on the object held by an ObjectSource. The per-type methods recurse through the
 * general parse(localName, schema, datum). _currentField tracks the field whose value is being
 * emitted, so nested records and choices can decide whether to emit their own wrapping element.
 * When the schema declares XML namespaces, prefixed names are split into namespace URI and local
 * part, and prefix mappings are opened before the first element and closed when the element path
 * is empty again.
 */
package org.talend.transform.io.mavro;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxReader;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.utils.XmlNamespaceUtils;
import org.talend.transform.mavro.MavroArray;
import org.talend.transform.mavro.MavroChoice;
import org.talend.transform.mavro.MavroMap;
import org.talend.transform.mavro.MavroRecord;
import org.talend.transform.mavro.MavroUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Sax Reader for generic avro using {@link MavroRecord} and {@link MavroUtils}.
 */
public class MavroSaxReader extends AbstractSaxReader {

    /**
     * Root schema, guaranteed by the constructor to be a record or map; parse unwraps it before
     * use.
     */
    private final Schema _avroSchema;

    /**
     * Null at the top level, so the root record is always visible.
     */
    private Schema.Field _currentField;

    /**
     * Prefix-to-URI map read from the schema's "talend.xml.namespaces" property; when null, every
     * name is emitted unchanged.
     */
    private final Map<String, String> _xmlNsMap;

    /**
     * When true, records under invisible fields still get their own element.
     */
    private boolean _outputInvisibleElements;

    /**
     * Null schemas and schema types other than RECORD or MAP are rejected with
     * IllegalArgumentException; the root element path is taken from the schema's original name.
     */
    public MavroSaxReader(Schema avroSchema) {
        _avroSchema = avroSchema;
        if (_avroSchema != null
                && (_avroSchema.getType() == Schema.Type.RECORD || _avroSchema.getType() == Schema.Type.MAP)) {
            String rootOriginalName = AvroSchemaUtils.getOriginalName(_avroSchema);
            setRecordElementPathToRoot(rootOriginalName);
            _xmlNsMap = XmlNamespaceUtils.getXmlNamespaces(avroSchema.getProp("talend.xml.namespaces"));
        } else {
            throw new IllegalArgumentException(Messages.getMessage("MavroSaxReader.InvalidAvroSchema")); //$NON-NLS-1$
        }
    }

    /**
     * The calls must stay in this order so the content events nest inside the document and parent
     * elements; null content yields only these wrapping events.
     */
    @Override
    public void parse(Source input) throws IOException, SAXException {
        startDocument();
        startParentElements();
        parseRoot(getRecordElementName(), AvroSchemaUtils.unwrapSchemaIfWrapped(_avroSchema), input);
        endParentElements();
        endDocument();
    }

    /**
     * Only ObjectSource input is supported; any other Source fails with SAXException.
     */
    private void parseRoot(String recordName, Schema rootSchema, Source input) throws IOException, SAXException {
        if (input instanceof ObjectSource) {
            parseRoot(recordName, rootSchema, (ObjectSource) input);
        } else {
            throw new SAXException(
                    Messages.getMessage("MavroSaxReader.UsupportedSource", input.getClass().getName())); //$NON-NLS-1$
        }

    }

    /**
     * For a collection, the element type is chosen by the unwrapped root schema type; for example
     * a RECORD root holding a list of three records emits three sibling elements, all named
     * recordName.
     */
    private void parseRoot(String recordName, Schema rootSchema, ObjectSource input) throws IOException, SAXException {

        Object content = input.getObject();

        if (content == null) {
            return;
        }

        if (content instanceof Collection) {
            if (rootSchema.getType() == Schema.Type.RECORD) {
                Collection<MavroRecord> records = (Collection) content;
                Iterator<MavroRecord> it = records.iterator();
                parseRecords(recordName, it);
            } else if (rootSchema.getType() == Schema.Type.MAP) {
                Collection<MavroMap> maps = (Collection) content;
                Iterator<MavroMap> it = maps.iterator();
                parseMaps(recordName, rootSchema, it);
            } else if (rootSchema.getType() == Schema.Type.UNION) {
                Collection<MavroChoice> choices = (Collection) content;
                Iterator<MavroChoice> it = choices.iterator();
                parseChoices(recordName, it);
            } else {
                throw new SAXException(Messages.getMessage("MavroSaxReader.UsupportedCollection", //$NON-NLS-1$
                        rootSchema.getType()));
            }
        } else if (content instanceof MavroRecord) {
            parseRecord(recordName, (MavroRecord) content);
        } else if (content instanceof MavroMap) {
            parseMap(recordName, (MavroMap) content);
        } else if (content instanceof MavroChoice) {
            parseChoice(recordName, (MavroChoice) content);
        } else {
            throw new SAXException(Messages.getMessage("MavroSaxReader.UsupportedJavaSource", //$NON-NLS-1$
                    input.getObject().getClass().getName()));
        }
    }

    private void parseRecords(String recordName, Iterator<MavroRecord> it) throws IOException, SAXException {
        while (it.hasNext()) {
            MavroRecord currentRecord = it.next();
            parseRecord(recordName, currentRecord);
        }
    }

    private void parseMaps(String recordName, Schema schema, Iterator<MavroMap> it) throws IOException, SAXException {
        while (it.hasNext()) {
            MavroMap currentMap = it.next();
            parseMap(recordName, currentMap);
        }
    }

    private void parseChoices(String recordName, Iterator<MavroChoice> it) throws IOException, SAXException {
        while (it.hasNext()) {
            MavroChoice currentChoice = it.next();
            parseChoice(recordName, currentChoice);
        }
    }

    /**
     * Null values become nil elements whatever the schema. Mavro containers are dispatched by
     * their Java type before the schema is consulted, and other values are dispatched by schema
     * type; RECORD, MAP or ARRAY schemas with a value of another kind emit nothing.
     */
    private void parse(String localName, Schema schema, Object datum) throws IOException, SAXException {
        if (datum == null && !schema.getType().equals(Schema.Type.NULL)) {
            parseNull(localName);
        } else if (datum instanceof MavroRecord) {
            parseRecord(localName, (MavroRecord) datum);
        } else if (datum instanceof MavroChoice) {
            parseChoice(localName, (MavroChoice) datum);
        } else if (datum instanceof MavroMap) {
            parseMap(localName, (MavroMap) datum);
        } else if (datum instanceof MavroArray) {
            parseArray(localName, (MavroArray) datum);
        } else {
            switch (schema.getType()) {
            case ENUM:
            case FIXED:
            case STRING:
            case BYTES:
            case INT:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case BOOLEAN:
                parsePrimitive(localName, schema, datum);
                break;
            case UNION:
                parseUnion(localName, schema, datum);
                break;
            case NULL:
                parseNull(localName);
                break;
            default:
                // do nothing
            }
        }
    }

    /**
     * The start tag is deferred until the first field so that, when that field is the XML
     * attributes record and has a value, its values become attributes of this element and the
     * field itself is skipped. A record with no fields still gets an empty element, and fields
     * without values go through emitMandatoryEvents to produce required structure.
     */
    public void parseRecord(String localName, MavroRecord datum) throws IOException, SAXException {
        if (AvroSchemaUtils.isXmlAttributesWrapper(datum.getSchema())) {
            parsePrimitiveWithXmlAttributes(localName, datum);
            return;
        }
        // _currentField is the field whose value is being parsed. It is set just before recursing
        // and restored afterwards.
        boolean visible = isVisibleRecord();
        boolean startEmitted = false;
        for (Schema.Field field : datum.getFields()) {
            if (visible && !startEmitted) {
                startEmitted = true;
                if (AvroSchemaUtils.isXmlAttributes(field) && datum.hasValue(0)) {
                    startElement(localName, getXmlAttributes((MavroRecord) datum.get(0)));
                    continue;
                } else {
                    startElement(localName);
                }
            }
            if (datum.hasValue(field.pos())) {
                Object value = datum.get(field.pos());
                Schema schema = field.schema();
                // Saving and restoring _currentField keeps the visibility checks of siblings and
                // callers tied to their own field after the recursion returns.
                Schema.Field previousField = _currentField;
                _currentField = field;
                parse(AvroSchemaUtils.getOriginalName(field), schema, value);
                _currentField = previousField;
            } else {
                emitMandatoryEvents(field);
            }
        }
        if (visible && !startEmitted) {
            startElement(localName);
        }
        if (visible) {
            endElement(localName);
        }
    }

    /**
     * A record is hidden only when its containing field is marked invisible and is not a choice;
     * root records and output-invisible mode are always visible.
     */
    private boolean isVisibleRecord() {
        if (isOutputInvisibleElements()) {
            return true;
        }
        if (_currentField == null) {
            return true;
        }
        if (AvroSchemaUtils.isChoiceOrWrappedChoice(_currentField.schema())) {
            return true;
        }

        return !AvroSchemaUtils.isInvisible(_currentField);
    }

    /**
     * Only optional unions are unwrapped to their mandatory branch; a plain value under any other
     * union emits nothing.
     */
    private void parseUnion(String localName, Schema schema, Object datum) throws SAXException, IOException {
        if (AvroSchemaUtils.isOptional(schema)) {
            parse(localName, AvroSchemaUtils.getMandatorySchema(schema), datum);
        }
    }

    /**
     * Items repeat localName as siblings. When items are themselves arrays, each inner array gets
     * its own localName wrapper; for [[1,2],[3]] under "v" this gives
     * <v><v>1</v><v>2</v></v><v><v>3</v></v>.
     */
    public void parseArray(String localName, MavroArray<?> datum) throws IOException, SAXException {
        Schema itemsSchema = datum.getItemSchema();
        boolean dimension = itemsSchema.getType() == Schema.Type.ARRAY;
        if (!datum.isEmpty()) {
            Iterator<?> it = datum.iterator();
            while (it.hasNext()) {
                if (dimension) {
                    startElement(localName);
                }
                parse(localName, itemsSchema, it.next());
                if (dimension) {
                    endElement(localName);
                }
            }
        } else {
            // An empty array emits one empty element only for primitive or nested-array items; an
            // empty array of records emits nothing.
            if (dimension || AvroSchemaUtils.isPrimitiveType(itemsSchema)) {
                startElement(localName);
                endElement(localName);
            }
        }
    }

    /**
     * The choice element is dropped only when its containing field is invisible (output-invisible
     * mode is not checked here); the chosen alternative is emitted as a child named after the
     * alternative schema.
     */
    public void parseChoice(String localName, MavroChoice datum) throws IOException, SAXException {
        Schema alternativeSchema = datum.getAlternativeSchema();
        boolean visible = !isCurrentFieldInvisible();
        String alternativeName = AvroSchemaUtils.getOriginalName(alternativeSchema);
        if (visible) {
            startElement(localName);
        }
        parse(alternativeName, alternativeSchema, datum.getAlternativeValue());
        if (visible) {
            endElement(localName);
        }
    }

    /**
     * Each entry becomes an "entry" element with "key" and "value" children, with keys formatted
     * as strings; {a:1} under "m" gives <m><entry><key>a</key><value>1</value></entry></m>.
     */
    public void parseMap(String localName, MavroMap datum) throws IOException, SAXException {
        startElement(localName);
        for (Map.Entry<?, ?> entry : datum.entrySet()) {
            startElement("entry"); //$NON-NLS-1$
            parsePrimitive("key", SchemaBuilder.builder().stringType(), entry.getKey()); //$NON-NLS-1$
            parse("value", datum.getValueSchema(), entry.getValue()); //$NON-NLS-1$
            endElement("entry"); //$NON-NLS-1$
        }
        endElement(localName);
    }

    public void parsePrimitive(String localName, Schema schema, Object datum) throws IOException, SAXException {
        startElement(localName);
        characters(localName, schema, datum);
        endElement(localName);
    }

    private void parseNull(String localName) throws SAXException {
        emitNilElement(localName);
    }

    private boolean isCurrentFieldInvisible() {
        return _currentField == null ? false : AvroSchemaUtils.isInvisible(_currentField);
    }

    /**
     * Emits events for a required field that has no value: optional and invisible fields, and
     * arrays with minOccurs of zero or less, produce nothing. Nullable primitive or union fields
     * produce a nil element, attribute wrappers an empty element, and anything else an element
     * holding its own required descendants.
     */
    private void emitMandatoryEvents(Schema.Field field) throws SAXException {
        if (AvroSchemaUtils.isOptional(field) || AvroSchemaUtils.isInvisible(field)) {
            return;
        }
        String localName = AvroSchemaUtils.getOriginalName(field);
        Schema schema = AvroSchemaUtils.getEffectiveSchema(field.schema());
        if (AvroSchemaUtils.isArray(schema) && AvroSchemaUtils.getMinOccurs(schema) <= 0) {
            return;
        }
        if (AvroSchemaUtils.getNullable(field)
                && (AvroSchemaUtils.isPrimitiveType(schema) || AvroSchemaUtils.isUnion(schema))) {
            emitNilElement(localName);
            return;
        }
        if (AvroSchemaUtils.isXmlAttributesWrapper(schema)) {
            startElement(localName);
            endElement(localName);
            return;
        }

        startElement(localName);
        emitMandatoryEvents(schema);
        endElement(localName);
    }

    /**
     * Recurses through record fields and array item schemas; other types add nothing inside the
     * enclosing element.
     */
    private void emitMandatoryEvents(Schema schema) throws SAXException {
        switch (schema.getType()) {
        case RECORD:
            for (Schema.Field child : schema.getFields()) {
                emitMandatoryEvents(child);
            }
            break;
        case ARRAY:
            Schema itemSchema = AvroSchemaUtils.getEffectiveSchema(schema.getElementType());
            emitMandatoryEvents(itemSchema);
            break;
        default:
            break;
        }
    }

    public boolean isOutputInvisibleElements() {
        return _outputInvisibleElements;
    }

    public void setOutputInvisibleElements(boolean outputInvisibleElements) {
        _outputInvisibleElements = outputInvisibleElements;
    }

    private void startXmlPrefixMappingIfNeeded() throws SAXException {
        if (_xmlNsMap != null) {
            for (Map.Entry<String, String> entry : _xmlNsMap.entrySet()) {
                getContentHandler().startPrefixMapping(entry.getKey(), entry.getValue());
            }
        }
    }

    private void endXmlPrefixMappingIfNeeded() throws SAXException {
        if (_xmlNsMap != null) {
            for (Map.Entry<String, String> entry : _xmlNsMap.entrySet()) {
                getContentHandler().endPrefixMapping(entry.getKey());
            }
        }
    }

    /**
     * In an attribute wrapper, field 0 holds the text value and field 1 the attribute record. A
     * value that is present but null gives a nil element that keeps any attributes, and text is
     * written only for a non-null value.
     */
    private void parsePrimitiveWithXmlAttributes(String localName, MavroRecord datum) throws SAXException {
        Schema primitiveSchema = datum.getSchema().getFields().get(0).schema();
        if (datum.hasValue(0) && datum.get(0) == null) {
            //on xsi:nil
            if(datum.hasValue(1)) {
                startElement(localName, addNilAttribute(getXmlAttributes((MavroRecord) datum.get(1))));
            } else {
                startElement(localName, getNilAttributes());
            }
        } else if (datum.hasValue(1)) {
            startElement(localName, getXmlAttributes((MavroRecord) datum.get(1)));
        } else {
            startElement(localName);
        }
        if (datum.hasValue(0) && datum.get(0) != null) {
            characters(localName, primitiveSchema, datum.get(0));
        }
        endElement(localName);
    }

    /**
     * A null attribute record yields an empty attribute list rather than failing.
     */
    private AttributesImpl getXmlAttributes(MavroRecord attrRecord) {
        AttributesImpl attrs = new AttributesImpl();
        if (attrRecord != null) {
            addAttributes(attrs, attrRecord);
        }
        return attrs;
    }

    /**
     * Nested records are flattened into the same attribute list; absent and null values are both
     * skipped.
     */
    private void addAttributes(AttributesImpl attrs, MavroRecord attrRecord) {
        for (Schema.Field field : attrRecord.getSchema().getFields()) {
            Object attrValue = attrRecord.getOpt(field.pos()).orElse(null);
            if(attrValue == null){
                continue;
            }
            if (attrValue instanceof MavroRecord) {
                addAttributes(attrs, (MavroRecord) attrValue);
            } else {
                addAttribute(attrs, field, attrValue);
            }
        }
    }

    /**
     * The attribute name is the field's original name and the value is its toString form.
     */
    private void addAttribute(AttributesImpl attrs, Schema.Field field, Object attrValue) {
        String attrName = AvroSchemaUtils.getOriginalName(field);
        addAttribute(attrs, attrName, Objects.toString(attrValue));
    }

    public void characters(String localName, Schema schema, Object datum) throws SAXException {
        String value = MavroUtils.fromMavroValue(schema, datum);
        _contentHandler.characters(value.toCharArray(), 0, value.length());
    }

    @Override
    public void startElement(String localName) throws SAXException {
        startElement(localName, EMPTY_ATTR);
    }

    /**
     * Prefix mappings are started when the element path is still empty, so they come before the
     * outermost element. With "p" mapped, "p:x" is emitted with the mapped URI, local name "x" and
     * qualified name "p:x"; unmapped prefixes and unprefixed names go through unchanged.
     */
    @Override
    public void startElement(String localName, Attributes attrs) throws SAXException {
        if (getXpathLocation().isEmpty()) {
            startXmlPrefixMappingIfNeeded();
        }
        if (_xmlNsMap != null) {
            String[] parts = extractParts(localName);
            if (parts.length == 2) {
                startElement(parts[0], parts[1], localName, attrs);
                return;

            }
        }
        super.startElement(localName, attrs);
    }

    /**
     * Mappings are ended once closing an element leaves the path empty, mirroring startElement on
     * both the namespaced and the plain path.
     */
    @Override
    public void endElement(String localName) throws SAXException {
        if (_xmlNsMap != null) {
            String[] parts = extractParts(localName);
            if (parts.length == 2) {
                endElement(parts[0], parts[1], localName);
                if (getXpathLocation().isEmpty()) {
                    endXmlPrefixMappingIfNeeded();
                }
                return;

            }
        }

        super.endElement(localName);

        if (getXpathLocation().isEmpty()) {
            endXmlPrefixMappingIfNeeded();
        }
    }

    /**
     * Attribute names are split the same way as element names, and every attribute is typed CDATA.
     */
    private void addAttribute(AttributesImpl attrs, String localName, String value) {
        if (_xmlNsMap != null) {
            String[] parts = extractParts(localName);
            if (parts.length == 2) {
                attrs.addAttribute(parts[0], parts[1], localName, "CDATA", value);
                return;

            }
        }

        attrs.addAttribute("", localName, localName, "CDATA", value);
    }

    /**
     * Returns [uri, localName] only for a name with exactly one colon whose prefix is in the map;
     * otherwise it returns the name alone, so "a:b:c" or "q:x" with "q" unmapped stays unchanged.
     */
    private String[] extractParts(String localName) {
        String[] components = localName.split(":");
        if (components.length == 2) {
            String prefix = components[0];
            String realLocalName = components[1];
            String uri = _xmlNsMap.get(prefix);
            if (uri != null) {
                return new String[] { uri, realLocalName };
            }
        }
        return new String[] { localName };
    }

}
