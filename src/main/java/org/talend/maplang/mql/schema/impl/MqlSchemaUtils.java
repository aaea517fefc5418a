package org.talend.maplang.mql.schema.impl;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.schema.Messages;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.schema.ELNodeWithMqlSchema;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.SchemaContext;

/**
 * Utility class corresponding to MqlSchema, to manage {@link MqlSchema}s.
 *
 */
public class MqlSchemaUtils {

    public static final String MAP_ENTRY = "entry"; //$NON-NLS-1$

    public static final String MAP_ENTRY_KEY = "key"; //$NON-NLS-1$

    public static final String MAP_ENTRY_VALUE = "value"; //$NON-NLS-1$

    /**
     * Returns true of the given MqlSchema is a record.
     * 
     * @param schema
     * @return boolean
     */
    public static boolean isRecord(MqlSchema schema) {
        return schema.getSchemaType() == SchemaType.RECORD;
    }

    /**
     * Returns true of the given MqlSchema is an array.
     * 
     * @param schema
     * @return boolean
     */
    public static boolean isArray(MqlSchema schema) {
        return schema.getSchemaType() == SchemaType.ARRAY;
    }

    /**
     * Returns true if the value corresponding to the given MqlSchema is a map.
     * 
     * @param schema
     * @param strict
     * @return boolean
     */
    public static boolean isMap(MqlSchema schema, boolean strict) {
        // In non-strict mode any array of key/value records counts as a map. Strict mode also
        // requires the array to be flagged as map entries, and the cast to ArrayMqlSchema relies
        // on the ARRAY check before it.
        return schema.getSchemaType() == SchemaType.ARRAY && schema.getItemSchema() != null && isMapEntry(schema.getItemSchema()) //
                && (!strict || ((ArrayMqlSchema) schema).isMapEntries());
    }

    /**
     * Returns true if the given MqlSchema is a map entry.
     * 
     * @param schema
     * @return boolean
     */
    public static boolean isMapEntry(MqlSchema schema) {
        if (schema.getSchemaType() == SchemaType.RECORD) {
            RecordMqlSchema recordSchema = (RecordMqlSchema) schema;
            boolean hasKey = false;
            boolean hasValue = false;
            // a map entry has exactly two fields: "key" and "value"
            for (MqlSchemaField field : recordSchema.getFields()) {
                // A second field named key or value in any letter case falls to the else branch
                // and rejects the record, so duplicates are never accepted.
                if (isMapEntryKey(field) && !hasKey) {
                    hasKey = true;
                    // the key of a map entry must be a primitive
                    if (!field.getSchema().getSchemaType().isPrimitive()) {
                        return false;
                    }
                } else if (isMapEntryValue(field) && !hasValue) {
                    hasValue = true;
                    // no check is performed on the value schema
                } else {
                    return false;
                }
            }
            // An empty record, or one missing either field, is not a map entry.
            return hasKey && hasValue;
        }
        return false;
    }

    /**
     * Returns true if the given schema is a key of a map entry.
     * 
     * @param field
     * @return boolean
     */
    public static boolean isMapEntryKey(MqlSchemaField field) {
        // Matching ignores case, so a field named Key also qualifies.
        return field.getName().toLowerCase().equals(MAP_ENTRY_KEY);
    }

    /**
     * Returns true if the given schema is the value of a map entry.
     * 
     * @param field
     * @return boolean
     */
    public static boolean isMapEntryValue(MqlSchemaField field) {
        return field.getName().toLowerCase().equals(MAP_ENTRY_VALUE);
    }

    /**
     * Builds a new schema that corresponds to a map entry (with a string key).
     * 
     * @param valueSchema
     * @return the built schema
     */
    public static RecordMqlSchema buildMapEntrySchema(MqlSchema valueSchema) {
        RecordMqlSchema mapEntrySchema = new RecordMqlSchema();
        MqlSchemaField keyField = new MqlSchemaField(MAP_ENTRY_KEY);
        // The key schema is a copy, so later changes to it leave the shared STRING_SCHEMA constant
        // untouched; the value schema is stored as given, without a copy.
        keyField.setSchema(MqlSchemaConstants.STRING_SCHEMA.copy());
        mapEntrySchema.addField(keyField);
        MqlSchemaField valueField = new MqlSchemaField(MAP_ENTRY_VALUE);
        valueField.setSchema(valueSchema);
        mapEntrySchema.addField(valueField);
        return mapEntrySchema;
    }

    /**
     * Generates an array from a map.
     * 
     * @param mapSchema
     * @return generated {@link ArrayMqlSchema}
     */
    public static ArrayMqlSchema getMapEntriesSchema(ArrayMqlSchema mapSchema) {
        ArrayMqlSchema entriesSchema = new ArrayMqlSchema();
        // Only the item schema is carried over, and the new array shares that same instance with
        // the map schema.
        entriesSchema.setItemSchema(mapSchema.getItemSchema());
        return entriesSchema;
    }

    public static MqlSchema getValueSchema(MqlSchema schema) {
        if (isMapEntry(schema)) {
            return ((RecordMqlSchema) schema).getField(MAP_ENTRY_VALUE).getSchema();
        } else if (isMap(schema, false)) {
            ArrayMqlSchema arraySchema = (ArrayMqlSchema) schema;
            // A map's value schema is the value field of its entry schema.
            return getValueSchema(arraySchema.getItemSchema());
        } else {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidMapEntry", schema));
        }
    }

    public static MqlSchema getItemOrValueSchema(MqlSchema schema) {
        if (schema.getSchemaType() == SchemaType.ARRAY) {
            ArrayMqlSchema arraySchema = (ArrayMqlSchema) schema;
            // Strict maps yield their entry's value schema; every other array, including a
            // non-strict map, yields its item schema.
            return isMap(arraySchema, true) ? getValueSchema(arraySchema) : arraySchema.getItemSchema();
        } else {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
    }

    public static boolean isChoice(MqlSchema schema) {
        return schema.getSchemaType() == SchemaType.CHOICE;
    }

    public static boolean isPrimitive(MqlSchema schema) {
        // Schemas without a type are treated as not primitive.
        return schema.getSchemaType() != null && schema.getSchemaType().isPrimitive();
    }

    public static boolean isDecimal(MqlSchema schema) {
        return isOfType(schema, SchemaType.DECIMAL);
    }

    public static boolean hasDecimal(MqlSchema schema) {
        return hasType(schema, SchemaType.DECIMAL);
    }

    public static boolean isDouble(MqlSchema schema) {
        return isOfType(schema, SchemaType.DOUBLE);
    }

    public static boolean hasDouble(MqlSchema schema) {
        return hasType(schema, SchemaType.DOUBLE);
    }

    public static boolean isFloat(MqlSchema schema) {
        return isOfType(schema, SchemaType.FLOAT);
    }

    public static boolean hasFloat(MqlSchema schema) {
        return hasType(schema, SchemaType.FLOAT);
    }

    public static boolean isLong(MqlSchema schema) {
        return isOfType(schema, SchemaType.LONG);
    }

    public static boolean hasLong(MqlSchema schema) {
        return hasType(schema, SchemaType.LONG);
    }

    public static boolean isInteger(MqlSchema schema) {
        return isOfType(schema, SchemaType.INTEGER);
    }

    public static boolean hasInteger(MqlSchema schema) {
        return hasType(schema, SchemaType.INTEGER);
    }

    public static boolean isString(MqlSchema schema) {
        return isOfType(schema, SchemaType.STRING);
    }

    public static boolean isOfType(MqlSchema schema, SchemaType type) {
        return schema.getSchemaType() == type;
    }

    public static boolean hasType(MqlSchema schema, SchemaType type) {
        // A choice has a type when any of its alternatives does.
        return isOfType(schema, type) //
                || (isChoice(schema) && ((ChoiceMqlSchema) schema).hasType(type));
    }

    /**
     * @param types
     * @return the corresponding choice
     */
    public static final MqlSchema choiceOf(MqlSchema... types) {
        return new ChoiceMqlSchema(types);
    }

    public static final MqlSchema convertToChoice(MqlSchema schema) {
        if (schema.getSchemaType() == SchemaType.CHOICE) {
            return schema;
        } else {
            return new ChoiceMqlSchema(schema);
        }
    }

    public static final MqlSchema convertToChoiceIfNeededAndAppend(MqlSchema schema1, MqlSchema schema2) {
        // Equal schemas are merged without creating a choice.
        if (schema1.equals(schema2)) {
            return schema1;
        } else {
            // If schema1 is already a choice it is returned as is, so schema2 is appended to that
            // same instance rather than to a new one.
            ChoiceMqlSchema choice = (ChoiceMqlSchema) convertToChoice(schema1);
            // Avoids adding a duplicate alternative when the schema is already present in the
            // choice.
            if (!choice.hasSchema(schema2)) {
                choice.addSchema(schema2);
            }
            return choice;
        }
    }

    /**
     * Gets the first "not null" alternative (ie not null value but only the possibility).
     * 
     * @param choiceMqlSchema
     * @return the first alternative whose schema is not NULL, or <code>null</code> if there is none
     */
    public static final MqlSchemaAlternative getFirstNotNullAlternative(ChoiceMqlSchema choiceMqlSchema) {
        // Returns null for an empty choice or one made only of NULL alternatives.
        for (MqlSchemaAlternative alternative : choiceMqlSchema.getAlternatives()) {
            if (alternative.getSchema().getSchemaType() != SchemaType.NULL) {
                return alternative;
            }
        }
        return null;
    }

    private static MqlSchema mergeNumericSchema(MqlSchema schema1, MqlSchema schema2) {
        // Picks the widest numeric type found in either operand, in the order DECIMAL, DOUBLE,
        // FLOAT, LONG, INTEGER. Choices count through their alternatives, so INTEGER|STRING with
        // LONG gives LONG. Returns null when neither side holds a numeric type.
        if (hasDecimal(schema1) || hasDecimal(schema2)) {
            // a new instance: updateScale sets the result's scale, which the shared one must not get
            return new PrimitiveMqlSchema(SchemaType.DECIMAL);
        } else if (hasDouble(schema1) || hasDouble(schema2)) {
            return MqlSchemaConstants.DOUBLE_SCHEMA;
        } else if (hasFloat(schema1) || hasFloat(schema2)) {
            return MqlSchemaConstants.FLOAT_SCHEMA;
        } else if (hasLong(schema1) || hasLong(schema2)) {
            return MqlSchemaConstants.LONG_SCHEMA;
        } else if (hasInteger(schema1) || hasInteger(schema2)) {
            return MqlSchemaConstants.INTEGER_SCHEMA;
        } else {
            return null;
        }
    }

    private static MqlSchema mergeNumericSchemaForDivide(MqlSchema schema1, MqlSchema schema2) {
        // integral operands give a floating point result
        if (hasDecimal(schema1) || hasDecimal(schema2)) {
            // a new instance: updateScale sets the result's scale, which the shared one must not get
            return new PrimitiveMqlSchema(SchemaType.DECIMAL);
        } else if (hasDouble(schema1) || hasDouble(schema2)) {
            return MqlSchemaConstants.DOUBLE_SCHEMA;
        } else if (hasFloat(schema1) || hasFloat(schema2)) {
            return MqlSchemaConstants.FLOAT_SCHEMA;
        } else if (hasLong(schema1) || hasLong(schema2)) {
            // Unlike the other operators, long operands divide to DOUBLE and integer operands to
            // FLOAT, e.g. int / int gives FLOAT and long / int gives DOUBLE.
            return MqlSchemaConstants.DOUBLE_SCHEMA;
        } else if (hasInteger(schema1) || hasInteger(schema2)) {
            return MqlSchemaConstants.FLOAT_SCHEMA;
        } else {
            return null;
        }
    }

    public static MqlSchema minMaxOp(MqlSchema schema1, MqlSchema schema2) {
        MqlSchema mergedSchema = mergeNumericSchema(schema1, schema2);
        if (mergedSchema == null) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidMinMaxOp"));
        }
        // Min and max keep the scale of the wider decimal, the same rule as addition.
        updateScale(mergedSchema, ELNodeType.PLUS, schema1, schema2);
        return mergedSchema;
    }

    public static MqlSchema arithmeticOp(ELNodeType opType, MqlSchema schema1, MqlSchema schema2) {
        MqlSchema mergedSchema = null;
        if (opType == ELNodeType.DIVIDE) {
            mergedSchema = mergeNumericSchemaForDivide(schema1, schema2);
        } else {
            mergedSchema = mergeNumericSchema(schema1, schema2);
        }
        if (mergedSchema == null) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidArithmeticOp"));
        }
        updateScale(mergedSchema, opType, schema1, schema2);
        return mergedSchema;
    }

    private static void updateScale(MqlSchema mergedSchema, ELNodeType opType, MqlSchema schema1, MqlSchema schema2) {
        if (isDecimal(mergedSchema)) {
            // Scales are combined only when both operands are exactly DECIMAL with a scale set; a
            // DECIMAL found only inside a choice is never read, because getScale would fail the cast to
            // PrimitiveMqlSchema.
            if (hasScale(schema1) && hasScale(schema2)) {
                int mergedScale = 0;
                switch (opType) {
                case PLUS:
                case MINUS:
                    // For addition and subtraction the larger scale wins, e.g. scales 2 and 3 give
                    // 3.
                    mergedScale = Math.max(getScale(schema1), getScale(schema2));
                    break;
                case MULTIPLY:
                    // For multiplication the scales add up, e.g. a scale of 2 times a scale of 3
                    // gives 5.
                    mergedScale = getScale(schema1) + getScale(schema2);
                    break;
                case DIVIDE:
                    // For division the scale is the dividend's minus the divisor's, e.g. 4 - 1 =
                    // 3, and it may go negative, e.g. 1 - 3 = -2.
                    mergedScale = getScale(schema1) - getScale(schema2);
                    break;
                case MODULO:
                    mergedScale = 0;
                    break;
                default:
                    mergedScale = Math.max(getScale(schema1), getScale(schema2));
                }
                setScale(mergedSchema, mergedScale);
            } else if (hasScale(schema1)) {
                setScale(mergedSchema, getScale(schema1));
            } else if (hasScale(schema2)) {
                setScale(mergedSchema, getScale(schema2));
            }
        }
    }

    /**
     * A decimal whose scale is not set (e.g. the result of toDecimal) gives no scale to the result.
     */
    private static boolean hasScale(MqlSchema schema) {
        return isDecimal(schema) && ((PrimitiveMqlSchema) schema).isScaleDefined();
    }

    private static void setScale(MqlSchema schema, int scale) {
        ((PrimitiveMqlSchema) schema).setScale(scale);
    }

    private static int getScale(MqlSchema schema) {
        return ((PrimitiveMqlSchema) schema).getScale();
    }

    /**
     * Same widening order as mergeNumericSchema, but it throws instead of returning null and has
     * no special case for division.
     */
    public static MqlSchema.SchemaType arithmeticOp(MqlSchema.SchemaType type1, MqlSchema.SchemaType type2) {
        if (type1.isDecimal() || type2.isDecimal()) {
            return MqlSchema.SchemaType.DECIMAL;
        } else if (type1.isDouble() || type2.isDouble()) {
            return MqlSchema.SchemaType.DOUBLE;
        } else if (type1.isFloat() || type2.isFloat()) {
            return MqlSchema.SchemaType.FLOAT;
        } else if (type1.isLong() || type2.isLong()) {
            return MqlSchema.SchemaType.LONG;
        } else if (type1.isInteger() || type2.isInteger()) {
            return MqlSchema.SchemaType.INTEGER;
        } else {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidArithmeticOp"));
        }
    }

    public static final MqlSchema get(ExprValueType... types) {
        if (types.length == 1) {
            switch (types[0]) {
            case BOOLEAN:
                return MqlSchemaConstants.BOOLEAN_SCHEMA;
            case BYTES:
                return MqlSchemaConstants.BYTES_SCHEMA;
            case DATE:
                return MqlSchemaConstants.DATE_SCHEMA;
            case DATETIME:
                return MqlSchemaConstants.DATETIME_SCHEMA;
            case BIGDECIMAL:
                return MqlSchemaConstants.DECIMAL_SCHEMA;
            case DOUBLE:
                return MqlSchemaConstants.DOUBLE_SCHEMA;
            case FLOAT:
                return MqlSchemaConstants.FLOAT_SCHEMA;
            case INTEGER:
                return MqlSchemaConstants.INTEGER_SCHEMA;
            case LONG:
                return MqlSchemaConstants.LONG_SCHEMA;
            case NULL:
                return MqlSchemaConstants.NULL_SCHEMA;
            case STRING:
                return MqlSchemaConstants.STRING_SCHEMA;
            case TIME:
                return MqlSchemaConstants.TIME_SCHEMA;
            default:
                throw new MqlSchemaException(Messages.getMessage("MqlSchema.unsupportedPrimitiveType", types[0]));
            }
        } else {
            // Zero or several types give a choice, each entry resolved through the single-type
            // branch. A single type gives the shared constant itself, not a copy.
            MqlSchema[] choiceTypes = new MqlSchema[types.length];
            for (int i = 0; i < types.length; i++) {
                choiceTypes[i] = get(types[i]);
            }
            return choiceOf(choiceTypes);
        }
    }

    public static final ExprValueType getExprValueType(MqlSchema mqlSchema) {
        SchemaType schemaType = mqlSchema.getSchemaType();
        // Only primitive schema types map to a value type. RECORD, ARRAY and CHOICE fall to the
        // default and throw.
        switch (schemaType) {
        case BOOLEAN:
            return ExprValueType.BOOLEAN;
        case BYTES:
            return ExprValueType.BYTES;
        case DATE:
            return ExprValueType.DATE;
        case DATETIME:
            return ExprValueType.DATETIME;
        case DECIMAL:
            return ExprValueType.BIGDECIMAL;
        case DOUBLE:
            return ExprValueType.DOUBLE;
        case FLOAT:
            return ExprValueType.FLOAT;
        case INTEGER:
            return ExprValueType.INTEGER;
        case LONG:
            return ExprValueType.LONG;
        case NULL:
            return ExprValueType.NULL;
        case STRING:
            return ExprValueType.STRING;
        case TIME:
            return ExprValueType.TIME;
        default:
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.noValueTypeForSchema", schemaType));
        }
    }

    public static final SchemaType getTypeFromValue(Object value) {
        // Only these exact value classes are recognized; for example Short, BigInteger or
        // java.util.Date throw.
        if (value == null) {
            return SchemaType.NULL;
        } else if (value instanceof Boolean) {
            return SchemaType.BOOLEAN;
        } else if (value instanceof Long) {
            return SchemaType.LONG;
        } else if (value instanceof Integer) {
            return SchemaType.INTEGER;
        } else if (value instanceof BigDecimal) {
            return SchemaType.DECIMAL;
        } else if (value instanceof Double) {
            return SchemaType.DOUBLE;
        } else if (value instanceof Float) {
            return SchemaType.FLOAT;
        } else if (value instanceof String) {
            return SchemaType.STRING;
        } else if (value instanceof OffsetDateTime) {
            return SchemaType.DATETIME;
        } else if (value instanceof LocalDate) {
            return SchemaType.DATE;
        } else if (value instanceof LocalTime) {
            return SchemaType.TIME;
        } else if (value instanceof byte[]) {
            return SchemaType.BYTES;
        } else {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.unsupportedPrimitiveValue", value));
        }
    }

    public static MqlSchema mergePrimitives(MqlSchema... schemas) {
        // The set drops duplicates using the schemas' equals and hashCode. Alternatives follow
        // HashSet order, not argument order.
        Set<MqlSchema> primitiveSchemas = new HashSet<>();
        for (MqlSchema schema : schemas) {
            if (!isPrimitive(schema)) {
                throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
            }
            primitiveSchemas.add(schema);
        }
        // With no arguments the set is empty, so the result is an empty choice.
        if (primitiveSchemas.size() == 1) {
            return primitiveSchemas.iterator().next();
        } else {
            return choiceOf(primitiveSchemas.toArray(new MqlSchema[primitiveSchemas.size()]));
        }
    }

    /**
     * Builds a {@link RecordMqlSchema} from a set of arguments.
     * 
     * @param args an array having the key/value pairs (an even number)
     * @return the built record schema
     */
    public static RecordMqlSchema buildRecordMqlSchema(Object... args) {
        RecordMqlSchema recordMqlSchema = new RecordMqlSchema();
        int size = args.length;
        // Arguments are taken as name/schema pairs, and an odd trailing argument is ignored, e.g.
        // 5 arguments give 2 fields.
        for (int i = 0; i < size / 2; i++) {
            recordMqlSchema.addField((String) args[i * 2], (MqlSchema) args[i * 2 + 1]);
        }
        return recordMqlSchema;
    }

    public static ArrayMqlSchema buildArrayMqlSchema(MqlSchema... argSchemas) {
        ArrayMqlSchema arraySchema = new ArrayMqlSchema();

        MqlSchema itemSchema = null;
        // With no arguments the item schema stays null. A run of equal schemas stays a single
        // schema until a different one turns it into a choice.
        for (MqlSchema argSchema : argSchemas) {
            if (itemSchema == null) {
                itemSchema = argSchema;
            } else {
                itemSchema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(itemSchema, argSchema);
            }
        }
        arraySchema.setItemSchema(itemSchema);

        return arraySchema;
    }

    /**
     * Builds a new array schema from some {@link ELNode}s.
     * 
     * @param nodes
     * @return the built array schema
     */
    public static ArrayMqlSchema buildArraySchemaFromELNodes(ELNode... nodes) {
        ArrayMqlSchema arraySchema = new ArrayMqlSchema();

        MqlSchema itemSchema = buildArrayItemSchemaFromELNodes(nodes);
        arraySchema.setItemSchema(itemSchema);

        return arraySchema;
    }

    public static MqlSchema buildArrayItemSchemaFromELNodes(ELNode... nodes) {
        MqlSchema itemSchema = null;
        for (ELNode node : nodes) {
            // Nodes that carry no schema are skipped, so the result is null if none of them has
            // one.
            if (node instanceof ELNodeWithMqlSchema) {
                MqlSchema argSchema = ((ELNodeWithMqlSchema) node).getMqlSchema();
                if (itemSchema == null) {
                    itemSchema = argSchema;
                } else {
                    itemSchema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(itemSchema, argSchema);
                }
            }
        }
        return itemSchema;
    }

    public static PrimitiveMqlSchema buildDecimalMqlSchema(int scale) {
        return new PrimitiveMqlSchema(SchemaType.DECIMAL).setScale(scale);
    }

    /**
     * @param choiceMqlSchema
     * @param predicate
     * @return the built {@link ChoiceMqlSchema} having the alternatives that respect <code>predicate</code>, or
     *         <code>null</code> if none does
     */
    public static ChoiceMqlSchema filterAlternatives(ChoiceMqlSchema choiceMqlSchema, Predicate<MqlSchema> predicate) {
        List<MqlSchema> schemaList = //
                choiceMqlSchema.getAlternatives() //
                        .stream() //
                        .map(alt -> alt.getSchema()) //
                        .filter(predicate) //
                        .collect(Collectors.toList());
        // Returns null rather than an empty choice when no alternative passes.
        if (!schemaList.isEmpty()) {
            ChoiceMqlSchema resultSchema = new ChoiceMqlSchema();
            for (MqlSchema schema : schemaList) {
                resultSchema.addSchema(schema);
            }
            return resultSchema;
        } else {
            return null;
        }
    }

    public static int getAlternativeIndex(ChoiceMqlSchema choiceMqlSchema, MqlSchema valueMqlSchema) {
        return getAlternativeIndex(choiceMqlSchema, valueMqlSchema, false);
    }

    /**
     * Searches for an alternative corresponding to the given value in the given choice.
     * 
     * @param choiceMqlSchema
     * @param valueMqlSchema
     * @param checkValueAgainstChoice
     * @return the position of the value in the choice (sets to <code>-1</code> if no alternative can be found)
     */
    public static int getAlternativeIndex(ChoiceMqlSchema choiceMqlSchema, MqlSchema valueMqlSchema,
            boolean checkValueAgainstChoice) {
        // first expects an exact match
        MqlSchemaCompatibility schemaCompatibility = new MqlSchemaCompatibility();
        schemaCompatibility.setCheckValueAgainstChoice(checkValueAgainstChoice);
        List<MqlSchema> choiceTypes = choiceMqlSchema.getChoiceTypes();
        // The index refers to the getChoiceTypes list. An exact match anywhere in that list wins
        // over a primitive that only loosely matches an earlier alternative.
        for (int i = 0; i < choiceTypes.size(); i++) {
            if (schemaCompatibility.areCompatible(choiceTypes.get(i), valueMqlSchema)) {
                return i;
            }
        }
        // if no exact match can be found, retries with primitives considered compatible with each other
        schemaCompatibility.setPrimitiveAreCompatible(true);
        for (int i = 0; i < choiceTypes.size(); i++) {
            if (schemaCompatibility.areCompatible(choiceTypes.get(i), valueMqlSchema)) {
                return i;
            }
        }
        // the value has no corresponding alternative
        return -1;
    }

    public static boolean isRef(MqlSchema schema) {
        return schema.getSchemaType() == SchemaType.REF;
    }

    public static boolean isUnknown(MqlSchema schema) {
        return schema.getSchemaType() == SchemaType.UNKNOWN;
    }

    /**
     * An array that is not flagged as map entries.
     */
    public static boolean isArrayNotMap(MqlSchema schema) {
        return isArray(schema) && !isMap(schema, true);
    }

    /**
     * True if the schema or any schema inside it is unknown; an array without item schema counts
     * as unknown. References are not followed, so recursive schemas end.
     */
    public static boolean hasUnknown(MqlSchema schema) {
        switch (schema.getSchemaType()) {
        case UNKNOWN:
            return true;
        case RECORD:
            return schema.getFields().stream().anyMatch(f -> !f.hasSchema() || hasUnknown(f.getSchema()));
        case ARRAY:
            return schema.getItemSchema() == null || hasUnknown(schema.getItemSchema());
        case CHOICE:
            return schema.getChoiceTypes().stream().anyMatch(t -> t == null || hasUnknown(t));
        default:
            return false;
        }
    }

    /**
     * The schema registered under the reference's id in the reference's context.
     */
    public static MqlSchema getReferencedSchema(RefMqlSchema refSchema) {
        MqlSchema referencedSchema = refSchema.getRefSchema();
        if (referencedSchema == null) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.unknownRef", refSchema.getRefId()));
        }
        return referencedSchema;
    }

    public static MqlSchema unref(MqlSchema schema) {
        return unref(schema, false);
    }

    /**
     * Returns the schema a reference points to (a null or non-reference schema is returned as
     * is). With expand, a reference to a reference is followed until a schema that is not a
     * reference.
     */
    public static MqlSchema unref(MqlSchema schema, boolean expand) {
        MqlSchema unrefSchema = schema;
        if (unrefSchema != null && isRef(unrefSchema)) {
            unrefSchema = getReferencedSchema((RefMqlSchema) unrefSchema);
            while (expand && isRef(unrefSchema)) {
                unrefSchema = getReferencedSchema((RefMqlSchema) unrefSchema);
            }
        }
        return unrefSchema;
    }

    /**
     * The schema itself when it has the type, else the alternative of that type when it is a
     * choice, else null.
     */
    public static MqlSchema getSchemaWithType(MqlSchema schema, SchemaType type) {
        MqlSchema unrefSchema = unref(schema, true);
        if (unrefSchema == null) {
            return null;
        }
        if (unrefSchema.getSchemaType() == type) {
            return unrefSchema;
        }
        if (isChoice(unrefSchema)) {
            return ((ChoiceMqlSchema) unrefSchema).getAlternativeSchemaWithType(type);
        }
        return null;
    }

    /**
     * The alternative of the choice that fits the value schema best (see getAlternativeIndex), or
     * null.
     */
    public static MqlSchemaAlternative getBestAlternative(ChoiceMqlSchema choiceMqlSchema, MqlSchema valueMqlSchema) {
        int index = getAlternativeIndex(choiceMqlSchema, valueMqlSchema);
        return index >= 0 ? choiceMqlSchema.getAlternative(index) : null;
    }

    /**
     * Primitive schema of a value (see getTypeFromValue).
     */
    public static MqlSchema getMqlSchemaFromValue(Object value) {
        return new PrimitiveMqlSchema(getTypeFromValue(value));
    }

    /**
     * Builds the MQL schema of a schema of the context's schema system (e.g. an Avro schema) with
     * the context's content provider and cache.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static MqlSchema buildMqlSchema(SchemaContext context, Object schema) {
        MqlSchemaBuilder builder = new MqlSchemaBuilder(context, context.getSchemaConfig().getSchemaContentProvider(),
                context.getSchemaCache());
        return builder.buildMqlSchema(schema);
    }

    /**
     * Returns the segment after the last dot, or null when that segment starts with "$". For
     * example, "a.b.c" gives "c" and "a.$v" gives null. A dot at index 0 is not treated as a
     * separator, so ".x" stays ".x".
     */
    private static String getImplicitAlias(String path) {
        int lastDotIndex = path.lastIndexOf('.');
        String proposedAlias = lastDotIndex > 0 ? path.substring(lastDotIndex + 1) : path;
        return proposedAlias.startsWith("$") ? null : proposedAlias;
    }

    public static String getImplicitAliasForArrayItem(String path, String originalAlias, ArrayMqlSchema arraySchema) {
        if (arraySchema == null) {
            return originalAlias;
        }
        // For map entries the value schema decides the alias, not the entry schema.
        MqlSchema schema = arraySchema.isMapEntries() ? arraySchema.getValueSchema() : arraySchema.getItemSchema();
        // Only primitive, array or enum items get an alias derived from the path. Record items, or
        // a null path or schema, keep originalAlias, which may be null.
        String implicitAlias = (originalAlias == null && schema != null && path != null
                && (schema.getSchemaType().isPrimitive() || schema.getSchemaType().isArray() || schema.getSchemaType().isEnum())) ? getImplicitAlias(path)
                        : originalAlias;
        return implicitAlias;
    }

    /**
     * Same structure, ignoring ids, names and attached schemas: same types, same field names,
     * optional flags and field schemas, same item schemas and map flags, same alternatives in the
     * same order, same symbols, same reference ids and, for decimals, same scale.
     */
    public static boolean areSchemaEquivalent(MqlSchema schema1, MqlSchema schema2) {
        if (schema1 == schema2) {
            return true;
        }
        if (schema1 == null || schema2 == null || schema1.getSchemaType() != schema2.getSchemaType()) {
            return false;
        }
        if (schema1.getSchemaType() == null) {
            return true;
        }
        switch (schema1.getSchemaType()) {
        case RECORD: {
            List<MqlSchemaField> fields1 = schema1.getFields();
            List<MqlSchemaField> fields2 = schema2.getFields();
            if (fields1.size() != fields2.size()) {
                return false;
            }
            for (int i = 0; i < fields1.size(); i++) {
                MqlSchemaField field1 = fields1.get(i);
                MqlSchemaField field2 = fields2.get(i);
                if (!field1.getName().equals(field2.getName()) || field1.isOptional() != field2.isOptional()
                        || !areSchemaEquivalent(field1.getSchema(), field2.getSchema())) {
                    return false;
                }
            }
            return true;
        }
        case ARRAY:
            return ((ArrayMqlSchema) schema1).isMapEntries() == ((ArrayMqlSchema) schema2).isMapEntries()
                    && areSchemaEquivalent(schema1.getItemSchema(), schema2.getItemSchema());
        case CHOICE: {
            List<MqlSchema> types1 = schema1.getChoiceTypes();
            List<MqlSchema> types2 = schema2.getChoiceTypes();
            if (types1.size() != types2.size()) {
                return false;
            }
            for (int i = 0; i < types1.size(); i++) {
                if (!areSchemaEquivalent(types1.get(i), types2.get(i))) {
                    return false;
                }
            }
            return true;
        }
        case ENUM:
            return schema1.getSymbols().equals(schema2.getSymbols())
                    && areSchemaEquivalent(schema1.getSymbolSchema(), schema2.getSymbolSchema());
        case REF:
            return schema1.getRefId().equals(schema2.getRefId());
        case DECIMAL:
            return getScale(schema1) == getScale(schema2);
        default:
            return true;
        }
    }

}
