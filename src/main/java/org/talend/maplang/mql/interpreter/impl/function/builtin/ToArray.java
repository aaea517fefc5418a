/*
 * Builds the value of an array literal. For the schema, it folds every argument schema into one
 * item schema. At run time, it evaluates each argument node in order and adds the values that are
 * not missing to an array built by the context's datum builder.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MissingValueException;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;

/**
 * Builds the array value of an array literal "[e1, e2, ...]" in the value model of the context.
 * Missing items are left out.
 */
public class ToArray extends AbstractDsqlFunction {

    public static final String NAME = "toArray";

    public ToArray() {
        super(NAME);
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        ArrayMqlSchema arraySchema = new ArrayMqlSchema();
        // Stays null when there are no arguments. The first schema is taken as is and each later
        // one is merged into it, so s1, s2, s3 fold as merge(merge(s1, s2), s3).
        MqlSchema itemSchema = null;
        for (MqlSchema argSchema : argSchemas) {
            itemSchema = itemSchema == null ? argSchema
                    : MqlSchemaUtils.convertToChoiceIfNeededAndAppend(itemSchema, argSchema);
        }
        arraySchema.setItemSchema(itemSchema);
        return arraySchema;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        MqlDatumBuilder datumBuilder = context.getDatumConfig().getMqlDatumBuilder();
        // Without a schema the builder infers the array schema from the items.
        MqlDatumBuilder.ArrayMapDatumBuilder arrayBuilder = datumBuilder.getArrayDatumBuilder(null, context);
        for (ELNode itemNode : argNodes) {
            Object value;
            try {
                // A missing value may come back as the marker or be thrown as an exception. Both
                // cases skip the item, so [a, missing, b] gives an array of two items.
                value = itemNode.accept(evalVisitor).getValue();
            } catch (MissingValueException e) {
                continue;
            }
            if (!MissingDatum.isMissingValue(value)) {
                // Each item's schema comes from its own value, through the context.
                arrayBuilder.addItem(datumBuilder.newSingleDatum(value, context.getMqlSchemaForValue(value), context));
            }
        }
        // Returns the plain value of the built datum, not the datum.
        return arrayBuilder.build().getValue();
    }
}
