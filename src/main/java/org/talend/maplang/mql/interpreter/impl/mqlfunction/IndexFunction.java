/*
 * Numbers the items of a stream by storing a running counter into each datum under indexVariable,
 * then passes the numbered stream to the single child stream function. The counter lives in the
 * context's index variable manager, not in this object, and is reset at the start of every apply.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.function.Function;

import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.schema.MqlSchema;

public class IndexFunction extends AbstractMqlFunction implements MqlStreamFunction {

    private String indexVariable;

    public IndexFunction(String indexVariable) {
        this.indexVariable = indexVariable;
    }

    @Override
    public MqlDatum apply(MqlStreamDatum input) {
        checkCanceled();
        // Each stream (e.g. a sub-query run for each outer item) is numbered from 0.
        getContext().getIndexVariableManager().resetIndex(indexVariable);
        MqlStreamDatum indexedStream = input.mqlMap(new Function<MqlDatum, MqlDatum>() {

            @Override
            public MqlDatum apply(MqlDatum datum) {
                checkCanceled();
                // Each datum takes the next value from the shared counter for this variable.
                int index = getContext().getIndexVariableManager().incrementIndex(indexVariable);
                // The datum is changed in place and returned as the same object.
                asStoreDatum(datum).storeValue(indexVariable, index);
                return datum;
            }
        });
        return getChildAsStreamFunction().apply(indexedStream);
    }

    @Override
    void setOutputMqlSchema(MqlSchema mqlSchema) {
        super.setOutputMqlSchema(mqlSchema);
        // The child receives the same output schema as this function.
        getSingleChild().setOutputMqlSchema(mqlSchema);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitIndex(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("index", buf, indexVariable);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new IndexFunction(indexVariable);
    }
}
