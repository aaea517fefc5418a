package org.talend.maplang.mql.datum.impl;

import java.util.List;
import java.util.Set;

import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.impl.ChoiceMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;

/**
 * Tells how well a value of some data format matches an MQL schema. visitSchema walks the schema
 * and the value together and folds every result into getResult (see MatchingResult.updateResult):
 * <ul>
 * <li>a primitive is rated by the format's matchesXxx hooks; null matches the NULL schema only;</li>
 * <li>a record value must have no field unknown to the schema; a missing mandatory field makes the
 * match partial;</li>
 * <li>array items and map values are matched against the item/value schema (at most
 * MAX_CHECKED_ENTRIES of them); a plain record matched as a map matches weakly at best;</li>
 * <li>an enum value must be one of the symbols; an unknown schema matches anything weakly;</li>
 * <li>a choice inside the schema is resolved by its own resolver and the best alternative is
 * matched.</li>
 * </ul>
 * A matcher keeps its result between calls: reset it before each visit.
 */
public abstract class ValueSchemaMatcher {

    protected static final int MAX_CHECKED_ENTRIES = 100;

    private MatchingResult result = MatchingResult.EXACT_MATCH;

    public void reset() {
        result = MatchingResult.EXACT_MATCH;
    }

    public MatchingResult getResult() {
        return result;
    }

    protected void update(MatchingResult matchingResult) {
        result = MatchingResult.updateResult(result, matchingResult);
    }

    public void visitSchema(MqlSchema mqlSchema, Object value) {
        MqlSchema schema = MqlSchemaUtils.unref(mqlSchema, true);
        switch (schema.getSchemaType()) {
        case RECORD:
            visitRecord(schema, value);
            break;
        case ARRAY:
            if (MqlSchemaUtils.isMap(schema, true)) {
                visitMap(schema, value);
            } else {
                visitArray(schema, value);
            }
            break;
        case CHOICE:
            visitChoice((ChoiceMqlSchema) schema, value);
            break;
        case ENUM:
            visitEnum(schema, value);
            break;
        case UNKNOWN:
            update(MatchingResult.WEAK_MATCH);
            break;
        default:
            visitPrimitive(schema, value);
        }
    }

    protected void visitRecord(MqlSchema schema, Object value) {
        if (!isRecord(value)) {
            update(MatchingResult.NO_MATCH);
            return;
        }
        for (String fieldName : getRecordFields(value)) {
            if (schema.getField(fieldName) == null) {
                update(MatchingResult.NO_MATCH);
                return;
            }
        }
        for (MqlSchemaField field : schema.getFields()) {
            // the value may name the field by its name or by its original name
            String fieldName = !hasField(value, field.getName()) && field.hasOriginalName() ? field.getOriginalName()
                    : field.getName();
            Object fieldValue = hasField(value, fieldName) ? getRecordFieldValue(value, fieldName) : null;
            if (fieldValue == null) {
                if (!field.isOptional()) {
                    update(hasField(value, fieldName) ? matchesNull(field.getSchema()) : MatchingResult.PARTIAL_MATCH);
                }
            } else {
                visitSchema(field.getSchema(), fieldValue);
            }
        }
    }

    /**
     * A field holding null matches a mandatory field only if its schema accepts null.
     */
    private MatchingResult matchesNull(MqlSchema schema) {
        ValueSchemaMatcher nullMatcher = createChoiceResolver().getMatcher();
        nullMatcher.reset();
        nullMatcher.visitSchema(schema, null);
        return nullMatcher.getResult();
    }

    protected void visitArray(MqlSchema schema, Object value) {
        if (!isArray(value)) {
            update(MatchingResult.NO_MATCH);
            return;
        }
        int size = Math.min(getArraySize(value), MAX_CHECKED_ENTRIES);
        for (int i = 0; i < size; i++) {
            visitSchema(schema.getItemSchema(), getArrayItem(value, i));
        }
    }

    protected void visitMap(MqlSchema schema, Object value) {
        MqlSchema valueSchema = MqlSchemaUtils.getValueSchema(schema);
        if (isMap(value)) {
            for (String key : getMapKeys(value, MAX_CHECKED_ENTRIES)) {
                visitSchema(valueSchema, getMapValue(value, key));
            }
        } else if (isRecord(value)) {
            update(MatchingResult.WEAK_MATCH);
            getRecordFields(value).stream().limit(MAX_CHECKED_ENTRIES)
                    .forEach(fieldName -> visitSchema(valueSchema, getRecordFieldValue(value, fieldName)));
        } else {
            update(MatchingResult.NO_MATCH);
        }
    }

    protected void visitChoice(ChoiceMqlSchema choiceSchema, Object value) {
        int index = createChoiceResolver().resolveChoice(choiceSchema, value);
        if (index < 0) {
            update(MatchingResult.NO_MATCH);
        } else {
            visitSchema(choiceSchema.getAlternative(index).getSchema(), value);
        }
    }

    protected void visitEnum(MqlSchema schema, Object value) {
        boolean isSymbol = value != null && isPrimitive(value) && schema.getSymbols().contains(String.valueOf(value));
        update(isSymbol ? MatchingResult.EXACT_MATCH : MatchingResult.NO_MATCH);
    }

    protected void visitPrimitive(MqlSchema schema, Object value) {
        if (value == null) {
            update(schema.getSchemaType() == MqlSchema.SchemaType.NULL ? MatchingResult.EXACT_MATCH : MatchingResult.NO_MATCH);
            return;
        }
        if (!isPrimitive(value)) {
            update(MatchingResult.NO_MATCH);
            return;
        }
        switch (schema.getSchemaType()) {
        case BOOLEAN:
            update(matchesBoolean(value));
            break;
        case BYTES:
            update(matchesBytes(value));
            break;
        case DATE:
            update(matchesDate(value));
            break;
        case DATETIME:
            update(matchesDateTime(value));
            break;
        case TIME:
            update(matchesTime(value));
            break;
        case DECIMAL:
            update(matchesDecimal(value));
            break;
        case DOUBLE:
            update(matchesDouble(value));
            break;
        case FLOAT:
            update(matchesFloat(value));
            break;
        case INTEGER:
            update(matchesInteger(value));
            break;
        case LONG:
            update(matchesLong(value));
            break;
        case STRING:
            update(matchesString(value));
            break;
        default:
            // a NULL schema with a value
            update(MatchingResult.NO_MATCH);
        }
    }

    protected abstract boolean isRecord(Object value);

    protected abstract Set<String> getRecordFields(Object record);

    protected abstract boolean hasField(Object record, String fieldName);

    protected abstract Object getRecordFieldValue(Object record, String fieldName);

    protected abstract boolean isArray(Object value);

    protected abstract int getArraySize(Object array);

    protected abstract Object getArrayItem(Object array, int index);

    protected abstract boolean isMap(Object value);

    protected abstract List<String> getMapKeys(Object value, int limit);

    protected abstract Object getMapValue(Object value, String key);

    /**
     * A resolver with a matcher of its own, for the choices met inside a visit.
     */
    protected abstract ValueSchemaChoiceResolver createChoiceResolver();

    protected abstract boolean isPrimitive(Object value);

    protected abstract MatchingResult matchesBoolean(Object value);

    protected abstract MatchingResult matchesDate(Object value);

    protected abstract MatchingResult matchesDateTime(Object value);

    protected abstract MatchingResult matchesTime(Object value);

    protected abstract MatchingResult matchesDecimal(Object value);

    protected abstract MatchingResult matchesDouble(Object value);

    protected abstract MatchingResult matchesFloat(Object value);

    protected abstract MatchingResult matchesInteger(Object value);

    protected abstract MatchingResult matchesLong(Object value);

    protected abstract MatchingResult matchesString(Object value);

    protected abstract MatchingResult matchesBytes(Object value);
}
