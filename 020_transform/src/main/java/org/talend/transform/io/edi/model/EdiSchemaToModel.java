/*
 * Converts an Avro schema that describes an EDI message into a tree of loop, segment and element
 * model objects. The public asLoop(Schema) resets the per-build state and starts a recursion:
 * loops collect segments and nested loops through addFieldsToContent, segments collect elements,
 * and elements become simple or composite. Two fields are shared across the whole recursion: a
 * running qualifier counter and an EdiLocationBuilder. Each builder method pushes its name onto
 * the builder before building and pops it afterwards, so every node receives the path current at
 * its creation. A build must begin with the public asLoop, because only it initializes both
 * fields.
 */
package org.talend.transform.io.edi.model;

import static org.talend.transform.avro.AvroSchemaUtils.getEnumSymbols;
import static org.talend.transform.avro.AvroSchemaUtils.getInnerSchema;
import static org.talend.transform.avro.AvroSchemaUtils.getMaxOccurs;
import static org.talend.transform.avro.AvroSchemaUtils.getMinOccurs;
import static org.talend.transform.avro.AvroSchemaUtils.getOriginalName;
import static org.talend.transform.avro.AvroSchemaUtils.getRealURLRep;
import static org.talend.transform.avro.AvroSchemaUtils.getWriteURLRep;
import static org.talend.transform.avro.AvroSchemaUtils.isArray;
import static org.talend.transform.avro.AvroSchemaUtils.isChoice;
import static org.talend.transform.avro.AvroSchemaUtils.isDate;
import static org.talend.transform.avro.AvroSchemaUtils.isEnum;
import static org.talend.transform.avro.AvroSchemaUtils.isInvisible;
import static org.talend.transform.avro.AvroSchemaUtils.isOptional;
import static org.talend.transform.avro.AvroSchemaUtils.isRecord;
import static org.talend.transform.avro.AvroSchemaUtils.isTimeMillis;
import static org.talend.transform.avro.AvroSchemaUtils.isTimestampMillis;
import static org.talend.transform.io.edi.Messages.getMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.talend.transform.io.edi.EdiLocationBuilder;
import org.talend.transform.schema.SchemaEDIConstants.EDIElementType;

public class EdiSchemaToModel {
    /**
     * Tells the loop builder whether to apply the root default of 0..1 occurrences when the schema
     * is not an array.
     */
    private static final boolean ROOT = true;

    private static final boolean NOT_ROOT = false;

    /**
     * Counter shared by the whole build for loops, segments and elements; it is pre-incremented,
     * so the first index handed out is 0, and -1 means no qualifier.
     */
    private int _qualifierIndex;

    /**
     * Created fresh for each build; a failure leaves it at the location being built, because the
     * endField calls are skipped when an exception propagates.
     */
    private EdiLocationBuilder _idPath;

    public EdiLoop asLoop(Schema schema) {
        try {
            // Resetting here makes each build number its qualifiers from 0 again.
            _qualifierIndex = -1;
            _idPath = new EdiLocationBuilder();
            String name = getOriginalName(schema);

            _idPath.startRoot(name);
            EdiLoop mainLoop = asLoop(name, -1, _idPath.get(), _qualifierIndex, schema, ROOT);
            _idPath.endRoot();

            return mainLoop;
        } catch (Exception e) {
            // _idPath still points at the node that failed, so the message locates the error.
            throw new RuntimeException(getMessage("EdiSchemaToModel.BuildFailure", _idPath), e);
        }
    }

    /**
     * Builds a nested loop from a record field, taking the position from the field's index in its
     * parent record.
     */
    private EdiLoop asLoop(Field field, int qualifierIndex) {
        String name = getOriginalName(field);
        _idPath.startField(field.name(), name);

        EdiLoop loop = asLoop(name, field.pos(), _idPath.get(), qualifierIndex, field.schema(), NOT_ROOT);

        _idPath.endField();

        return loop;
    }

    /**
     * Builds a choice alternative, which has no field of its own, so the schema name and a
     * position supplied by the caller are used.
     */
    private EdiLoop asLoop(Schema schema, int pos, int qualifierIndex) {
        String name = getOriginalName(schema);
        _idPath.startField(schema.getName(), name);

        EdiLoop loop = asLoop(name, pos, _idPath.get(), qualifierIndex, schema, NOT_ROOT);

        _idPath.endField();

        return loop;
    }

    private EdiLoop asLoop(String name, int pos, String identifyingPath, int qualifierIndex, Schema schema, boolean root) {
        List<EdiSegmentOrLoop> content = new ArrayList<EdiSegmentOrLoop>();

        // Handle unions
        Schema recordSchema = getInnerSchema(schema);
        if (!isRecord(recordSchema)) {
            throw new IllegalArgumentException("Loop schema " + name + " must be of Record type");
        }

        // Computed before the children are added, so an HL loop draws its index from the counter
        // ahead of any qualifiers its contents take.
        int qualifyingIndex = calcHLLoopIndexIfNeeded(name, recordSchema);
        addFieldsToContent(recordSchema, content);

        EdiLoop loop = asLoop(name, pos, identifyingPath, schema, root, content);
        // A qualifier passed in by the parent for a repeated sibling takes precedence; otherwise
        // the HL index (or -1) is used.
        loop.setQualifierIndex(qualifierIndex == -1 ? qualifyingIndex : qualifierIndex);

        return loop;
    }

    private EdiLoop asLoop(String name, int pos, String identifyingPath, Schema schema, boolean root,
            List<EdiSegmentOrLoop> content) {
        // Min and max count
        int minOccurs = isOptional(schema) ? 0 : 1;
        // A non-array child loop gets 1..1 when required and 0..1 when optional; a non-array root
        // is forced to 0..1 whatever its optionality.
        int maxOccurs = 1;
        if (isArray(schema)) {
            minOccurs = getMinOccurs(schema);
            maxOccurs = getMaxOccurs(schema);
        } else if (root) {
            // Set default minOccurs and maxOccurs for root loop
            minOccurs = 0;
            maxOccurs = 1;
        }

        // The loop kind depends only on the first child's name: LS gives a bounded loop, HL an HL
        // loop, and anything else, including empty content, an unbounded loop.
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
     * Invisible wrapper fields are flattened: an invisible record's fields are spliced into the
     * same content list, an invisible choice adds one loop per alternative with positions 0, 1, 2,
     * and an invisible field of any other type adds nothing. Visible fields whose names start with
     * "Loop-" become loops and all others become segments.
     */
    private void addFieldsToContent(Schema recordSchema, List<EdiSegmentOrLoop> content) {
        for (Field segOrLoop : recordSchema.getFields()) {
            String segOrLoopName = getOriginalName(segOrLoop);
            if (isInvisible(segOrLoop)) {
                Schema visibleSchema = getInnerSchema(segOrLoop.schema());
                if (isRecord(visibleSchema)) {
                    addFieldsToContent(visibleSchema, content);
                } else if (isChoice(visibleSchema)) {
                    int pos = 0;
                    for (Schema altSchema : visibleSchema.getTypes()) {
                        // Compared against content that already holds the earlier alternatives, so
                        // consecutive same-named alternatives get qualifiers.
                        int qualifierIndex = calcQualifierIndexIfNeeded(content, altSchema.getName());
                        EdiLoop loop = asLoop(altSchema, pos, qualifierIndex);
                        content.add(loop);

                        pos++;
                    }
                }
            } else if (segOrLoopName.startsWith("Loop-")) {
                int qualifierIndex = calcQualifierIndexIfNeeded(content, segOrLoopName);
                EdiLoop loop = asLoop(segOrLoop, qualifierIndex);
                content.add(loop);
            } else {
                int qualifierIndex = calcQualifierIndexIfNeeded(content, segOrLoopName);
                EdiSegment segment = asSegment(segOrLoopName, segOrLoop);
                segment.setQualifierIndex(qualifierIndex);
                content.add(segment);
            }
        }
    }

    /**
     * Only the immediately preceding entry is checked. Example: content ends with an optional N1
     * whose index is -1 and another N1 arrives; the earlier N1 gets ++counter (say 0) and 1 is
     * returned. A third N1 then gets 2, while the second keeps 1. Repeats that are not adjacent,
     * or that follow an entry with minOccurs of 1 or more, get -1.
     */
    private <T extends EdiModel> int calcQualifierIndexIfNeeded(List<T> content, String name) {
        if (content.size() < 1) {
            return -1;
        }
        EdiModel preceding = content.get(content.size() - 1);
        if (preceding.getName().equals(name) && preceding.getMinOccurs() <= 0) {
            if (preceding.getQualifierIndex() == -1) {
                preceding.setQualifierIndex(++_qualifierIndex);
            }
            return ++_qualifierIndex;
        }

        return -1;
    }

    private int calcHLLoopIndexIfNeeded(String name, Schema recordSchema) {
        // Only a loop named Loop-HL whose record carries the element type LOOP_OPT_FIRST_SEG
        // receives an index; a missing type property yields null and fails the equals check.
        if (name.equals("Loop-HL")) {
            if (EDIElementType.LOOP_OPT_FIRST_SEG.equals(getEDIElemType(recordSchema))) {
                return ++_qualifierIndex;
            }
        }
        return -1;
    }

    private EdiSegment asSegment(String name, Field field) {
        Schema schema = field.schema();
        Schema recordSchema = getInnerSchema(schema);

        _idPath.startField(field.name(), name);

        // Handle unions
        List<EdiElement> elements = new ArrayList<>();
        if (isRecord(recordSchema)) {
            for (Field elementField : recordSchema.getFields()) {
                // Skip fields that carry a read or write URL representation
                if (getRealURLRep(elementField) == null && getWriteURLRep(elementField) == null) {
                    String elementName = getOriginalName(elementField);

                    // Elements use the same adjacency rule and the same counter as segments and
                    // loops, so indices stay unique across the whole build.
                    int qualifierIndex = calcQualifierIndexIfNeeded(elements, elementName);
                    EdiElement element = asElement(elementName, qualifierIndex, elementField);
                    elements.add(element);
                }
            }
        }

        EdiSegment segment = null;
        // The position comes from the field's index within the enclosing loop record.
        if ("HL".equals(name)) {
            segment = asHLSegment(name, field.pos(), _idPath.get(), schema, elements);
        } else {
            segment = asSegment(name, field.pos(), _idPath.get(), schema, elements);
        }

        _idPath.endField();

        return segment;
    }

    /**
     * Arrays take their bounds from the schema, optional fields get 0..1, and everything else gets
     * 1..1.
     */
    private EdiSegment asSegment(String name, int pos, String identifyingPath, Schema schema, List<EdiElement> elements) {
        if (isArray(schema)) {
            return new EdiSegment(name, pos, identifyingPath, getMinOccurs(schema), getMaxOccurs(schema), elements);
        } else if (isOptional(schema)) {
            return new EdiSegment(name, pos, identifyingPath, 0, 1, elements);
        } else {
            return new EdiSegment(name, pos, identifyingPath, 1, 1, elements);
        }
    }

    /**
     * Applies the same occurrence rules as asSegment but creates the HL subtype.
     */
    private EdiHLSegment asHLSegment(String name, int pos, String identifyingPath, Schema schema, List<EdiElement> elements) {
        if (isArray(schema)) {
            return new EdiHLSegment(name, pos, identifyingPath, getMinOccurs(schema), getMaxOccurs(schema), elements);
        } else if (isOptional(schema)) {
            return new EdiHLSegment(name, pos, identifyingPath, 0, 1, elements);
        } else {
            return new EdiHLSegment(name, pos, identifyingPath, 1, 1, elements);
        }
    }

    private EdiElement asElement(String name, int qualifierIndex, Field field) {
        Schema schema = field.schema();
        Schema innerSchema = getInnerSchema(schema);

        _idPath.startField(field.name(), name);

        // Gives -1 when the field has no sequence-number property.
        int sequenceId = getSequenceId(field);

        // Min and max count
        int minOccurs = isOptional(schema) ? 0 : 1;
        int maxOccurs = 1;
        if (isArray(schema)) {
            minOccurs = getMinOccurs(schema);
            maxOccurs = getMaxOccurs(schema);
        }

        EdiElement element = null;
        String ref = getEDIElemRef(innerSchema);
        if (isRecord(innerSchema) && !"1251".equals(ref)) { // Records with element ref 1251 are treated as simple
            // Composite
            element = asComposite(name, field.pos(), _idPath.get(), innerSchema, sequenceId, minOccurs, maxOccurs);
        } else {
            // Simple
            element = asSimpleElement(name, field.pos(), _idPath.get(), innerSchema, sequenceId, minOccurs, maxOccurs);
        }
        // Set on composites and simple elements alike; it is null when the schema has no reference
        // property.
        element.setRef(ref);
        element.setQualifierIndex(qualifierIndex);

        _idPath.endField();

        return element;
    }

    private EdiCompositeElement asComposite(String name, int pos, String identifyingPath, Schema recordSchema, int sequenceId,
            int minOccurs, int maxOccurs) {
        List<EdiSimpleElement> components = new ArrayList<>();
        for (Field componentField : recordSchema.getFields()) {
            String componentName = getOriginalName(componentField);
            int qualifierIndex = calcQualifierIndexIfNeeded(components, componentName);
            // Each component must resolve to a simple element, meaning a non-record schema or a
            // record with ref 1251; a component resolving to a composite makes this cast throw
            // ClassCastException.
            EdiSimpleElement element = (EdiSimpleElement) asElement(componentName, qualifierIndex, componentField);
            components.add(element);
        }
        return new EdiCompositeElement(name, pos, identifyingPath, sequenceId, minOccurs, maxOccurs, components);
    }

    /**
     * The checks run in order (enum, date, timestamp-millis, time-millis) and the first match
     * decides the type; any other schema becomes a plain simple element. Enum symbols are copied
     * into a new list of qualifiers.
     */
    public static EdiSimpleElement asSimpleElement(String name, int pos, String identifyingPath, Schema primitiveSchema,
            int sequenceId, int minOccurs, int maxOccurs) {
        if (isEnum(primitiveSchema)) {
            List<String> qualifiers = new ArrayList<>();
            for (String symbol : getEnumSymbols(primitiveSchema)) {
                qualifiers.add(symbol);
            }
            return new EdiEnumElement(name, pos, identifyingPath, sequenceId, minOccurs, maxOccurs, qualifiers);
        } else if (isDate(primitiveSchema)) {
            return new EdiDateElement(name, pos, identifyingPath, sequenceId, minOccurs, maxOccurs);
        } else if (isTimestampMillis(primitiveSchema)) {
            return new EdiDateTimeElement(name, pos, identifyingPath, sequenceId, minOccurs, maxOccurs);
        } else if (isTimeMillis(primitiveSchema)) {
            return new EdiTimeElement(name, pos, identifyingPath, sequenceId, minOccurs, maxOccurs);
        }

        return new EdiSimpleElement(name, pos, identifyingPath, sequenceId, minOccurs, maxOccurs);
    }

    public static String getEDIElemRef(Schema schema) {
        return schema.getProp("talend.edi.element.ref");
    }

    public static int getSequenceId(Field field) {
        String s = field.getProp("talend.field.seqno");
        // Surrounding whitespace is trimmed; a value that is not an integer throws
        // NumberFormatException.
        return s == null ? -1 : Integer.parseInt(s.trim());
    }

    private EDIElementType getEDIElemType(Schema schema) {
        String typeStr = schema.getProp("talend.edi.element.type");
        // A property value that does not match an EDIElementType constant name makes valueOf throw
        // IllegalArgumentException.
        return typeStr == null ? null : EDIElementType.valueOf(typeStr);
    }

    /**
     * Returns the builder from the most recent build, or null before any build; after a failed
     * build it still holds the failing location.
     */
    public EdiLocationBuilder getIdPath() {
        return _idPath;
    }
}
