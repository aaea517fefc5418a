/*
 * Merges two MQL schemas into one and writes the result through an InternalMqlSchemaBuilder. When
 * both schemas have the same type they are combined by structure: records merge when enough of
 * their fields match, arrays merge by their item schemas, choices take the union of their
 * alternatives, enums merge only when equal, and primitives merge by type, keeping the larger
 * decimal scale. Record and array merges are built in a throwaway builder and copied into the
 * caller's builder only if they succeed. When the types differ or a merge by structure fails, the
 * createChoice flag decides whether to report failure or to wrap both schemas in a choice.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

public class MqlSchemaMergeStrategy {

    /**
     * Minimum share of common fields, as a fraction of all distinct field names, that two records
     * need in order to merge.
     */
    private static final float DEFAULT_COMMON_FIELDS_LIMIT = 0.5f;

    private MqlInterpreterContext context;

    public MqlSchemaMergeStrategy(MqlInterpreterContext context) {
        this.context = context;
    }

    private float commonFieldsLimit = DEFAULT_COMMON_FIELDS_LIMIT;

    /**
     * No range check: the ratio never exceeds 1, so a limit above 1 rejects every pair of records
     * that have fields, and a limit of 0 or below accepts every pair.
     */
    public void setCommonFieldsLimit(float commonFieldsLimit) {
        this.commonFieldsLimit = commonFieldsLimit;
    }

    public MqlSchema merge(MqlSchema schema1, MqlSchema schema2) {
        return merge(schema1, schema2, false);
    }

    /**
     * Returns null only when the merge fails, which can happen only with createChoice false; with
     * it true, every failing case becomes a choice instead.
     */
    public MqlSchema merge(MqlSchema schema1, MqlSchema schema2, boolean createChoice) {

        InternalMqlSchemaBuilder mqlSchemaBuilder = new InternalMqlSchemaBuilder(context);
        boolean merged = merge(schema1, schema2, mqlSchemaBuilder, createChoice);
        return merged ? mqlSchemaBuilder.getRootMqlSchema() : null;

    }

    protected boolean merge(
        MqlSchema schema1,
        MqlSchema schema2,
        InternalMqlSchemaBuilder mqlSchemaBuilder,
        boolean createChoice
    ) {

        MqlSchema.SchemaType schemaType1 = schema1.getSchemaType();
        MqlSchema.SchemaType schemaType2 = schema2.getSchemaType();

        // Schemas of differing types never merge by structure, so without createChoice the merge
        // fails here.
        if (schemaType1 != schemaType2) {

            if (createChoice) {
                // An existing choice takes in the other schema rather than being nested inside a
                // new choice; the alternative index that mergeInChoice returns is not needed here.
                if (schemaType1 == MqlSchema.SchemaType.CHOICE) {
                    mergeInChoice((ChoiceMqlSchema) schema1, schema2, mqlSchemaBuilder);
                } else if (schemaType2 == MqlSchema.SchemaType.CHOICE) {
                    mergeInChoice((ChoiceMqlSchema) schema2, schema1, mqlSchemaBuilder);
                } else {
                    createChoice(schema1, schema2, mqlSchemaBuilder);
                }
                return true;
            } else {
                return false;
            }
        } else {

            // All the merging actions must be performed in a temp builder as they can fail,
            // and subschema hierarchy most not be modified
            boolean merged = false;
            switch (schemaType1) {
                case ARRAY: {
                    InternalMqlSchemaBuilder builder = new InternalMqlSchemaBuilder(context);
                    merged = mergeArray(
                        (ArrayMqlSchema) schema1,
                        (ArrayMqlSchema) schema2,
                        builder,
                        createChoice
                    );
                    // The merged array is copied only on success; on failure the temporary builder
                    // is dropped, even if it still holds an array node.
                    if (merged) {
                        mqlSchemaBuilder.visitSchema(builder.getRootMqlSchema());
                    } else if (createChoice) {
                        merged = createChoice(schema1, schema2, mqlSchemaBuilder);
                    }
                    return merged;
                }
                case RECORD: {
                    InternalMqlSchemaBuilder builder = new InternalMqlSchemaBuilder(context);
                    // mergeRecord can stop in the middle of a record, which is why it writes to
                    // its own builder.
                    merged = mergeRecord(
                        (RecordMqlSchema) schema1,
                        (RecordMqlSchema) schema2,
                        builder,
                        createChoice
                    );
                    if (merged) {
                        mqlSchemaBuilder.visitSchema(builder.getRootMqlSchema());
                    } else if (createChoice) {
                        merged = createChoice(schema1, schema2, mqlSchemaBuilder);
                    }
                    return merged;
                }
                case CHOICE: {
                    // Merging two choices always succeeds, whatever createChoice is.
                    return mergeChoice((ChoiceMqlSchema) schema1, (ChoiceMqlSchema) schema2, mqlSchemaBuilder);
                }
                case ENUM: {
                    // Enums merge only when equal, symbols included; the result is schema1 itself.
                    merged = schema1.equals(schema2);
                    if (merged) {
                        mqlSchemaBuilder.visitSchema(schema1);
                    } else if (createChoice) {
                        merged = createChoice(schema1, schema2, mqlSchemaBuilder);
                    }
                    return merged;
                }
                default: {
                    // Primitives of equal type always merge. The new node carries only the type,
                    // so for decimals the scale is copied from the inputs, taking the larger one:
                    // scales 2 and 4 give 4.
                    mqlSchemaBuilder.enterPrimitive(schemaType1);
                    PrimitiveMqlSchema primMqlSchema = mqlSchemaBuilder.exitPrimitive();
                    if (primMqlSchema.isDecimal()) {
                        PrimitiveMqlSchema primMqlSchema1 = (PrimitiveMqlSchema) schema1;
                        PrimitiveMqlSchema primMqlSchema2 = (PrimitiveMqlSchema) schema2;

                        int scale = Math.max(primMqlSchema1.getScale(), primMqlSchema2.getScale());

                        primMqlSchema.setScale(scale);
                    }
                    return true;
                }
            }
        }
    }

    /**
     * Builds a choice with two alternatives, schema1 at index 0 and schema2 at index 1, copied in
     * unchanged; always returns true.
     */
    protected boolean createChoice(
        MqlSchema schema1,
        MqlSchema schema2,
        InternalMqlSchemaBuilder mqlSchemaBuilder
    ) {
        mqlSchemaBuilder.enterChoice();
        mqlSchemaBuilder.enterAlternative(0);
        mqlSchemaBuilder.visitSchema(schema1);
        mqlSchemaBuilder.exitAlternative();
        mqlSchemaBuilder.enterAlternative(1);
        mqlSchemaBuilder.visitSchema(schema2);
        mqlSchemaBuilder.exitAlternative();
        mqlSchemaBuilder.exitChoice();
        return true;
    }

    /**
     * Rebuilds the choice in the builder. The first alternative that merges with schema replaces
     * itself with the merged result, and the merge is tried without createChoice so that no nested
     * choices are made. All other alternatives are copied as they are. If none merges, schema is
     * appended as the new last alternative. Returns the index where schema ended up, for example 2
     * for a choice of two alternatives with no match.
     */
    public int mergeInChoice(ChoiceMqlSchema choice, MqlSchema schema, InternalMqlSchemaBuilder mqlSchemaBuilder) {

        List<MqlSchemaAlternative> alternatives = choice.getAlternatives();
        boolean found = false;
        int alternativeIndex = -1;
        mqlSchemaBuilder.enterChoice();
        for (int i = 0; i < alternatives.size(); i++) {
            MqlSchemaAlternative alternative = alternatives.get(i);
            MqlSchema altSchema = alternative.getSchema();
            if (!found) {
                // Each attempt gets its own builder, so a failed attempt leaves no nodes in the
                // choice being built.
                InternalMqlSchemaBuilder altBuilder = new InternalMqlSchemaBuilder(context);
                boolean merged = merge(alternative.getSchema(), schema, altBuilder, false);
                if (merged) {
                    altSchema = altBuilder.getRootMqlSchema();
                    found = true;
                    alternativeIndex = i;
                }
            }
            mqlSchemaBuilder.enterAlternative(i);
            mqlSchemaBuilder.visitSchema(altSchema);
            mqlSchemaBuilder.exitAlternative();
        }
        if (!found) {
            alternativeIndex = alternatives.size();
            mqlSchemaBuilder.enterAlternative(alternativeIndex);
            mqlSchemaBuilder.visitSchema(schema);
            mqlSchemaBuilder.exitAlternative();
        }

        mqlSchemaBuilder.exitChoice();
        return alternativeIndex;
    }

    /**
     * Example: fields a,b,c against b,c,d. The common fields are b and c, and total is 3 plus 1
     * for d, so 4. The ratio 2/4 = 0.5 passes the default limit. Two records with no fields give
     * 0/0, a float NaN, and NaN < limit is false, so they merge into an empty record.
     */
    protected boolean mergeRecord(RecordMqlSchema schema1, RecordMqlSchema schema2, InternalMqlSchemaBuilder mqlSchemaBuilder, boolean createChoice) {
        List<MqlSchemaField> fields1 = schema1.getFields();
        List<MqlSchemaField> fields2 = schema2.getFields();

        // Calculate the percentage of common fields
        int total = fields1.size();
        List<String> commonFields = new ArrayList<>();
        for (MqlSchemaField field2 : fields2) {
            if (schema1.hasField(field2.getName(), field2.getOriginalName())) {
                commonFields.add(field2.getName());
            } else {
                total += 1;
            }
        }

        int common = commonFields.size();
        float p = (float) common / total;

        if (p < commonFieldsLimit) {
            return false;
        } else {
            mqlSchemaBuilder.enterRecord();
            for (String commonField : commonFields) {
                MqlSchemaField field1 = schema1.getField(commonField);
                MqlSchema fieldSchema1 = field1.getSchema();

                MqlSchemaField field2 = schema2.getField(commonField);
                MqlSchema fieldSchema2 = field2.getSchema();

                InternalMqlSchemaBuilder builder = new InternalMqlSchemaBuilder(context);
                // With createChoice set, differing field types can still be wrapped in a choice.
                // Otherwise a single common field that cannot merge fails the whole record and
                // leaves the builder inside an open record.
                boolean merged = merge(fieldSchema1, fieldSchema2, builder, createChoice);
                if (merged) {
                    // The merged field keeps schema1's original name and is optional if it is
                    // optional on either side.
                    mqlSchemaBuilder.enterField(commonField, field1.getOriginalName(), field1.isOptional() || field2.isOptional());
                    mqlSchemaBuilder.visitSchema(builder.getRootMqlSchema());
                    mqlSchemaBuilder.exitField();
                } else {
                    return false;
                }
            }

            // Add fields that are not in common
            populateNoCommonFields(fields1, commonFields, mqlSchemaBuilder);
            populateNoCommonFields(fields2, commonFields, mqlSchemaBuilder);

            mqlSchemaBuilder.exitRecord();
        }

        return true;
    }

    /**
     * Copies each field whose name is not in commonFields unchanged, keeping its own optional
     * flag.
     */
    protected void populateNoCommonFields(List<MqlSchemaField> fields, List<String> commonFields, InternalMqlSchemaBuilder mqlSchemaBuilder) {
        for (MqlSchemaField field : fields) {
            if (!commonFields.contains(field.getName())) {
                mqlSchemaBuilder.enterField(field.getName(), field.getOriginalName(), field.isOptional());
                mqlSchemaBuilder.visitSchema(field.getSchema());
                mqlSchemaBuilder.exitField();
            }
        }
    }

    protected boolean mergeArray(ArrayMqlSchema schema1, ArrayMqlSchema schema2, InternalMqlSchemaBuilder mqlSchemaBuilder, boolean createChoice) {
        // exitArray runs even when the item merge fails, so the builder stays balanced; the caller
        // then throws it away.
        mqlSchemaBuilder.enterArray();
        boolean merged = merge(schema1.getItemSchema(), schema2.getItemSchema(), mqlSchemaBuilder, createChoice);
        mqlSchemaBuilder.exitArray();
        return merged;
    }

    /**
     * The result holds every alternative of choice1 at its own index, then each alternative of
     * choice2 that areCompatible finds no match for in choice1, numbered on from choice1's size.
     * Alternatives of choice2 that are compatible are dropped, not merged. The method always
     * returns true.
     */
    protected boolean mergeChoice(ChoiceMqlSchema choice1, ChoiceMqlSchema choice2, InternalMqlSchemaBuilder mqlSchemaBuilder) {

        InternalMqlSchemaBuilder builder = new InternalMqlSchemaBuilder(context);
        MqlSchemaCompatibility schemaCompat = new MqlSchemaCompatibility();

        List<MqlSchemaAlternative> alternatives1 = choice1.getAlternatives();
        builder.enterChoice();
        for (int i = 0; i < alternatives1.size(); i++) {
            MqlSchemaAlternative alternative1 = alternatives1.get(i);
            MqlSchema altSchema1 = alternative1.getSchema();
            builder.enterAlternative(i);
            builder.visitSchema(altSchema1);
            builder.exitAlternative();
        }

        int altIndex = alternatives1.size();

        List<MqlSchemaAlternative> alternatives2 = choice2.getAlternatives();
        for (int i = 0; i < alternatives2.size(); i++) {
            boolean found = false;

            MqlSchemaAlternative alternative2 = alternatives2.get(i);
            MqlSchema altSchema2 = alternative2.getSchema();

            for (int j = 0; j < alternatives1.size(); j++) {
                MqlSchemaAlternative alternative1 = alternatives1.get(j);
                MqlSchema altSchema1 = alternative1.getSchema();

                if (schemaCompat.areCompatible(altSchema1, altSchema2)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                builder.enterAlternative(altIndex);
                builder.visitSchema(altSchema2);
                builder.exitAlternative();
                altIndex += 1;
            }

        }
        builder.exitChoice();
        mqlSchemaBuilder.visitSchema(builder.getRootMqlSchema());
        return true;
    }
}
