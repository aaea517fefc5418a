/*
 * Builds JSON output as a tree of mutable records. Each record pairs the JSON node being filled
 * with the Avro schema it stands for, an internal and an external name, and a link to its parent
 * record. A child attaches itself to its parent's node through addToParent or add, under its
 * external name when set and otherwise its internal name. Static helpers resolve names, labels and
 * schemas for an element relative to a ParentInfo, above all for choice unions and arrays of
 * choices. Call json and name before avro: avro reads the JSON node for array schemas and only
 * fills names that are still null.
 */
package org.talend.transform.io.json.output;

import static org.talend.transform.avro.AvroSchemaUtils.getAlternativeByName;
import static org.talend.transform.avro.AvroSchemaUtils.getAlternativeBySchema;
import static org.talend.transform.avro.AvroSchemaUtils.getExternalName;
import static org.talend.transform.avro.AvroSchemaUtils.getMandatorySchema;
import static org.talend.transform.avro.AvroSchemaUtils.getOriginalName;
import static org.talend.transform.avro.AvroSchemaUtils.isInvisible;
import static org.talend.transform.avro.AvroSchemaUtils.isPrimitiveType;
import static org.talend.transform.avro.AvroSchemaUtils.matchSchema;
import static org.talend.transform.avro.AvroSchemaUtils.resolveElementOriginalName;
import static org.talend.transform.avro.AvroSchemaUtils.resolveLogicalType;
import static org.talend.transform.avro.AvroSchemaUtils.unpackNullableUnion;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.avro.MiscUtils;
import org.talend.transform.io.SaxWriterEventInfo.ParentDimensionInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentInfo;
import org.talend.transform.io.json.JsonTool;
import org.talend.transform.io.json.Messages;
import org.talend.transform.io.json.parse.node.JsonArrayNode;
import org.talend.transform.io.json.parse.node.JsonNode;
import org.talend.transform.io.json.parse.node.JsonObjectNode;
import org.talend.transform.io.json.parse.node.JsonValueNode;

/**
 * Handy data object for Json Conversion
 *
 */
public class JsonRecord {

    /**
     * Original-side name, used by toString, the name-based match methods and the isArrayOf*
     * checks, and as the JSON key when exterName is null.
     */
    private String interName;

    /**
     * Key under which this record's node is put into a parent object; takes precedence over
     * interName in add and nilInParent.
     */
    private String exterName;

    private JsonNode jsonNode;

    /**
     * Set by the avro methods after unpackNullableUnion, so a nullable union such as ["null",
     * record] is held as the record itself; setAvroSchema stores its argument unchanged.
     */
    private Schema avroSchema;

    /**
     * Null for the root, in which case addToParent does nothing and nilInParent returns null.
     */
    private JsonRecord parent;

    /**
     * Set through jsonNullableArray and read only by jsonArrayToNull to decide whether a
     * single-null array collapses to null.
     */
    private boolean isNillableJsonArray;

    private boolean hasOpenSubDimension;

    public JsonRecord(JsonRecord parent) {
        this.parent = parent;
    }

    public static final JsonRecord instance(JsonRecord parent) {
        return new JsonRecord(parent);
    }

    public JsonNode json() {
        return this.jsonNode;
    }

    public JsonRecord json(JsonNode node) {
        this.jsonNode = node;

        return this;
    }

    public JsonRecord name(String interName, String exterName) {
        this.interName = interName;
        this.exterName = exterName;

        return this;
    }

    /**
     * Names come from the field (its external and original names) rather than from the field's
     * schema, and only fill names still null after name(...).
     */
    public JsonRecord avro(Schema.Field fieldInParentRecord) {
        this.avroSchema = unpackNullableUnion(fieldInParentRecord.schema());

        this.setNames(fieldInParentRecord);

        return this;
    }

    private void setNames(Field field) {
        if (this.exterName == null) {
            this.exterName = getExternalName(field);
        }

        if (this.interName == null) {
            this.interName = getOriginalName(field);
        }
    }

    /**
     * If the unpacked schema is ARRAY, isArray dereferences jsonNode, so json(...) must already
     * have been called or this throws a NullPointerException.
     */
    public JsonRecord avro(Schema schema) {
        this.avroSchema = unpackNullableUnion(schema);

        if (this.isArray()) {
            setNamesofArray();
        } else {
            setNames();
        }

        return this;
    }

    private void setNames() {
        if (this.exterName == null) {
            this.exterName = getExternalName(this.avroSchema);
        }

        if (this.interName == null) {
            this.interName = getOriginalName(this.avroSchema);
        }
    }

    /**
     * For arrays the internal name prefers the array schema's own talend.original.name property
     * and otherwise falls back to the element type's original name, while the external name always
     * comes from the array schema.
     */
    private void setNamesofArray() {
        if (this.interName == null) {
            this.interName = this.avroSchema.getProp("talend.original.name") != null
                    ? this.avroSchema.getProp("talend.original.name") : getOriginalName(this.avroSchema.getElementType());
        }

        if (this.exterName == null) {
            this.exterName = getExternalName(this.avroSchema);
        }
    }

    protected Schema getAvroSchema() {
        return this.avroSchema;
    }

    protected void setAvroSchema(Schema avroSchema) {
        this.avroSchema = avroSchema;
    }

    /*
     * For most elements(e.g. record, and primitive, etc), effective label is original name of element.
     * Only for choice types/alternative types of choice, return name linked with label is used, instead of original name.
     * e.g. <field name="INT_NULL_choice" type='["null","int"]' talend.field.talend.type="id_Integer"/>
     * For the 'int' element, return INT_NULL_choice instead of just 'int'
     */
    public static String effectiveLabel(Schema elementSchema, ParentInfo parentInfo) {

        // Of the four branches, only the alternative branch differs: it passes a null parent, so
        // originalName returns the alternative schema's own original name whatever its kind;
        // choice, dimension and plain elements all delegate with parentInfo.
        boolean isChoice = isChoice(elementSchema, parentInfo);
        boolean isAlternative = isAlternativeSchemaOfChoice(elementSchema, parentInfo);
        boolean isDimension = parentInfo instanceof ParentDimensionInfo;

        String elementName = null;

        if (isChoice) {
            elementName = originalName(elementSchema, parentInfo);
        } else if (isAlternative) {
            elementName = originalName(elementSchema, null);
        } else if (isDimension) {
            elementName = originalName(elementSchema, parentInfo);
        } else {
            elementName = originalName(elementSchema, parentInfo);
        }

        return elementName;
    }

    /**
     * With no parent the schema's own name is used; otherwise resolveElementOriginalName combines
     * the schema with the parent field and map key.
     */
    public static String originalName(Schema elementSchema, ParentInfo parentInfo) {
        if (parentInfo == null) {
            return getOriginalName(elementSchema);
        }

        // A non-primitive alternative of the parent's choice keeps its own name, while a primitive
        // alternative falls through so the choice field decides its name.
        if (isAlternativeSchemaOfChoice(elementSchema, parentInfo)) {
            if (JsonTool.isPrimitiveType(elementSchema)) {
                // label determined by choice field
            } else {
                // label determined by alternative schema
                return getOriginalName(elementSchema);
            }
        }

        return resolveElementOriginalName(elementSchema, parentInfo._field, parentInfo._key);
    }

    /**
     * Mirrors originalName for external names, but resolves the parent case itself instead of
     * delegating.
     */
    public static String externalName(Schema elementSchema, ParentInfo parentInfo) {
        if (parentInfo == null) {
            return getExternalName(elementSchema);
        }

        if (isAlternativeSchemaOfChoice(elementSchema, parentInfo)) {
            if (JsonTool.isPrimitiveType(elementSchema)) {
                // label determined by choice field
            } else {
                // label determined by alternative schema
                return getExternalName(elementSchema);
            }
        }

        // Priority is map key, then the schema's name when the parent field is absent or
        // invisible, then the field's external name; e.g. a map entry under key "k1" is named "k1"
        // whatever its schema says.
        if (parentInfo._key != null) {
            return parentInfo._key;
        } else if (parentInfo._field == null || isInvisible(parentInfo._field)) {
            return getExternalName(elementSchema);
        } else {
            return getExternalName(parentInfo._field);
        }
    }

    /**
     * True only when the field exists, its schema is a choice, and getAlternativeBySchema finds
     * the given schema among its alternatives; a null field gives false.
     */
    private static boolean isAlternative(Schema alternativeSchema, Field choiceField) {
        boolean isChoiceField = choiceField != null && AvroSchemaUtils.isChoice(choiceField.schema());
        if (isChoiceField && getAlternativeBySchema(choiceField.schema(), alternativeSchema) != null) {
            return true;
        }

        return false;
    }

    public static boolean isElementOfArrayAlternative(Schema elementSchema, ParentInfo choiceParentInfo) {
        // Only a parent field whose schema is an array can hold array alternatives, so anything
        // else is rejected before its element type is read.
        if (choiceParentInfo == null || choiceParentInfo._field == null || !AvroSchemaUtils.isArray(choiceParentInfo._field)) {
            return false;
        }

        // The field's nullable union is unpacked first, so an optional array of choices is handled
        // the same as a required one.
        Schema choiceSchema = unpackNullableUnion(choiceParentInfo._field.schema()).getElementType();

        if (!AvroSchemaUtils.isChoice(choiceSchema)) {
            return false;
        }

        List<Schema> alternatives = choiceSchema.getTypes();

        for (Schema alternativeSchema : alternatives) {
            // Each alternative is stripped of nullability and of any type wrapper before the test,
            // so a wrapped or optional array alternative still counts.
            if (AvroSchemaUtils.isTypeWrapper(getMandatorySchema(alternativeSchema))) {
                alternativeSchema = AvroSchemaUtils.unwrapSchema(getMandatorySchema(alternativeSchema));
            }
            alternativeSchema = getMandatorySchema(alternativeSchema);

            // The element type is compared by reference, so only the very schema instance used as
            // the array's element type matches, not a structurally equal copy.
            if (AvroSchemaUtils.isArray(alternativeSchema) && alternativeSchema.getElementType() == elementSchema) {
                return true;
            }
        }

        return false;
    }

    public static boolean isAlternativeSchemaOfArrayChoice(Schema alternativeSchema, ParentInfo choiceParentInfo) {
        // The answer depends only on the parent field's schema, which is not unpacked here: true
        // when it is an array whose element type is a choice. choiceParentInfo and its field must
        // be non-null.
        if (!AvroSchemaUtils.isArray(choiceParentInfo._field.schema())
                || !AvroSchemaUtils.isChoice(choiceParentInfo._field.schema().getElementType())) {
            return false;
        }

        return true;
    }

    public static boolean isAlternativeSchemaOfChoice(Schema alternativeSchema, ParentInfo choiceParentInfo) {
        return isAlternative(alternativeSchema, choiceParentInfo == null ? null : choiceParentInfo._field);
    }

    /**
     * Resolves an alternative of a choice by name, first through getAlternativeByName and then by
     * scanning the alternatives; returns null when nothing matches.
     */
    private static Schema alternativeSchema(Schema choiceSchema, String alternativeName) {
        Schema alternativeSchema = getAlternativeByName(choiceSchema, alternativeName);
        if (alternativeSchema != null) {
            return alternativeSchema;
        }

        for (Schema altSchema : choiceSchema.getTypes()) {
            // An array alternative of non-primitive elements is known by its element's name: with
            // alternatives [Person, array<Address>], the name "Address" selects the array
            // alternative.
            String altName = (Type.ARRAY == altSchema.getType()) && !JsonTool.isPrimitiveType(altSchema.getElementType())
                    ? getOriginalName(altSchema.getElementType())
                    : getOriginalName(altSchema);

            if (alternativeName.equals(altName)) {
                return altSchema;
            }
        }

        return null;
    }

    /**
     * True only when the parent field's schema is a choice and is the very same schema instance as
     * the one given, meaning the element is the choice itself rather than one of its alternatives.
     */
    private static boolean isChoice(Schema schema, ParentInfo parentInfo) {
        boolean isChoiceField = parentInfo != null && parentInfo._field != null && AvroSchemaUtils.isChoice(parentInfo._field.schema());
        if (isChoiceField && parentInfo._field.schema() == schema) {
            return true;
        }

        return false;
    }

    /**
     * Requires every alternative to pass isPrimitiveType(alt, true); one record, array or map
     * alternative makes the whole choice non-primitive.
     */
    public static final boolean isPrimitiveChoice(Field choiceField) {
        for (Schema alternativeSchema : choiceField.schema().getTypes()) {
            if (!isPrimitiveType(alternativeSchema, true)) {
                return false;
            }
        }

        return true;
    }

    public static Schema resolveSchema(Schema elementSchema, ParentInfo parentInfo) {
        // An alternative of the parent's choice keeps its own schema so it is not replaced by the
        // choice field's union.
        if (isAlternativeSchemaOfChoice(elementSchema, parentInfo)) {
            return elementSchema;
        }

        Schema schema = elementSchema;
        // Later assignments overwrite earlier ones, so the priority is field schema, then array
        // schema, then map value schema, then the element's own schema; e.g. with both
        // _arraySchema and _field set, the field schema wins.
        if (parentInfo != null && parentInfo._valueSchema != null)
            schema = parentInfo._valueSchema;
        if (parentInfo != null && parentInfo._arraySchema != null)
            schema = parentInfo._arraySchema;
        if (parentInfo != null && parentInfo._field != null && parentInfo._field.schema() != null)
            schema = parentInfo._field.schema();

        return AvroSchemaUtils.unpackNullableUnion(schema);
    }

    /*
     * Returns the alternative of the parent's array choice that matches the given element schema, or null.
     */
    public static Schema riseArrayAlternativeSchemaOfArrayChoice(Schema elementSchema, ParentInfo parentInfo) {
        // The parent must be an array of choices with some array alternative whose element is
        // exactly elementSchema; otherwise there is nothing to rise to.
        if (!isElementOfArrayAlternative(elementSchema, parentInfo)) {
            return null;
        }

        Schema choiceSchema = parentInfo._field.schema().getElementType();
        // Returns the first alternative, in declaration order, for which matchSchema reports a
        // match with elementSchema.
        for (Schema altSchema : choiceSchema.getTypes()) {
            Schema arraySchema = matchSchema(elementSchema, altSchema);
            if (arraySchema != null) {
                return arraySchema;
            }
        }

        return null;
    }

    public static Schema riseArrayAlternativeSchemaOfChoice(Schema elementSchema, ParentInfo parentInfo) {
        if (!isAlternativeSchemaOfChoice(elementSchema, parentInfo)) {
            return null;
        }

        // The alternative is looked up by the element schema's full name; a match is returned only
        // when it is itself an array, so record or primitive alternatives give null.
        Schema alternativeSchema = getAlternativeByName(parentInfo._field.schema(), elementSchema.getName());
        if (AvroSchemaUtils.isArray(alternativeSchema)) {
            return alternativeSchema;
        } else {
            return null;
        }
    }

    /**
     * Only valid when the held schema is a record; Avro rejects getFields on other schema types.
     */
    public List<Field> avroFields() {
        return this.avroSchema.getFields();
    }

    /**
     * Primitive schemas skip the checks; otherwise a JSON object must pair with a record, map or
     * union schema and a JSON array with an array or choice schema, each mismatch throwing
     * IllegalStateException whose message includes this record's interName. JSON values are not
     * checked further.
     */
    public JsonRecord validate() {
        boolean isPrimitive = JsonTool.isPrimitiveType(this.avroSchema);
        if (isPrimitive) {
            return this;
        }

        if (this.jsonNode.isObject() && (this.avroSchema.getType() != Schema.Type.RECORD && this.avroSchema.getType() != Schema.Type.MAP
                && this.avroSchema.getType() != Schema.Type.UNION)) {
            throw new IllegalStateException(Messages.getMessage("Json.Inconsistent.Record", this));
        }

        if (this.jsonNode.isArray()
                && (this.avroSchema.getType() != Schema.Type.ARRAY && !AvroSchemaUtils.isChoice(this.avroSchema))) {
            throw new IllegalStateException(Messages.getMessage("Json.Inconsistent.Array", this));
        }

        return this;
    }

    @Override
    public String toString() {
        // Returns only the internal name, which is what validate's error messages show.
        return this.interName;
    }

    public String info() {
        // Produces a debug line such as "REC :: person\t>> {...}": the first three letters of the
        // Avro type, or "CHO" for a choice, then the name and the JSON node.
        return new StringBuilder(AvroSchemaUtils.isChoice(this.avroSchema) ? "CHO" : this.avroSchema.getType().name().substring(0, 3))
                .append(" :: ").append(this.interName).append("\t>> ").append(this.jsonNode).toString();
    }

    public boolean hasJsonChild(String fieldName) {
        // Non-object nodes never have children. A field holding a JSON null node is a non-null map
        // entry and so counts as present.
        if (this.jsonNode.isObject() && ((JsonObjectNode) this.jsonNode).getFields().get(fieldName) != null) {
            return true;
        }

        return false;
    }

    public Iterator<Map.Entry<String, JsonNode>> jsonFields() {
        // Casts without checking, so this is only for records whose node is an object; the
        // iterator runs over the node's own field map.
        Iterator<Map.Entry<String, JsonNode>> fields = ((JsonObjectNode) this.jsonNode).getFields().entrySet().iterator();

        return fields;
    }

    public JsonNode getJsonArrayChild(String childName) {
        JsonNode child = null;

        // For an array node the name is ignored and the first element is returned, or null when
        // the array is empty; value nodes yield null.
        if (this.jsonNode.isArray()) {
            JsonArrayNode arrayNode = (JsonArrayNode) this.jsonNode;
            child = arrayNode.getElements().size() > 0 ? arrayNode.getElement(0) : null;
        } else if (this.jsonNode.isObject()) {
            JsonObjectNode objectNode = (JsonObjectNode) this.jsonNode;

            child = objectNode.getFields().get(childName);
        }

        return child;
    }

    public boolean hasOpenSubDimension() {
        return this.hasOpenSubDimension;
    }

    public void hasOpenSubDimension(boolean hasOpenSubDimension) {
        this.hasOpenSubDimension = hasOpenSubDimension;
    }

    /**
     * Schemas match by identity after unpacking nullable unions, so ["null", X] matches X; two
     * nulls match, while null against a schema does not.
     */
    private boolean match(Schema schemaA, Schema schemaB) {
        if (schemaA == null && schemaB == null) {
            return true;
        }

        if (schemaA == null || schemaB == null) {
            return false;
        }

        return (unpackNullableUnion(schemaA) == unpackNullableUnion(schemaB));
    }

    public boolean matchArray(Schema schema) {
        // An array record matches either its whole array schema or its element type, the latter
        // compared by reference without unpacking.
        if (this.avroSchema.getType() == Schema.Type.ARRAY && (match(this.avroSchema, schema)
                || this.avroSchema.getElementType() == schema)) {
            return true;
        }

        return false;
    }

    public boolean match(Field fieldInParentRecord) {
        // Passes the raw Avro field name, whereas isArrayFromField compares against the field's
        // original name instead.
        return match(fieldInParentRecord.name(), fieldInParentRecord.schema());
    }

    public boolean match(String name, Schema schema) {
        if (this.interName.equals(name) && match(this.avroSchema, schema)) {
            return true;
        }

        return false;
    }

    public boolean match(Schema schema) {
        return match(this.avroSchema, schema);
    }

    public Schema avroSchemaOfArrayElement() {
        return this.avroSchema.getElementType();
    }

    public Schema avroSchemaOfMapValue() {
        return unpackNullableUnion(this.avroSchema.getValueType());
    }

    public Schema guessAlternative(JsonNode jsonNode) {
        // Requires a union schema. Alternatives are tried in declaration order and the first
        // fitting one wins: JSON null picks NULL, an array picks ARRAY, an object picks RECORD or
        // MAP; e.g. ["null", record] with an object yields the record alternative. JSON values
        // never match here.
        for (Schema altSchema : this.avroSchema.getTypes()) {
            Schema.Type altAvroType = unpackNullableUnion(altSchema).getType();

            boolean isAlaternativeMatched = (jsonNode.isNull() && altAvroType == Schema.Type.NULL)
                    || (jsonNode.isArray() && altAvroType == Schema.Type.ARRAY) || (jsonNode.isObject()
                            && (altAvroType == Schema.Type.RECORD || altAvroType == Schema.Type.MAP));

            if (isAlaternativeMatched) {
                return altSchema;
            }
        }

        // no match, for example, ["null", "int"] while jsonNode is a string
        return null;
    }

    protected Schema getAlternativeSchemaForJsonNull(Schema unionSchema) {
        for (Schema altSchema : unionSchema.getTypes()) {
            // Compares each alternative's own type without unpacking and returns the first NULL
            // one, or null if the union has none.
            if (altSchema.getType() == Schema.Type.NULL) {
                return altSchema;
            }
        }

        return null;
    }

    protected Schema getAlternativeSchemaForJsonArray(JsonNode jsonArray, Schema unionSchema) {
        for (Schema altSchema : unionSchema.getTypes()) {
            // Returns the first alternative whose own type is ARRAY, checked without unpacking, so
            // an array inside a nested nullable union is not found.
            if (altSchema.getType() == Schema.Type.ARRAY) {
                return altSchema;
            }
        }

        return null;
    }

    public Schema alternativeSchema(String alternativeName) {
        return alternativeSchema(this.avroSchema, alternativeName);
    }

    public void addToParent() {
        // A root record has no parent and is simply left unattached.
        if (this.parent != null) {
            this.parent.add(this);
        }
    }

    public JsonRecord nilInParent() {
        // The record's own node becomes JSON null even when there is no parent to update.
        this.jsonNode = JsonValueNode.NULL;

        if (this.parent == null)
            return null;

        // In an array parent this record's node is assumed to be the last element, i.e. added
        // earlier, so it is removed and a null is appended in its place; in an object parent the
        // entry under the external or internal name is set to null.
        if (this.parent.jsonNode.isArray()) {
            JsonArrayNode arrayNode = (JsonArrayNode) this.parent.jsonNode;
            arrayNode.remove(arrayNode.length() - 1);

            arrayNode.put(JsonValueNode.NULL);
        } else if (this.parent.jsonNode.isObject()) {
            ((JsonObjectNode) this.parent.jsonNode).put(this.exterName != null ? this.exterName : this.interName,
                    JsonValueNode.NULL);
        }

        // Returns the parent so the caller can continue at the enclosing level.
        return this.parent;
    }

    public JsonRecord add(JsonRecord child) {
        // The child's external name is preferred as key; for an array parent the key is ignored
        // and the child node is appended.
        addJsonChild(this.jsonNode, (child.exterName != null ? child.exterName : child.interName), child.jsonNode);

        return this;
    }

    public static void addJsonChild(JsonNode jsonNode, String childName, JsonNode childJson) {
        // Value or null nodes cannot hold children, so the call silently does nothing for them.
        if (jsonNode.isArray())
            ((JsonArrayNode) jsonNode).put(childJson);
        else if (jsonNode.isObject())
            ((JsonObjectNode) jsonNode).put(childName, childJson);
    }

    public JsonRecord addInChildArray(String childName, JsonNode childJson) {
        // The named field must already exist on this object and hold an array node; the child is
        // appended to that array.
        JsonArrayNode arrayNode = (JsonArrayNode) ((JsonObjectNode) this.jsonNode).getFields().get(childName);

        addJsonChild(arrayNode, childName, childJson);

        return this;
    }

    public JsonRecord addJsonChild(String childName, JsonNode childJson) {
        addJsonChild(this.jsonNode, childName, childJson);

        return this;
    }

    public static JsonNode toJsonNode(Schema schema, String primitiveValue) {
        // The node is built from the original string before primitiveValue may be rewritten below,
        // so types that fall to the default case keep the input as given, e.g. a blank STRING
        // stays blank.
        JsonValueNode node = JsonValueNode.instance(primitiveValue);

        Schema primitiveSchema = unpackNullableUnion(schema);
        // Decimals are checked before logical types and become BigDecimal nodes, so their string
        // form never reaches the numeric switch.
        if (AvroSchemaUtils.isDecimal(primitiveSchema)) {
            return toDecimalNode(primitiveValue);
        }

        // Any other logical type skips the conversion and is returned as the string node created
        // above.
        String logicalType = resolveLogicalType(primitiveSchema);
        Type avroType = primitiveSchema.getType();

        if (logicalType == null) {
            /*
             * Resolve primitive value for specific primitive type
             */
            primitiveValue = MiscUtils.isBlank(primitiveValue) ? "0" : primitiveValue;
            // A blank value is parsed as "0" in every numeric case: INT "42" gives 42 and INT ""
            // gives 0. Non-numeric text makes valueOf throw NumberFormatException. BYTES is parsed
            // as an integer and FLOAT widens to a Double.
            switch (avroType) {
            case BYTES:
                return JsonValueNode.instance(Integer.valueOf(primitiveValue));

            case INT:
                return JsonValueNode.instance(Integer.valueOf(primitiveValue));

            case LONG:
                return JsonValueNode.instance(Long.valueOf(primitiveValue));

            case FLOAT:
                return JsonValueNode.instance(Double.valueOf(primitiveValue));

            case DOUBLE:
                return JsonValueNode.instance(Double.valueOf(primitiveValue));

            case BOOLEAN:
                // A blank value was already turned into "0" above, and Boolean.valueOf("0") is
                // false, so blank booleans come out false; only "true", in any case, gives true.
                primitiveValue = MiscUtils.isBlank(primitiveValue) ? "false" : primitiveValue;
                return JsonValueNode.instance(Boolean.valueOf(primitiveValue));

            default:
                break;
            }
        }

        return node;
    }

    private static JsonValueNode toDecimalNode(String pimitiveValue) {
        // Null or empty input becomes zero, so an empty decimal is written as 0 rather than null.
        BigDecimal dec = pimitiveValue != null && !pimitiveValue.isEmpty() ? new BigDecimal(pimitiveValue) : BigDecimal.ZERO;

        return JsonValueNode.instance(dec);
    }

    public boolean isArray() {
        // Needs both an ARRAY schema and a JSON array node; a mismatch of either side counts as
        // not an array.
        if (this.avroSchema.getType() == Schema.Type.ARRAY && this.jsonNode.isArray()) {
            return true;
        }

        return false;
    }

    public boolean isArrayOfChoice() {
        if (this.isArray() && AvroSchemaUtils.isChoice(this.avroSchema.getElementType())) {
            return true;
        }

        return false;
    }

    public boolean isArrayOfMap() {
        if (this.isArray() && this.avroSchema.getElementType().getType() == Type.MAP) {
            return true;
        }

        return false;
    }

    public boolean isArrayOfMap(String arrayName, Schema mapSchema) {
        // Both the name and the exact map schema instance must match, so a different map schema
        // with the same structure is rejected.
        if (this.interName.equals(arrayName) && this.isArrayOfMap() && this.avroSchema.getElementType() == mapSchema) {
            return true;
        }

        return false;
    }

    public boolean isArrayOfElement(String arrayName, Schema elementSchema) {
        if (this.interName.equals(arrayName) && this.isArray() && this.avroSchema.getElementType() == elementSchema) {
            return true;
        }

        return false;
    }

    public boolean isArrayOfMapWithValue(Schema valueSchema) {
        // Compares the map's value type by reference without unpacking, unlike isMapWithValue,
        // which unpacks nullable unions on both sides.
        if (this.isArrayOfMap() && this.avroSchema.getElementType().getValueType() == valueSchema) {
            return true;
        }

        return false;
    }

    public boolean isMapWithValue(Schema valueSchema) {
        if (this.avroSchema.getType() == Schema.Type.MAP && match(this.avroSchema.getValueType(), valueSchema)) {
            return true;
        }

        return false;
    }

    public boolean isArrayOfNonPrimitive() {
        // Same schema and JSON conditions as isArray, plus a non-primitive element type.
        if (this.avroSchema.getType() == Schema.Type.ARRAY && this.jsonNode.isArray()
                && !JsonTool.isPrimitiveType(this.avroSchema.getElementType())) {
            return true;
        }

        return false;
    }

    public boolean isChoiceOfComplex() {
        // Any JSON node that is not a plain value counts as complex, so both objects and arrays
        // qualify.
        if (AvroSchemaUtils.isChoice(this.avroSchema) && !this.jsonNode.isValue()) {
            return true;
        }

        return false;
    }

    public boolean isChoiceOfObject() {
        if (AvroSchemaUtils.isChoice(this.avroSchema) && this.jsonNode.isObject()) {
            return true;
        }

        return false;
    }

    public boolean isChoiceOfArray() {
        if (AvroSchemaUtils.isChoice(this.avroSchema) && this.jsonNode.isArray()) {
            return true;
        }

        return false;
    }

    public boolean isChoiceOfPrimitive() {
        if (AvroSchemaUtils.isChoice(this.avroSchema) && this.jsonNode.isValue()) {
            return true;
        }

        return false;
    }

    public boolean isChoiceElementInArray() {
        // The parent must satisfy isArray, so both its schema and its JSON node have to be arrays.
        if (AvroSchemaUtils.isChoice(this.avroSchema) && this.parent != null && this.parent.isArray()) {
            return true;
        }

        return false;
    }

    public boolean isChoiceValueInMap() {
        // Decided entirely by the parent: true when the parent is a map whose unpacked value type
        // is a choice.
        if (this.parent != null && this.parent.isMapOfChoice()) {
            return true;
        }

        return false;
    }

    public boolean isMap() {
        if (this.avroSchema.getType() == Schema.Type.MAP) {
            return true;
        }

        return false;
    }

    public boolean isJsonPrimitive() {
        return this.jsonNode.isValue();
    }

    public boolean isMapOfArray() {
        // The map's value type is unpacked first, so a map of optional arrays also counts.
        if (this.avroSchema.getType() == Schema.Type.MAP
                && AvroSchemaUtils.isArray(unpackNullableUnion(this.avroSchema.getValueType()))) {
            return true;
        }

        return false;
    }

    public boolean isMapOfArrayOfPrimitive() {
        if (this.avroSchema.getType() == Schema.Type.MAP
                && AvroSchemaUtils.isArrayOfPrimitiveType(unpackNullableUnion(this.avroSchema.getValueType()))) {
            return true;
        }

        return false;
    }

    public boolean isMapOfChoice() {
        if (this.avroSchema.getType() == Schema.Type.MAP
                && AvroSchemaUtils.isChoice(unpackNullableUnion(this.avroSchema.getValueType()))) {
            return true;
        }

        return false;
    }

    public boolean isMapOfPrimitive() {
        // Unlike the neighbouring map checks, the value type is passed on without unpacking a
        // nullable union.
        if (this.avroSchema.getType() == Schema.Type.MAP && JsonTool.isPrimitiveType(this.avroSchema.getValueType())) {
            return true;
        }

        return false;
    }

    public boolean isMapOfRecord() {
        if (this.avroSchema.getType() == Schema.Type.MAP
                && unpackNullableUnion(this.avroSchema.getValueType()).getType() == Schema.Type.RECORD) {
            return true;
        }

        return false;
    }

    public boolean isParentRecord(Field curField) {
        // The field must be the very Field instance held by this record's schema, not just one
        // with the same name.
        if (this.avroSchema.getType() == Schema.Type.RECORD && this.avroSchema.getField(curField.name()) == curField) {
            return true;
        }

        return false;
    }

    public boolean isArrayFromField(Field fieldInParent) {
        // Matches by the field's original name and, through match, by identity of the unpacked
        // schemas.
        if (this.isArray() && this.match(getOriginalName(fieldInParent), fieldInParent.schema())) {
            return true;
        }

        return false;
    }

    public boolean isParentArrayDimension(Schema curSchema) {
        // The element type is compared through match, which unpacks nullable unions on both sides.
        if (this.isArray() && this.match(this.avroSchema.getElementType(), curSchema)) {
            return true;
        }

        return false;
    }

    public boolean isParentMap(Field curFieldInParent) {
        if (this.avroSchema.getType() != Schema.Type.MAP) {
            return false;
        }

        // Only two map shapes can own a field: a map of records, or a map of arrays of records; in
        // both the exact Field instance must be found under its name.
        Schema valueSchema = unpackNullableUnion(this.avroSchema.getValueType());

        if (valueSchema.getType() == Schema.Type.RECORD) {
            if (curFieldInParent == valueSchema.getField(curFieldInParent.name())) {
                return true;
            }

            return false;
        }

        if (valueSchema.getType() == Schema.Type.ARRAY
                && valueSchema.getElementType().getType() == Schema.Type.RECORD) {
            if (curFieldInParent == valueSchema.getElementType().getField(curFieldInParent.name())) {
                return true;
            }

            return false;
        }

        return false;
    }

    public boolean isArrayOfRecordWithField(Field childField) {
        // Looks for the exact Field instance inside the array's record element type.
        if (this.isArray() && this.avroSchema.getElementType().getType() == Schema.Type.RECORD
                && this.avroSchema.getElementType().getField(childField.name()) == childField) {
            return true;
        }

        return false;
    }

    public boolean isRecord() {
        // Needs both a RECORD schema and a JSON object node.
        if (this.avroSchema.getType() == Schema.Type.RECORD && this.jsonNode.isObject()) {
            return true;
        }

        return false;
    }

    public void jsonArrayToNull() {
        if (this.jsonNode.isArray()) {
            JsonArrayNode arrayNode = (JsonArrayNode) this.jsonNode;

            // Only a nillable array holding exactly one JSON null collapses, replacing itself in
            // the parent by null through nilInParent, e.g. [null] becomes null; empty or longer
            // arrays are left as they are.
            if (this.isNillableJsonArray && (arrayNode.getElements().size() == 1) && arrayNode.getElement(0).isNull()) {
                nilInParent();
                return;
            }
        }
    }

    public JsonRecord jsonNullableArray(boolean nillable) {
        this.isNillableJsonArray = nillable;

        return this;
    }

    public JsonRecord addXmlAttributes(Map<String, String> attributes) {
        // Only object nodes with a non-empty attribute map are changed; the attributes are
        // gathered into a nested object stored under the key "Attributes".
        if (jsonNode.isObject() && attributes != null && attributes.size() > 0) {
            JsonObjectNode jsonObject = (JsonObjectNode) this.jsonNode;

            JsonObjectNode atrrsObject = new JsonObjectNode();
            attributes.forEach((k, v) -> atrrsObject.put(k, v));

            jsonObject.put("Attributes", atrrsObject);
        }

        return this;
    }

}
