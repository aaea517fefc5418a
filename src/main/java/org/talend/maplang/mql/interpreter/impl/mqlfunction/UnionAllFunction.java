/*
 * Runs every child on the same input and concatenates their results into one array datum. An array
 * or map result is spread into its items; any other result becomes a single item. Children run in
 * index order, so output order follows child order: children returning [1,2] and 3 give [1,2,3].
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.MqlConstants;

public class UnionAllFunction extends AbstractUnionAllFunction {

    private boolean mapEntries;

    public void setMapEntries(boolean mapEntries) {
        this.mapEntries = mapEntries;
    }

    public boolean isMapEntries() {
        return this.mapEntries;
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        MqlDatumBuilder.ArrayMapDatumBuilder arrayBuilder = getMqlDatumBuilder().getArrayMapDatumBuilder(getOutputArrayMqlSchema(), getContext());

        for (int i = 0; i < getChildrenSize(); i++) {
            MqlSingleFunction child = getChildAsSingleFunction(i);
            MqlDatum result = child.apply(input);
            // Map results are spread through addAllItems too; how a map's entries become items is
            // up to the builder.
            if (result.isArray() || result.isMap()) {
                arrayBuilder.addAllItems(result);
            } else {
                arrayBuilder.addItem(result);
            }
        }

        return arrayBuilder.build();
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitUnionAll(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        // Children are printed comma separated inside unionAll[...], in execution order.
        buf.append("unionAll[");
        for (int i = 0; i < getChildrenSize(); i++) {
            if (i > 0) {
                comma(buf);
            }
            getChild(i).print(buf);
        }
        buf.append("]");
    }

    @Override
    public String getUnionName() {
        return MqlConstants.UNION_ALL;
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        UnionAllFunction copy = new UnionAllFunction();
        finalizeUnionAllFunctionCopy(copy);
        // The flag is set after the shared union copy step.
        copy.setMapEntries(this.mapEntries);
        return copy;
    }
}
