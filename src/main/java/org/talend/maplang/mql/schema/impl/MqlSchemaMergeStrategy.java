/*
 * Merges two MqlSchema trees into one by recursing over them and writing the result into an
 * InternalMqlSchemaBuilder; the public entry point returns null when the types cannot be
 * reconciled. The protected merge dispatches on schema type. NULL and unknown types give way to
 * the other side. Records and arrays recurse into fresh sub-builders whose roots are then passed
 * to the parent builder, and two choices are unioned. Different concrete types become a choice
 * only when createChoice is true. Two records merge only when their share of common fields reaches
 * commonFieldsLimit, and the listener is called only after a successful top-level merge.
 */
package org.talend.maplang.mql.schema.impl;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.SchemaContext;

/**
 * Schema merge strategy.
 */
public class MqlSchemaMergeStrategy {

    /**
     * Default share of common fields a record pair needs: with 0.50, at least half of the combined
     * field names must appear in both records.
     */
    private static final float DEFAULT_COMMON_FIELDS_LIMIT = 0.50F;

    /**
     * Passed to every InternalMqlSchemaBuilder this class creates.
     */
    private SchemaContext context;

    /**
     * Optional; when null, merges complete without notification.
     */
    private MergeSchemaListener listener;

    public interface MergeSchemaListener {

        void onSchemaMerged(MqlSchema schema1, MqlSchema schema2, MqlSchema mergedSchema);

    }

    public MqlSchemaMergeStrategy(SchemaContext context) {
        this.context = context;
    }

    public void setListener(MergeSchemaListener listener) {
        this.listener = listener;
    }

    /**
     * Compared in mergeRecord against common / total, and a record pair scoring below it is not
     * merged.
     */
    private float commonFieldsLimit = DEFAULT_COMMON_FIELDS_LIMIT;

    public void setCommonFieldsLimit(float commonFieldsLimit) {
        this.commonFieldsLimit = commonFieldsLimit;
    }

    /**
     * Never creates choices, so two different concrete types yield null here.
     */
    public MqlSchema merge(MqlSchema schema1, MqlSchema schema2) {
        return merge(schema1, schema2, false);
    }

    /**
     * Merge schema2 into schema1
     * @param schema1
     * @param schema2
     * @param createChoice
     * @return merged schema
     */
    public MqlSchema merge(MqlSchema schema1, MqlSchema schema2, boolean createChoice) {
        // A new root builder for each call means calls share only the listener and the limit.
        InternalMqlSchemaBuilder mqlSchemaBuilder = new InternalMqlSchemaBuilder(context);
        boolean merged = merge(schema1, schema2, mqlSchemaBuilder, createChoice);
        // A failed merge returns null and skips the listener.
        MqlSchema mergedSchema = merged ? mqlSchemaBuilder.getRootMqlSchema() : null;
        if( mergedSchema != null && this.listener != null ) {
            this.listener.onSchemaMerged(schema1, schema2, mergedSchema);
        }
        return mergedSchema;
    }

    /**
     * Returns whether a merged schema was written into mqlSchemaBuilder. Record and array merges
     * write into their own sub-builders, so a false result leaves the caller's builder free for
     * the createChoice fallback.
     */
    protected boolean merge(MqlSchema schema1, MqlSchema schema2,
            InternalMqlSchemaBuilder mqlSchemaBuilder, boolean createChoice) {
        MqlSchema.SchemaType schemaType1 = schema1.getSchemaType();
        MqlSchema.SchemaType schemaType2 = schema2.getSchemaType();
        if( schemaType1.isUnknown() && schemaType2.isUnknown() ) {
            mqlSchemaBuilder.visitUnknown();
            return true;
        }

        if( schemaType1 != schemaType2) {
            // NULL is absorbed before the createChoice test, so NULL merged with STRING gives
            // STRING and never a choice.
            if( schemaType1 == MqlSchema.SchemaType.NULL || schemaType2 == MqlSchema.SchemaType.NULL ) {
                if( schemaType1 == MqlSchema.SchemaType.NULL ) {
                    mqlSchemaBuilder.visitSchema(schema2);
                } else {
                    mqlSchemaBuilder.visitSchema(schema1);
                }
                return true;
            }
            // Both types are concrete and differ, so only a choice can hold them.
            if( !schemaType1.isUnknown() && !schemaType2.isUnknown() ) {
                if( !createChoice ) {
                    // cannot merge incompatible types without "ChoiceMqlSchema"
                    return false;
                }
                // If one side is already a choice, the other is merged into it rather than nesting
                // a choice inside a new choice.
                if( schemaType1 == MqlSchema.SchemaType.CHOICE ) {
                    mergeInChoice((ChoiceMqlSchema)schema1, schema2, mqlSchemaBuilder);
                } else if( schemaType2 == MqlSchema.SchemaType.CHOICE ) {
                    mergeInChoice((ChoiceMqlSchema)schema2, schema1, mqlSchemaBuilder);
                } else {
                    createChoice(schema1, schema2, mqlSchemaBuilder);
                }
                return true;
            }
            // Exactly one side is unknown here, and the known side is kept as is.
            if( schemaType1.isUnknown() ) {
                mqlSchemaBuilder.visitSchema(schema2);
            } else {
                mqlSchemaBuilder.visitSchema(schema1);
            }
            return true;
        }
        boolean merged = false;
        switch(schemaType1) {
        case RECORD:
            // The sub-builder keeps a half-built record out of mqlSchemaBuilder when mergeRecord
            // fails midway.
            InternalMqlSchemaBuilder builder = new InternalMqlSchemaBuilder(context);
            merged = mergeRecord((RecordMqlSchema)schema1, (RecordMqlSchema)schema2, builder, createChoice);
            if( merged ) {
                mqlSchemaBuilder.visitSchema(builder.getRootMqlSchema());
            } else if( createChoice ) {
                merged = createChoice(schema1, schema2, mqlSchemaBuilder);
            }
            break;
        case ARRAY:
            builder = new InternalMqlSchemaBuilder(context);
            merged = mergeArray((ArrayMqlSchema)schema1, (ArrayMqlSchema)schema2, builder, createChoice);
            if( merged ) {
                mqlSchemaBuilder.visitSchema(builder.getRootMqlSchema());
            } else if( createChoice ) {
                merged = createChoice(schema1, schema2, mqlSchemaBuilder);
            }
            break;
        case CHOICE:
            merged = mergeChoice((ChoiceMqlSchema)schema1, (ChoiceMqlSchema)schema2, mqlSchemaBuilder);
            break;
        case REF:
            RefMqlSchema ref1 = (RefMqlSchema)schema1;
            RefMqlSchema ref2 = (RefMqlSchema)schema2;
            MqlSchema mergedSchema = null;
            // References merge only when their ids are equal, and ref1 is reused as the result.
            if( ref1.getRefId().equals(ref2.getRefId()) ) {
                merged = true;
                mergedSchema = ref1;
            }
            if( merged ) {
                mqlSchemaBuilder.visitSchema(mergedSchema);
            } else if( createChoice ) {
                merged = createChoice(schema1, schema2, mqlSchemaBuilder);
            }
            break;
        case ENUM:
            // Enums merge only when equal, symbols included; the result is schema1 itself.
            merged = schema1.equals(schema2);
            if( merged ) {
                mqlSchemaBuilder.visitSchema(schema1);
            } else if( createChoice ) {
                merged = createChoice(schema1, schema2, mqlSchemaBuilder);
            }
            break;
        default:
            // Same primitive type on both sides: a fresh primitive of that type is built. For
            // decimals the larger defined scale wins, so scales 2 and 4 give 4, a single defined
            // scale of 3 gives 3, and with none defined the MAX_VALUE sentinel leaves the scale
            // unset.
            mqlSchemaBuilder.enterPrimitive(schemaType1);
            MqlSchema mqlSchema = mqlSchemaBuilder.exitPrimitive(schemaType1);
            if( MqlSchemaUtils.isDecimal(mqlSchema) ) {
                // determine scale
                PrimitiveMqlSchema primMqlSchema = (PrimitiveMqlSchema)mqlSchema;
                PrimitiveMqlSchema primMqlSchema1 = (PrimitiveMqlSchema)schema1;
                PrimitiveMqlSchema primMqlSchema2 = (PrimitiveMqlSchema)schema2;
                int scale = Integer.MAX_VALUE;
                if( primMqlSchema1.isScaleDefined() && primMqlSchema2.isScaleDefined() ) {
                    scale = Math.max(primMqlSchema1.getScale(), primMqlSchema2.getScale());
                } else if( primMqlSchema1.isScaleDefined() ) {
                    scale = primMqlSchema1.getScale();
                } else if( primMqlSchema2.isScaleDefined() ) {
                    scale = primMqlSchema2.getScale();
                }
                if( scale != Integer.MAX_VALUE ) {
                    primMqlSchema.setScale(scale);
                }
            }
            merged = true;
            break;
        }
        return merged;
    }

    /**
     * Wraps both schemas as alternatives 0 and 1, with schema1 first, and always reports success.
     */
    protected boolean createChoice(MqlSchema schema1, MqlSchema schema2, InternalMqlSchemaBuilder mqlSchemaBuilder) {
        mqlSchemaBuilder.enterChoice();
        // add alternative 0
        mqlSchemaBuilder.enterAlternative(0);
        mqlSchemaBuilder.visitSchema(schema1);
        mqlSchemaBuilder.exitAlternative();
        // add alternative 1
        mqlSchemaBuilder.enterAlternative(1);
        mqlSchemaBuilder.visitSchema(schema2);
        mqlSchemaBuilder.exitAlternative();
        mqlSchemaBuilder.exitChoice();
        return true;
    }

    /**
     * Merge schema into one of the alternative of the choice
     * @param choice
     * @param schema
     * @param mqlSchemaBuilder
     * @return alternative index
     */
    public int mergeInChoice(ChoiceMqlSchema choice, MqlSchema schema, InternalMqlSchemaBuilder mqlSchemaBuilder) {
        // Tries each alternative in order and replaces the first one that merges with schema
        // without creating choices. The other alternatives are copied unchanged. If none merges,
        // schema is appended at index size(). For example, with alternatives [STRING, RECORD] and
        // schema INT, nothing merges, so INT becomes alternative 2 and 2 is returned.
        List<MqlSchemaAlternative> alternatives = choice.getAlternatives();
        boolean found = false;
        int alternativeIndex = -1;
        mqlSchemaBuilder.enterChoice();
        for(int i = 0; i < alternatives.size(); i++) {
            MqlSchemaAlternative alternative = alternatives.get(i);
            MqlSchema altSchema = alternative.getSchema();
            if( !found ) {
                InternalMqlSchemaBuilder altBuilder = new InternalMqlSchemaBuilder(context);
                // createChoice is false so an alternative never turns into a nested choice.
                boolean merged = merge(alternative.getSchema(), schema, altBuilder, false);
                if( merged ) {
                    altSchema = altBuilder.getRootMqlSchema();
                    found = true;
                    alternativeIndex = i;
                }
            }
            mqlSchemaBuilder.enterAlternative(i);
            mqlSchemaBuilder.visitSchema(altSchema);
            mqlSchemaBuilder.exitAlternative();
        }
        if( !found ) {
            alternativeIndex = alternatives.size();
            mqlSchemaBuilder.enterAlternative(alternativeIndex);
            mqlSchemaBuilder.visitSchema(schema);
            mqlSchemaBuilder.exitAlternative();
        }
        mqlSchemaBuilder.exitChoice();
        return alternativeIndex;
    }

    protected boolean mergeRecord(RecordMqlSchema schema1, RecordMqlSchema schema2,
            InternalMqlSchemaBuilder mqlSchemaBuilder, boolean createChoice) {
        List<MqlSchemaField> fields1 = schema1.getFields();
        List<MqlSchemaField> fields2 = schema2.getFields();
        // total starts at schema1's field count and grows by each schema2 field schema1 lacks,
        // approximating the union. Fields {a,b,c} and {b,c,d} give 2 / 4 = 0.5, which merges at
        // the default limit. Fields {a,b,c} and {c,d,e} give 1 / 5 = 0.2, which fails.
        int total = fields1.size();
        List<String> commonFields = new ArrayList<>();
        for (MqlSchemaField field2 : fields2) {
            if (schema1.hasField(field2.getName(), field2.getOriginalName())) {
                commonFields.add(field2.getName());
            } else {
                total++;
            }
        }
        int common = commonFields.size();
        // Two empty records give 0 / 0, a float NaN, which is not less than the limit, so they
        // merge.
        float p = (float) common / total;
        if (p < commonFieldsLimit) {
            return false;
        }
        mqlSchemaBuilder.enterRecord();
        // Populate common fields
        for (String commonField : commonFields) {
            MqlSchemaField field1 = schema1.getField(commonField);
            MqlSchema fieldSchema1 = field1.getSchema();
            MqlSchemaField field2 = schema2.getField(commonField);
            MqlSchema fieldSchema2 = field2.getSchema();
            InternalMqlSchemaBuilder builder = new InternalMqlSchemaBuilder(context);
            boolean merged = merge(fieldSchema1, fieldSchema2, builder, createChoice);
            if( merged ) {
                // The merged field is optional if either side is, and it takes its original name
                // from schema1.
                mqlSchemaBuilder.enterField(commonField, field1.getOriginalName(), field1.isOptional() || field2.isOptional() );
                mqlSchemaBuilder.visitSchema(builder.getRootMqlSchema());
                mqlSchemaBuilder.exitField();
            } else {
                // One incompatible common field rejects the whole record, leaving an unfinished
                // record in the caller's sub-builder, which is then discarded.
                return false;
            }
        }
        // Field order in the result is the common fields first, then fields only in schema1, then
        // fields only in schema2.
        populateNoCommonFields(fields1, commonFields, mqlSchemaBuilder);
        populateNoCommonFields(fields2, commonFields, mqlSchemaBuilder);
        mqlSchemaBuilder.exitRecord();
        return true;
    }

    /**
     * Copies each field whose name is not in commonFields unchanged, with its own optional flag.
     * Each check scans the list linearly.
     */
    protected void populateNoCommonFields(List<MqlSchemaField> fields,
            List<String> commonFields, InternalMqlSchemaBuilder mqlSchemaBuilder) {
        for (MqlSchemaField field : fields) {
            if (!commonFields.contains(field.getName())) {
                mqlSchemaBuilder.enterField(field.getName(), field.getOriginalName(), field.isOptional());
                mqlSchemaBuilder.visitSchema(field.getSchema());
                mqlSchemaBuilder.exitField();
            }
        }
    }

    protected boolean mergeArray(ArrayMqlSchema schema1, ArrayMqlSchema schema2,
            InternalMqlSchemaBuilder mqlSchemaBuilder, boolean createChoice) {
        // The item schemas are merged between enterArray and exitArray in the same builder, and
        // exitArray runs even when the item merge fails.
        mqlSchemaBuilder.enterArray();
        boolean merged = merge(schema1.getItemSchema(), schema2.getItemSchema(), mqlSchemaBuilder, createChoice);
        mqlSchemaBuilder.exitArray();
        return merged;
    }

    /**
     * Merge two <code>ChoiceMqlSchema</code> adding new alternatives if necessary.
     * @param choice1
     * @param choice2
     * @param mqlSchemaBuilder
     * @return true
     */
    protected boolean mergeChoice(ChoiceMqlSchema choice1, ChoiceMqlSchema choice2, InternalMqlSchemaBuilder mqlSchemaBuilder) {
        // Copies choice1's alternatives in order, then appends each choice2 alternative that
        // MqlSchemaCompatibility finds compatible with none of them. Compatible alternatives are
        // not merged, so choice1's version is kept. choice2 alternatives are compared only with
        // choice1's, so two of them can both be appended even when compatible with each other.
        InternalMqlSchemaBuilder builder = new InternalMqlSchemaBuilder(context);
        MqlSchemaCompatibility schemaCompat = new MqlSchemaCompatibility();
        List<MqlSchemaAlternative> alternatives1 = choice1.getAlternatives();
        // copy choice 1 into the new choice
        builder.enterChoice();
        for(int i = 0; i < alternatives1.size(); i++) {
            MqlSchemaAlternative alternative1 = alternatives1.get(i);
            MqlSchema altSchema1 = alternative1.getSchema();
            builder.enterAlternative(i);
            builder.visitSchema(altSchema1);
            builder.exitAlternative();
        }
        // add alternative of choice2 not in choice1
        int altIndex = alternatives1.size();
        List<MqlSchemaAlternative> alternatives2 = choice2.getAlternatives();
        for(int i = 0; i < alternatives2.size(); i++) {
            boolean found = false;
            MqlSchemaAlternative alternative2 = alternatives2.get(i);
            MqlSchema altSchema2 = alternative2.getSchema();
            for(int j = 0; j < alternatives1.size(); j++) {
                MqlSchemaAlternative alternative1 = alternatives1.get(j);
                MqlSchema altSchema1 = alternative1.getSchema();
                if( schemaCompat.areCompatible(altSchema1, altSchema2) ) {
                    found = true; break;
                }
            }
            if( !found ) {
                builder.enterAlternative(altIndex);
                builder.visitSchema(altSchema2);
                builder.exitAlternative();
                altIndex++;
            }
        }

        builder.exitChoice();
        // The union is built on a separate builder and handed to mqlSchemaBuilder as one schema.
        // The method always returns true.
        mqlSchemaBuilder.visitSchema(builder.getRootMqlSchema());
        return true;
    }

}
