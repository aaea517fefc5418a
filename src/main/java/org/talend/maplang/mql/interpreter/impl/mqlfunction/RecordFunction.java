/*
 * Builds one record datum from one input datum by running its children in list order. Assign
 * children produce named fields. The results of let and set children are discarded. Children of
 * any other kind are skipped by apply, though print still lists them. A let or set expression that
 * holds an aggregation function call raises MqlFunctionException instead of being logged, which
 * abandons the whole record.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.schema.MqlSchemaField;

public class RecordFunction extends AbstractMqlFunction implements MqlSingleFunction {

    private Range range;

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return this.range;
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        RecordMqlSchema recordSchema = getOutputRecordMqlSchema();
        MqlDatumBuilder.RecordDatumBuilder recordBuilder = getMqlDatumBuilder().getRecordDatumBuilder(recordSchema, getContext());

        for (int i = 0; i < getChildrenSize(); i++) {
            AbstractMqlFunction child = getChild(i);

            if (child instanceof AssignFunction) {
                AssignFunction assignFunc = (AssignFunction) child;

                MqlDatum value = null;
                try {
                    // Output element tracking happens only under a main function. The finally
                    // block exits even when the assign throws, so the context's enter and exit
                    // calls stay paired.
                    if (hasMainFunctionParent()) {
                        getContext().enterOutputElement(assignFunc.getTargetName());
                    }
                    value = assignFunc.apply(input);
                } finally {
                    if (hasMainFunctionParent()) {
                        getContext().exitOutputElement();
                    }
                }
                // A missing value leaves the field out entirely, so an assign that yields a
                // missing datum adds nothing to the record.
                if (!MissingDatum.isMissingDatum(value)) {
                    String fieldName = assignFunc.getTargetName();
                    MqlSchemaField schemaField = recordSchema.getField(fieldName);
                    recordBuilder.addField(fieldName, value, schemaField);
                }
            } else if (child instanceof LetSingleFunction) {

                LetSingleFunction letFunc = (LetSingleFunction) child;

                // The check runs before the child is applied, so that child's expression is never
                // evaluated. Fields added by earlier assigns are lost with the unbuilt builder.
                if (MqlFunctionUtils.isAggregationContext(getContext(), letFunc.getExprNode())) {
                    throw new MqlFunctionException(
                            Messages.getMessage("MqlFunction.unsupportedAggregationFunctionInLetSetBlock"));
                }
                // The returned datum is ignored; the child is run only for what it does to the
                // context.
                letFunc.apply(input);

            } else if (child instanceof SetSingleFunction) {

                SetSingleFunction setFunc = (SetSingleFunction) child;

                if (MqlFunctionUtils.isAggregationContext(getContext(), setFunc.getExprNode())) {
                    throw new MqlFunctionException(
                            Messages.getMessage("MqlFunction.unsupportedAggregationFunctionInLetSetBlock"));
                }
                setFunc.apply(input);

            }
        }

        return recordBuilder.build();
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitRecord(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        // Children are printed comma separated inside record{...}, in the same order they run.
        buf.append("record{");
        for (int i = 0; i < getChildrenSize(); i++) {
            if (i > 0) {
                comma(buf);
            }
            getChild(i).print(buf);
        }
        buf.append("}");
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        // Only the range is carried over in this step.
        RecordFunction copy = new RecordFunction();
        copy.setRange(copy(range));
        return copy;
    }
}
