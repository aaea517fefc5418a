/*
 * Collect stage for partial aggregation. apply hands the whole stream to the inherited collect and
 * returns its result directly, without calling a child stream function.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlStreamDatum;

public class PartialAggregationCollectFunction extends AbstractCollectFunction {

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        return collect(mqlStreamDatum);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitPartialAggregation(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("partialAggregation", buf, optional(getArrayIndex()));
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        // The base collect state is carried over by finalizeCollectFunctionCopy; this class adds
        // no fields of its own.
        PartialAggregationCollectFunction copy = new PartialAggregationCollectFunction();
        finalizeCollectFunctionCopy(copy);
        return copy;
    }
}
