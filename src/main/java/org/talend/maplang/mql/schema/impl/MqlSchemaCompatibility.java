/*
 * Decides whether a schema may be used where a reference schema is expected, recursing through
 * choices, records and arrays. check throws MqlSchemaException on a mismatch, and areCompatible
 * turns either exception into false. visitSchema first rejects unknown types and settles choices
 * by trying alternatives. Otherwise it compares the two types through areSchemaCompatible and then
 * descends into the structure. Two flags loosen or tighten the rules.
 */
package org.talend.maplang.mql.schema.impl;

import java.util.List;

import org.talend.maplang.mql.schema.Messages;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.MqlUnknownSchemaException;

public class MqlSchemaCompatibility {
    
    /**
     * When true, any two primitive types match. When false, differing types match only if both are
     * numeric or one is an enum and the other primitive.
     */
    private boolean primitiveAreCompatible = false;
    /**
     * When false, a choice checked against a non-choice reference skips the alternative search and
     * goes through the plain type comparison.
     */
    private boolean checkValueAgainstChoice = true;

    public MqlSchemaCompatibility() {
        this(false);
    }

    public MqlSchemaCompatibility(boolean primitiveAreCompatible) {
        this.primitiveAreCompatible = primitiveAreCompatible;
    }

    public void setPrimitiveAreCompatible(boolean primitiveAreCompatible) {
        this.primitiveAreCompatible = primitiveAreCompatible;
    }

    public void setCheckValueAgainstChoice(boolean checkValueAgainstChoice) {
        this.checkValueAgainstChoice = checkValueAgainstChoice;
    }

    public void check(MqlSchema schema, MqlSchema refSchema) {
        visitSchema(schema, refSchema);
    }

    /**
     * Unknown types also yield false, so an unknown result cannot be told apart from a real
     * mismatch here.
     */
    public boolean areCompatible(MqlSchema schema1, MqlSchema schema2) {
        try {
            check(schema1, schema2);
            return true;
        } catch (MqlSchemaException e) {
            return false;
        } catch (MqlUnknownSchemaException e) {
            return false;
        }
    }

    protected void visitSchema(MqlSchema schema, MqlSchema refSchema) {

        MqlSchema.SchemaType schemaType = schema.getSchemaType();
        MqlSchema.SchemaType refSchemaType = refSchema.getSchemaType();

        if (schemaType.isUnknown() || refSchemaType.isUnknown()) {
            // Unknown types are reported with their own exception type rather than as a mismatch.
            throw new MqlUnknownSchemaException();
        }

        // Example: INTEGER against a reference CHOICE(STRING, LONG) tries STRING, which fails and
        // is swallowed, then LONG, which passes as both are numeric. When both sides are choices,
        // checkInChoice checks each source alternative against the whole reference choice. That
        // reaches the reference branch again, so one matching pair of alternatives is enough.
        if ((checkValueAgainstChoice && schemaType != refSchemaType && schemaType == MqlSchema.SchemaType.CHOICE) ||
                (refSchemaType == MqlSchema.SchemaType.CHOICE)) {
            ChoiceMqlSchema choiceSchema = schemaType == MqlSchema.SchemaType.CHOICE
                    ? (ChoiceMqlSchema) schema : (ChoiceMqlSchema) refSchema;
            MqlSchema altSchema = schemaType == MqlSchema.SchemaType.CHOICE ? refSchema : schema;
            boolean matched = schemaType == MqlSchema.SchemaType.CHOICE
                    ? checkInChoice(choiceSchema, altSchema) : checkInRefChoice(choiceSchema, altSchema);
            if (!matched) {
                throw new MqlSchemaException(Messages.getMessage(
                        "MqlSchema.incompatibleSchemaType",schemaType, refSchemaType));
            }
            return;
        }

        if (!areSchemaCompatible(schema, refSchema)) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.incompatibleSchemaType", schemaType, refSchemaType));
        }

        switch (schemaType) {
            case RECORD:
                visitRecord(schema, refSchema);
                break;
            case ARRAY:
                visitArray(schema, refSchema);
                break;
            case CHOICE:
                visitChoice(schema, refSchema);
                break;
            default:
        }
    }

    /**
     * Returns at the first alternative that passes and swallows mismatches from the others. An
     * empty choice gives false.
     */
    protected boolean checkInChoice(ChoiceMqlSchema choiceSchema, MqlSchema schema) {
        for (MqlSchemaAlternative alternative : choiceSchema.getAlternatives()) {
            try {
                check(alternative.getSchema(), schema);
                return true;
            } catch (MqlSchemaException e) {

            }
        }
        return false;
    }

    private boolean checkInRefChoice(ChoiceMqlSchema choiceRefSchema, MqlSchema schema) {
        for (MqlSchemaAlternative alternative : choiceRefSchema.getAlternatives()) {
            try {
                check(schema, alternative.getSchema());
                return true;
            } catch (MqlSchemaException e) {

            }
        }
        return false;
    }

    protected void visitRecord(MqlSchema schema, MqlSchema refSchema) {

        RecordMqlSchema recordSchema = (RecordMqlSchema) schema;
        RecordMqlSchema recordRefSchema = (RecordMqlSchema) refSchema;

        // Every field of the checked record must exist by name in the reference and match it
        // recursively. Reference fields absent from the checked record are not examined.
        for (MqlSchemaField field : recordSchema.getFields()) {
            String fieldName = field.getName();
            MqlSchemaField refField = recordRefSchema.getField(fieldName);
            if (refField == null) {
                throw new MqlSchemaException(Messages.getMessage("MqlSchema.unknownRecordField", fieldName));
            }
            visitSchema(field.getSchema(), refField.getSchema());
        }
    }

    protected void visitArray(MqlSchema schema, MqlSchema refSchema) {
        visitSchema(schema.getItemSchema(), refSchema.getItemSchema());
    }

    protected void visitChoice(MqlSchema schema, MqlSchema refSchema) {

        List<MqlSchema> choiceTypes = schema.getChoiceTypes();
        List<MqlSchema> choiceRefTypes = refSchema.getChoiceTypes();

        // Each alternative needs at least one match among the reference's choice types. A checked
        // choice with no alternatives passes.
        for (MqlSchema altSchema : choiceTypes) {
            boolean found = false;
            for (MqlSchema altRefSchema : choiceRefTypes) {
                try {
                    check(altSchema, altRefSchema);
                    found = true;
                    break;
                } catch (MqlSchemaException e) {

                }
            }
            if (!found) {
                throw new MqlSchemaException();
            }
        }
    }

    /**
     * Rules apply in order. ENUM against STRING passes because STRING is primitive, and INTEGER
     * against DOUBLE passes as numeric. STRING against INTEGER passes only when
     * primitiveAreCompatible is set.
     */
    protected boolean areSchemaCompatible(MqlSchema schema, MqlSchema refSchema) {
        MqlSchema.SchemaType schemaType = schema.getSchemaType();
        MqlSchema.SchemaType refSchemaType = refSchema.getSchemaType();

        if (schemaType == refSchemaType) {
            return true;
        }

        if (schemaType.isEnum()) {
            return refSchemaType.isPrimitive();
        }

        if (refSchemaType.isEnum()) {
            return schemaType.isPrimitive();
        }

        if (primitiveAreCompatible) {
            return schemaType.isPrimitive() && refSchemaType.isPrimitive();
        }

        return schemaType.isNumeric() && refSchemaType.isNumeric();
    }
}
