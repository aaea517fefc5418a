/*
 * Builds an EDI model tree from an Avro schema by recursive descent: the top-level record becomes
 * a root loop, each record field becomes a nested loop (original names starting with Loop-) or a
 * segment, and each segment field becomes a composite or simple element. Invisible fields add no
 * node of their own; their content is flattened into the parent, and a union behind one yields one
 * loop per alternative. The whole walk shares two pieces of state. One is a path builder whose
 * startField/endField calls must stay balanced so each node records its nested identifying path.
 * The other is a counter that hands out qualifier indices to repeated optional siblings and HL
 * loops.
 */
package org.talend.transform.io.edi.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.edi.EdiLocationBuilder;
import org.talend.transform.schema.SchemaEDIConstants;

/**
 * Maps an Avro schema to the EDI model.
 */
public class EdiSchemaToModel {

    /**
     * Values for the isRoot flag of the six-argument asLoop; only the public entry point passes
     * ROOT.
     */
    private final static boolean ROOT = true;
    
    private final static boolean NOT_ROOT = false;

    /**
     * Last qualifier index handed out, -1 when none yet; every new index is a pre-increment, so
     * indices run 0, 1, 2 in walk order across the whole tree rather than per parent.
     */
    private int _qualifierIndex;

    /**
     * Tracks the current nesting so _idPath.get() returns the identifying path of the node being
     * built; each start call is paired with an end call once that node exists.
     */
    private EdiLocationBuilder _idPath;

    public EdiLoop asLoop(Schema schema) {
        // Both pieces of traversal state are reset here, so a second call on the same instance
        // numbers qualifiers from 0 again.
        _qualifierIndex = -1;
        _idPath = new EdiLocationBuilder();
        // -- the schema is a record at top level so we invent a loop around it
        String name = AvroSchemaUtils.getOriginalName(schema);
        _idPath.startRoot(name);
        // The root has no parent position, hence pos -1, and the counter is still -1 here, so only
        // the HL check can qualify the root.
        EdiLoop mainLoop = asLoop(name, -1, _idPath.get(), _qualifierIndex, schema, ROOT);
        _idPath.endRoot();
        return mainLoop;
    }

    /**
     * Map loop field to loop preserving qualifier
     *
     * @param field
     *            avro field carrying loop schema
     * @param qualifierIndex
     *            idx of this field/loop within content of parent element
     */
    private EdiLoop asLoop(Schema.Field field, int qualifierIndex) {
        String name = AvroSchemaUtils.getOriginalName(field);
        _idPath.startField(field.name(), name);
        EdiLoop loop = asLoop(name, field.pos(), _idPath.get(), qualifierIndex, field.schema(), NOT_ROOT);
        _idPath.endField();
        return loop;
    }

    /**
     * Map loop schema to loop preserving qualifier
     *
     * @param schema
     *            loop schema
     * @param pos
     *            position of this loop
     * @param qualifierIndex
     *            idx of this loop within content of parent element
     */
    private EdiLoop asLoop(Schema schema, int pos, int qualifierIndex) {
        String name = AvroSchemaUtils.getOriginalName(schema);
        // Unlike the field overload, the path step and the name come from the union alternative
        // itself, since it has no enclosing field.
        _idPath.startField(schema.getName(), name);
        EdiLoop loop = asLoop(name, pos, _idPath.get(), qualifierIndex, schema, NOT_ROOT);
        _idPath.endField();
        return loop;
    }

    /**
     * Map schemas to EDI loop preserving qualifier info
     *
     * @param schema
     *            carrying loop record schema
     * @param qualifierIndex
     *            idx of this field/loop within content of parent element
     */
    private EdiLoop asLoop(String name, int pos, String identifyingPath, int qualifierIndex, Schema schema, boolean isRoot) {
        List<EdiSegmentOrLoop> content = new ArrayList<>();
        // Need the real data model for processing
        Schema recordSchema = AvroSchemaUtils.getInnerSchema(schema);
        if (AvroSchemaUtils.isRecord(recordSchema)) {
            // Computed before the children are added so an HL loop takes its index ahead of any
            // indices claimed inside its own content.
            int qualifyingIndex = calcHLLoopIndexIfNeeded(name, recordSchema);
            addFieldsToContent(recordSchema, content);
            EdiLoop loop = asLoop(name, pos, identifyingPath, schema, isRoot, content);
            // A qualifier passed down from the parent's duplicate check wins; otherwise the HL
            // index, or -1, applies.
            loop.setQualifierIndex(qualifierIndex == -1 ? qualifyingIndex : qualifierIndex);
            return loop;
        } else {
            throw new IllegalArgumentException("Loop schema " + name + " must be of Record type");
        }
    }


    private EdiLoop asLoop(String name, int pos, String identifyingPath, Schema schema, boolean isRoot, List<EdiSegmentOrLoop> content) {
        // -- this is the potential array of loops
        int minOccurs = AvroSchemaUtils.isOptional(schema) ? 0 : 1;
        int maxOccurs = 1;
        if (AvroSchemaUtils.isArray(schema)) { // not optional
            minOccurs = AvroSchemaUtils.getMinOccurs(schema);
            maxOccurs = AvroSchemaUtils.getMaxOccurs(schema);
        } else if (isRoot) {
            // -- a root loop is loop [0..1]
            minOccurs = 0;
            maxOccurs = 1;
        }
        // The loop kind follows the first content item: LS gives a bounded loop, HL an HL loop,
        // and anything else, including empty content, an unbounded loop.
        if (!content.isEmpty()) {
            if ("LS".equals(content.get(0).getName())) {
                return new EdiBoundedLoop(name, pos, identifyingPath, minOccurs, maxOccurs, content);
            } else if ("HL".equals(content.get(0).getName())) {
                return new EdiHLLoop(name, pos, identifyingPath, minOccurs, maxOccurs, content);
            }
        }
        return new EdiUnboundedLoop(name, pos, identifyingPath, minOccurs, maxOccurs, content);
    }

    /**
     * Recursively add fields to the current content list, adding them to "super loop" if they are invisible (i.e.
     * fields form combined loop structure in EDI schema).
     *
     * @param recordSchema
     * @param content
     */
    private void addFieldsToContent(Schema recordSchema, List<EdiSegmentOrLoop> content) {
        for (Schema.Field segOrLoop : recordSchema.getFields()) {
            String segOrLoopName = AvroSchemaUtils.getOriginalName(segOrLoop);
            // A record behind an invisible field has its fields added straight into this content
            // list, a union becomes sibling loops, and any other invisible type is dropped.
            if (AvroSchemaUtils.isInvisible(segOrLoop)) {
                Schema visibleSchema = AvroSchemaUtils.getInnerSchema(segOrLoop.schema());
                if (AvroSchemaUtils.isRecord(visibleSchema)) {
                    addFieldsToContent(visibleSchema, content);
                } else if (AvroSchemaUtils.isChoice(visibleSchema)) {
                    // -- Loops converted from EDI choice of segments into union types
                    int pos = 0;
                    // pos counts alternatives from 0 instead of using a field position, and each
                    // alternative is checked against the item just added so repeated alternatives
                    // get qualified.
                    for (Schema altSchema : visibleSchema.getTypes()) {
                        int qualifierIndex = calcQualifierIndexIfNeeded(content, altSchema.getName());
                        EdiLoop loop = asLoop(altSchema, pos, qualifierIndex);
                        content.add(loop);
                        pos++;
                    }
                }
                continue;
            }
            // Only the Loop- prefix on the original name separates a loop from a segment.
            if (segOrLoopName.startsWith("Loop-")) {
                int qualifierIndex = calcQualifierIndexIfNeeded(content, segOrLoopName);
                EdiLoop loop = asLoop(segOrLoop, qualifierIndex);
                content.add(loop);
            } else {
                int qualifierIndex = calcQualifierIndexIfNeeded(content, segOrLoopName);
                EdiSegment segment = asSegment(segOrLoopName, segOrLoop);
                // The segment's index is set here, while loops receive theirs inside asLoop.
                segment.setQualifierIndex(qualifierIndex);
                content.add(segment);
            }
        }
    }

    /**
     * Only the last item in content is compared, so duplicates must be adjacent and the earlier
     * one optional. Example with the counter at -1 and content ending in an optional N1 with index
     * -1: a new N1 first gives the preceding one 0, then returns 1; a third N1 finds the preceding
     * already at 1 and returns 2.
     */
    private <T extends EdiModel> int calcQualifierIndexIfNeeded(List<T> content, String name) {
        if (content.size() < 1) { // short circuit for first element
            return -1;
        }
        EdiModel preceding = content.get(content.size() - 1);
        if (preceding.getName().equals(name) && preceding.getMinOccurs() <= 0) {
            // Found duplicate optional node, ensure preceding node is qualified.
            if (preceding.getQualifierIndex() == -1) {
                preceding.setQualifierIndex(++_qualifierIndex);
            }
            return ++_qualifierIndex;
        }
        return -1;
    }

    private int calcHLLoopIndexIfNeeded(String name, Schema recordSchema) {
        // Qualifies Loop-HL only when its record schema carries the LOOP_OPT_FIRST_SEG element
        // type; every other loop gets -1.
        if (name.equals("Loop-HL") && SchemaEDIConstants.EDIElementType.LOOP_OPT_FIRST_SEG.equals(getEDIElemType(recordSchema))) {
            // Need to qualify HL Loops as multiple loops start with the same segment - HL.
            return ++_qualifierIndex;
        }
        return -1;
    }

    private EdiSegment asSegment(String name, Schema.Field field) {
        Schema schema = field.schema();
        Schema recordSchema = AvroSchemaUtils.getInnerSchema(schema);
        // The segment's path step is opened before its elements are built so their identifying
        // paths nest under it, and closed after the segment object is made.
        _idPath.startField(field.name(), name);
        List<EdiElement> elements = new ArrayList<>();
        if (AvroSchemaUtils.isRecord(recordSchema)) {
            for (Schema.Field elementField : recordSchema.getFields()) {
                // -- skip fields carrying a URL representation
                if (AvroSchemaUtils.getRealURLRep(elementField) == null 
                        && AvroSchemaUtils.getWriteURLRep(elementField) == null) {
                    String elementName = AvroSchemaUtils.getOriginalName(elementField);
                    // Elements draw on the same shared counter, but the duplicate check sees only
                    // this segment's element list.
                    int qualifierIndex = calcQualifierIndexIfNeeded(elements, elementName);
                    EdiElement element = asElement(elementName, qualifierIndex, elementField);
                    elements.add(element);
                }
            }
        }
        EdiSegment segment = null;
        // An HL segment becomes an EdiHLSegment; both builders apply the same occurrence rules.
        if ("HL".equals(name)) {
            segment = asHLSegment(name, field.pos(), _idPath.get(), schema, elements);
        } else {
            segment = asSegment(name, field.pos(), _idPath.get(), schema, elements);
        }
        _idPath.endField();
        return segment;
    }

    private EdiSegment asSegment(String name, int pos, String identifyingPath, Schema schema, List<EdiElement> elements) {
        // The array test comes first; a schema that is neither array nor optional occurs exactly
        // once (1..1).
        if (AvroSchemaUtils.isArray(schema)) {
            return new EdiSegment(name, pos, identifyingPath, AvroSchemaUtils.getMinOccurs(schema), AvroSchemaUtils.getMaxOccurs(schema),
                    elements);
        } else if (AvroSchemaUtils.isOptional(schema)) {
            return new EdiSegment(name, pos, identifyingPath, 0, 1, elements);
        } else {
            return new EdiSegment(name, pos, identifyingPath, 1, 1, elements);
        }
    }

    private EdiHLSegment asHLSegment(String name, int pos, String identifyingPath, Schema schema, List<EdiElement> elements) {
        if (AvroSchemaUtils.isArray(schema)) {
            return new EdiHLSegment(name, pos, identifyingPath, AvroSchemaUtils.getMinOccurs(schema), AvroSchemaUtils.getMaxOccurs(schema),
                    elements);
        } else if (AvroSchemaUtils.isOptional(schema)) {
            return new EdiHLSegment(name, pos, identifyingPath, 0, 1, elements);
        } else {
            return new EdiHLSegment(name, pos, identifyingPath, 1, 1, elements);
        }
    }

    private EdiElement asElement(String name, int qualifierIndex, Schema.Field field) {
        Schema schema = field.schema();
        Schema innerSchema = AvroSchemaUtils.getInnerSchema(schema);

        _idPath.startField(field.name(), name);
        int sequenceId = getSequenceId(field);
        // Same occurrence rule as loops without the root case: optional 0..1, required 1..1, array
        // bounds from the schema.
        int minOccurs = AvroSchemaUtils.isOptional(schema) ? 0 : 1;
        int maxOccurs = 1;
        if (AvroSchemaUtils.isArray(schema)) { // not optional
            minOccurs = AvroSchemaUtils.getMinOccurs(schema);
            maxOccurs = AvroSchemaUtils.getMaxOccurs(schema);
        }

        EdiElement element = null;
        // The ref is read from the unwrapped schema and set on the element whichever kind is
        // built.
        String ref = getEDIElemRef(innerSchema);
        // -- composite is a record whose ref is not 1251
        if (AvroSchemaUtils.isRecord(innerSchema) && !"1251".equals(ref)) {
            element = asComposite(name, field.pos(), _idPath.get(), innerSchema, sequenceId, minOccurs, maxOccurs);
        } else {
            element = asSimpleElement(name, field.pos(), _idPath.get(), innerSchema, sequenceId, minOccurs, maxOccurs);
        }
        element.setRef(ref);
        element.setQualifierIndex(qualifierIndex);

        _idPath.endField();
        return element;
    }

    /**
     * Map a record avro schema to EdiCompositeElement
     */
    private EdiCompositeElement asComposite(String name, int pos, String identifyingPath, Schema recordSchema, int sequenceId,
            int minOccurs, int maxOccurs) {

        List<EdiSimpleElement> components = new ArrayList<>();
        for (Schema.Field cField : recordSchema.getFields()) {
            String componentName = AvroSchemaUtils.getOriginalName(cField);
            int qualifierIndex = calcQualifierIndexIfNeeded(components, componentName);
            EdiElement element = asElement(componentName, qualifierIndex, cField);
            // Each component goes through asElement, so a component that is itself a record
            // without ref 1251 becomes a composite and makes this cast throw ClassCastException.
            components.add((EdiSimpleElement) element);
        }
        return new EdiCompositeElement(name, pos, identifyingPath, sequenceId, minOccurs, maxOccurs, components);
    }

    /**
     * Convert an element schema into an EDI element
     */
    public static EdiSimpleElement asSimpleElement(String name, int pos, String identifyingPath, Schema primitiveSchema, int sequenceId, int minOccurs,
            int maxOccurs) {
        
        // Enum is tested first, then the date, timestamp-millis and time-millis logical types;
        // anything else is a plain simple element. Enum symbols pass through getOriginalSymbol to
        // become the qualifier values.
        if (AvroSchemaUtils.isOfType(primitiveSchema, Schema.Type.ENUM)) {
            List<String> qualifiers = new ArrayList<>();
            for (int i = 0; i < primitiveSchema.getEnumSymbols().size(); i++) {
                String avroSymbol = primitiveSchema.getEnumSymbols().get(i);
                qualifiers.add(getOriginalSymbol(avroSymbol));
            }
            return new EdiEnumElement(name, pos, identifyingPath, sequenceId, minOccurs, maxOccurs, qualifiers);
        } else if (AvroSchemaUtils.isDate(primitiveSchema)) {
            return new EdiDateElement(name, pos, identifyingPath, sequenceId, minOccurs, maxOccurs);
        } else if (AvroSchemaUtils.isTimestampMillis(primitiveSchema)) {
            return new EdiDateTimeElement(name, pos, identifyingPath, sequenceId, minOccurs, maxOccurs);
        } else if (AvroSchemaUtils.isTimeMillis(primitiveSchema)) {
            return new EdiTimeElement(name, pos, identifyingPath, sequenceId, minOccurs, maxOccurs);
        } else {
            return new EdiSimpleElement(name, pos, identifyingPath, sequenceId, minOccurs, maxOccurs);
        }
    }

    private static String getOriginalSymbol(String avroSymbol) {
        // Strips one leading underscore, so _01 becomes 01; a symbol without a leading underscore,
        // or null, comes back unchanged.
        if (avroSymbol == null || avroSymbol.isEmpty() || avroSymbol.charAt(0) != '_') {
            return avroSymbol;
        } else {
            return avroSymbol.substring(1);
        }
    }

    public static String getEDIElemRef(Schema schema) {
        // Null when the property is absent, in which case asElement treats any record as a
        // composite.
        return schema.getProp("talend.edi.element.ref");
    }

    public static int getSequenceId(Schema.Field field) {
        String s = field.getProp("talend.field.seqno");
        // -1 when the property is absent; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        return s == null ? -1 : Integer.parseInt(s);
    }

    private SchemaEDIConstants.EDIElementType getEDIElemType(Schema schema) {
        String typeStr = schema.getProp("talend.edi.element.type");
        // Null when the property is absent; an unknown name makes Enum.valueOf throw
        // IllegalArgumentException.
        return typeStr == null ? null : SchemaEDIConstants.EDIElementType.valueOf(typeStr);
    }
}
