/*
 * Converts an Avro record schema into an EdiLoop tree, recursing through record fields: fields
 * whose original name starts with "Loop-" become nested loops, other fields become segments, and
 * segment fields become simple or composite elements. Two instance fields are shared across the
 * recursion: a qualifier counter that numbers runs of same-named optional siblings, and a location
 * builder whose start and end calls bracket each nested conversion so its current value is the
 * path of the entity being built. The public asLoop(Schema) resets both fields before it walks the
 * schema, and wraps any failure with the path reached.
 */
package org.talend.transform.io.edi.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.edi.EdiLocationBuilder;
import org.talend.transform.io.edi.Messages;
import org.talend.transform.schema.SchemaEDIConstants;

/**
 * Builds out EdiLoop tree based on Avro schema.
 */
public class EdiSchemaToModel {
  /**
   * Flags for the private asLoop; when the root schema is not an array, ROOT forces it to 0..1.
   */
  private static final boolean ROOT = true;
  private static final boolean NOT_ROOT = false;
  
  /**
   * Reset to -1 per conversion and pre-incremented on use, so the first index handed out is 0.
   * Because it is not reset per loop, indexes stay distinct across the whole tree of one
   * conversion.
   */
  private int _qualifierIndex;
  /**
   * Tracks the location being converted; its current value becomes each entity's identifying path
   * and goes into the failure message.
   */
  private EdiLocationBuilder _idPath; 
  
  /**
   * Converts input schema into EDI model tree.
   * @param schema Record with associated tree of nested sub-records 
   * and fields corresponding to structure of EDI loops and segments.
   * @return Root loop with complete structure.
   */
  public EdiLoop asLoop(Schema schema) {
    // The endField calls are not in finally blocks, so when an exception propagates, _idPath still
    // holds the location where conversion stopped. That state is what the wrapped message reports.
    try {
      _qualifierIndex = -1;
      _idPath = new EdiLocationBuilder();
      String name = AvroSchemaUtils.getOriginalName(schema);
      _idPath.startRoot(name);
      // The root has no parent position (-1) and no inherited qualifier, so its index can only
      // come from calcHLLoopIndexIfNeeded.
      EdiLoop mainLoop = asLoop(name, -1, _idPath.get(), _qualifierIndex, schema, ROOT);
      _idPath.endRoot();
      return mainLoop;
    } catch (Exception e) {
      throw new RuntimeException(Messages.getMessage("EdiSchemaToModel.BuildFailure", _idPath), e);  //$NON-NLS-1$
    }
  }
  
  /**
   * Converts nested record field to Loop element.
   */
  private EdiLoop asLoop(Schema.Field field, int qualifierIndex){
    String name = AvroSchemaUtils.getOriginalName(field);
    _idPath.startField(field.name(), name);
    // Uses the field's declared position as the loop's position within its parent.
    EdiLoop loop = asLoop(name, field.pos(), _idPath.get(), qualifierIndex, field.schema(), NOT_ROOT);
    _idPath.endField();
    return loop;
  }
 
  /**
   * Converts nested schema within union (represents exactly one loop element) into model.
   */
  private EdiLoop asLoop(Schema schema, int pos, int qualifierIndex) {
    // Union branches have no field, so the branch schema's name feeds the path and pos is the
    // branch's index supplied by the caller.
    String name = AvroSchemaUtils.getOriginalName(schema);
    _idPath.startField(schema.getName(), name);
    EdiLoop loop = asLoop(name, pos, _idPath.get(), qualifierIndex, schema, NOT_ROOT);
    _idPath.endField();
    return loop;
  }
  
  /**
   * Converts select schema into EdiLoop model.
   */
  private EdiLoop asLoop(String name, int pos, String identifyingPath, int qualifierIndex, Schema schema, boolean isRoot) {
    List<EdiSegmentOrLoop> content = new ArrayList<>();
    Schema recordSchema = AvroSchemaUtils.getInnerSchema(schema);
    // Unwrapping first lets optional or array-wrapped records pass; anything else fails here and
    // is rewrapped by the public entry point.
    if (!AvroSchemaUtils.isRecord(recordSchema)) {
      throw new IllegalArgumentException("Loop schema " + name + " must be of Record type"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // Runs before the members are added, so an HL loop takes its number before its members' chains
    // do. With the counter at 2, the loop gets 3 and a chain inside starts at 4.
    int qualifyingIndex = calcHLLoopIndexIfNeeded(name, recordSchema);
    addFieldsToContent(recordSchema, content);
    EdiLoop loop = asLoop(name, pos, identifyingPath, schema, isRoot, content);
    // An inherited chain index wins over the HL index, though the HL call has already advanced the
    // counter.
    loop.setQualifierIndex(qualifierIndex == -1 ? qualifyingIndex : qualifierIndex);
    return loop;
  }

  /**
   * Converts select record into EdiLoop model.
   */
  private EdiLoop asLoop(String name, int pos, String identifyingPath, Schema schema, boolean isRoot, List<EdiSegmentOrLoop> content) {
    // Defaults are 0..1 for optional and 1..1 for required; array bounds come from the schema and
    // override the root rule.
    int minOccurs = AvroSchemaUtils.isOptional(schema) ? 0 : 1;
    int maxOccurs = 1;
    if (AvroSchemaUtils.isArray(schema)) {
      minOccurs = AvroSchemaUtils.getMinOccurs(schema);
      maxOccurs = AvroSchemaUtils.getMaxOccurs(schema);
    } else if (isRoot) { //main loop
      minOccurs = 0;
      maxOccurs = 1;
    }

    // The first member decides the loop class: LS gives a bounded loop and HL an HL loop. Any
    // other first member, or empty content, gives an unbounded loop.
    if (!content.isEmpty()) {
      if ("LS".equals(content.get(0).getName())) { //$NON-NLS-1$
        return new EdiBoundedLoop(name, 
          pos, 
          identifyingPath, 
          minOccurs, 
          maxOccurs, 
          content);
      }
      if ("HL".equals(content.get(0).getName())) { //$NON-NLS-1$
        return new EdiHLLoop(name, 
          pos, 
          identifyingPath, 
          minOccurs, 
          maxOccurs, 
          content);
      }
    }
    return new EdiUnboundedLoop(name, 
      pos, 
      identifyingPath, 
      minOccurs, 
      maxOccurs, 
      content);
  }
 
  /**
   * Builds loops and segments out of schema fields and appends to list of loop or segment members.
   */
  private void addFieldsToContent(Schema recordSchema, List<EdiSegmentOrLoop> content) {
    for (Schema.Field segOrLoop : recordSchema.getFields()) {
      String segOrLoopName = AvroSchemaUtils.getOriginalName(segOrLoop);

      // Invisible wrapper fields add no level of their own. A record's fields are flattened into
      // the parent's content, and each choice branch becomes a sibling loop numbered from 0 within
      // the union. Any other inner kind adds nothing.
      if (AvroSchemaUtils.isInvisible(segOrLoop)) { //top record in union 
        Schema visibleSchema = AvroSchemaUtils.getInnerSchema(segOrLoop.schema());
        if (AvroSchemaUtils.isRecord(visibleSchema)) {
          addFieldsToContent(visibleSchema, content); //expand members into parent record
        } else if (AvroSchemaUtils.isChoice(visibleSchema)) {
          int pos=0;
          for (Schema altSchema : visibleSchema.getTypes()) {
            // Checked against content built so far, so a branch named like the preceding member
            // joins that member's qualifier chain.
            int qualifierIndex = calcQualifierIndexIfNeeded(content, AvroSchemaUtils.getOriginalName(altSchema));
            EdiLoop loop = asLoop(altSchema, pos, qualifierIndex);
            content.add(loop);
            pos++;
          }
        }   
        continue;
      }

      if (segOrLoopName.startsWith("Loop-")) { //$NON-NLS-1$
        int qualifierIndex = calcQualifierIndexIfNeeded(content, segOrLoopName);
        EdiLoop loop = asLoop(segOrLoop, qualifierIndex);
        content.add(loop);
        
      } else { //must be actual segment
        int qualifierIndex = calcQualifierIndexIfNeeded(content, segOrLoopName);
        EdiSegment segment = asSegment(segOrLoopName, segOrLoop);
        segment.setQualifierIndex(qualifierIndex);
        content.add(segment);
      }
    }
  }

  /**
   * Determine qualifierIndex for current element if it's needed.
   * @param content members of existing parent loop
   * @param name name of loop or segment model element to start a new qualification chain  
   * @return next index in the chain
   */
  private <T extends EdiModel> int calcQualifierIndexIfNeeded(List<T> content, String name) {
    // Starts or extends a chain only when the last sibling has the same name and minOccurs of 0 or
    // less. It gives that sibling a number if it has none, then returns the next. With the counter
    // at -1, a first optional N1 followed by a second N1 gets 0 and the second gets 1; a third N1
    // after an optional second one gets 2. A same-named predecessor with minOccurs 1 yields -1.
    if (content.size() < 1) { //not repeatable yet
      return -1;
    }
    EdiModel preceding = content.get(content.size() - 1);
    if (preceding.getName().equals(name) && preceding.getMinOccurs() <= 0) { //repeatable: start qualifier index sequence
      if (preceding.getQualifierIndex() == -1) {
        preceding.setQualifierIndex(++_qualifierIndex);
      }
      return ++_qualifierIndex;
    }
    return -1;
  }

  /**
   * Only a loop named exactly Loop-HL whose record carries element type LOOP_OPT_FIRST_SEG gets
   * its own number.
   */
  private int calcHLLoopIndexIfNeeded(String name, Schema recordSchema) {
    if (name.equals("Loop-HL") //$NON-NLS-1$
        && SchemaEDIConstants.EDIElementType.LOOP_OPT_FIRST_SEG.equals(getEDIElemType(recordSchema))) {
      return ++_qualifierIndex;
    }  
    return -1;
  }

  private EdiSegment asSegment(String name, Schema.Field field) {
    Schema schema = field.schema();
    Schema recordSchema = AvroSchemaUtils.getInnerSchema(schema);
    _idPath.startField(field.name(), name);
    List<EdiElement> elements = new ArrayList<>();
    // A segment whose inner schema is not a record gets an empty element list.
    if (AvroSchemaUtils.isRecord(recordSchema)) {
      for (Schema.Field elementField : recordSchema.getFields()) {
        // URL representation fields are skipped before the qualifier check, so they neither join
        // nor break a chain.
        if (AvroSchemaUtils.getRealURLRep(elementField) != null ||
                AvroSchemaUtils.getWriteURLRep(elementField) != null) {
          continue; //skip URL representation of segment elements field
        }
        String elementName = AvroSchemaUtils.getOriginalName(elementField);
        int qualifierIndex = calcQualifierIndexIfNeeded(elements, elementName);
        EdiElement element = asElement(elementName, qualifierIndex, elementField);
        elements.add(element);
      }
    }
    EdiSegment segment = null;
    // Only a segment named HL becomes an EdiHLSegment; both builders use the same occurrence
    // rules.
    if ("HL".equals(name)) { //$NON-NLS-1$
      segment = asHLSegment(name, field.pos(), _idPath.get(), schema, elements);
    } else {
      segment = asSegment(name, field.pos(), _idPath.get(), schema, elements);
    }
    _idPath.endField();
    return segment;
  }

  private EdiSegment asSegment(String name, int pos, String identifyingPath, Schema schema,
                               List<EdiElement> elements) {
    // Arrays take schema bounds, optional fields get 0..1, and all other fields get 1..1.
    if (AvroSchemaUtils.isArray(schema)) {
      return new EdiSegment(name, 
                            pos,
                            identifyingPath,
                            AvroSchemaUtils.getMinOccurs(schema),
                            AvroSchemaUtils.getMaxOccurs(schema), 
                            elements);
    }

    if (AvroSchemaUtils.isOptional(schema)) {
      return new EdiSegment(name, pos, identifyingPath, 0, 1, elements);
    }

    return new EdiSegment(name,
                          pos,
                          identifyingPath,
                          1, 
                          1,
                          elements);
  }
  
  private EdiHLSegment asHLSegment(String name, int pos, String identifyingPath, Schema schema,
                                   List<EdiElement> elements) {
    if (AvroSchemaUtils.isArray(schema)) {
      return new EdiHLSegment(name, 
                              pos,
                              identifyingPath,
                              AvroSchemaUtils.getMinOccurs(schema),
                              AvroSchemaUtils.getMaxOccurs(schema), 
                              elements);
    }

    if (AvroSchemaUtils.isOptional(schema)) {
      return new EdiHLSegment(name, pos, identifyingPath, 0, 1, elements);
    }

    return new EdiHLSegment(name,
                          pos,
                          identifyingPath,
                          1, 
                          1,
                          elements);
  }
  
  /**
   * Converts Avro record field to EDI composite or simple (atomic) element.
   */
  private EdiElement asElement(String name, int qualifierIndex, Schema.Field field) {
    Schema schema = field.schema();
    Schema innerSchema = AvroSchemaUtils.getInnerSchema(schema);
    _idPath.startField(field.name(), name);
    // Returns -1 when the field has no sequence number property.
    int sequenceId = getSequenceId(field);
    int minOccurs = AvroSchemaUtils.isOptional(schema) ? 0 : 1;
    int maxOccurs = 1;
    if (AvroSchemaUtils.isArray(schema)) {
      minOccurs = AvroSchemaUtils.getMinOccurs(schema);
      maxOccurs = AvroSchemaUtils.getMaxOccurs(schema);
    }
    EdiElement element = null;
    
    String ref = getEDIElemRef(innerSchema);
    // A record becomes a composite unless its element ref is "1251"; a record with that ref goes
    // to the simple-element branch.
    if (AvroSchemaUtils.isRecord(innerSchema) && 
        !"1251".equals(ref)) { //composite //$NON-NLS-1$
      element = (EdiElement) asComposite(name, 
                                         field.pos(),
                                         _idPath.get(), 
                                         innerSchema, 
                                         sequenceId, 
                                         minOccurs, 
                                         maxOccurs);
    } else { //atomic element
      element = (EdiElement) asSimpleElement(name, 
                                           field.pos(),
                                           _idPath.get(),
                                           innerSchema, 
                                           sequenceId, 
                                           minOccurs, 
                                           maxOccurs);
    }
    // The ref is null when the schema lacks the property.
    element.setRef(ref);
    element.setQualifierIndex(qualifierIndex);
    _idPath.endField();
    return element;
  }
  
  /**
   * Converts structured record element to EDI composite element.
   */
  private EdiCompositeElement asComposite(String name, 
                                          int pos,
                                          String identifyingPath, 
                                          Schema recordSchema,
                                          int sequenceId,
                                          int minOccurs, 
                                          int maxOccurs){
    List<EdiSimpleElement> components = new ArrayList<>();
    // Each component is built through asElement and then cast, so a component that resolves to a
    // composite throws ClassCastException. The public entry point wraps that exception.
    for (Schema.Field componentField : recordSchema.getFields()) {
      String componentName = AvroSchemaUtils.getOriginalName(componentField);
      int qualifierIndex = calcQualifierIndexIfNeeded(components, componentName);
      EdiElement element = asElement(componentName, qualifierIndex, componentField);
      components.add((EdiSimpleElement) element);
    }
    return new EdiCompositeElement(name, 
                                   pos,
                                   identifyingPath,
                                   sequenceId,
                                   minOccurs, 
                                   maxOccurs, 
                                   components);
  }
  
  /**
   * Converts Avro primitive type to one of EdiSimpleElement sub-types.
   */
  public static EdiSimpleElement asSimpleElement(String name, 
                                           int pos,
                                           String identifyingPath, 
                                           Schema primitiveSchema,
                                           int sequenceId,
                                           int minOccurs, 
                                           int maxOccurs) {
    // Checks run in order: enum, date, timestamp-millis, time-millis. A schema matching none of
    // them becomes a plain simple element. Enum symbols are copied into a new list owned by the
    // element.
    if (AvroSchemaUtils.isEnum(primitiveSchema)) {
      List<String> qualifiers = new ArrayList<String>();
      for (String symbol : AvroSchemaUtils.getEnumSymbols(primitiveSchema)){
        qualifiers.add(symbol);
      }
      return new EdiEnumElement(name, 
                                pos,
                                identifyingPath,
                                sequenceId,
                                minOccurs, 
                                maxOccurs, 
                                qualifiers);
    }

    if (AvroSchemaUtils.isDate(primitiveSchema)) {
      return new EdiDateElement(name, 
                                pos,
                                identifyingPath,
                                sequenceId,
                                minOccurs, 
                                maxOccurs);
    }
    if (AvroSchemaUtils.isTimestampMillis(primitiveSchema)) {
      return new EdiDateTimeElement(name, 
                                    pos,
                                    identifyingPath,
                                    sequenceId,
                                    minOccurs, 
                                    maxOccurs);
    }
    if (AvroSchemaUtils.isTimeMillis(primitiveSchema)) {
      return new EdiTimeElement(name, 
                                pos,
                                identifyingPath,
                                sequenceId,
                                minOccurs, 
                                maxOccurs);
    }
    return new EdiSimpleElement(name, 
                                pos,
                                identifyingPath,
                                sequenceId,
                                minOccurs, 
                                maxOccurs);
  }
  
  /**
   * Null when the property is absent.
   */
  public static String getEDIElemRef(Schema schema){
    return schema.getProp("talend.edi.element.ref"); //$NON-NLS-1$
  }
  
  public static int getSequenceId(Schema.Field field){
    String s = field.getProp("talend.field.seqno"); //$NON-NLS-1$
    // Surrounding spaces are trimmed, so " 3 " gives 3; a non-numeric value throws
    // NumberFormatException.
    return s == null ? -1 : Integer.parseInt(s.trim());
  }
  
  private SchemaEDIConstants.EDIElementType getEDIElemType(Schema schema) {
    String typeStr = schema.getProp("talend.edi.element.type"); //$NON-NLS-1$
    // valueOf throws IllegalArgumentException for a name the enum lacks.
    return typeStr == null ? null : SchemaEDIConstants.EDIElementType.valueOf(typeStr);
  }

  /**
   * Null before the first call to asLoop(Schema); afterwards it is the builder from the latest
   * conversion.
   */
  public EdiLocationBuilder getIdPath() {
    return _idPath;
  }
}
