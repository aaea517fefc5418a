/*
 * Identity stage of the function tree: apply checks for cancellation and returns the same datum,
 * while accept, print and doCopy let visitors, printing and copying handle it like any other
 * function.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

/**
 * The function of "select *": the input comes out unchanged.
 */
public class IsoFunction extends AbstractMqlFunction implements MqlSingleFunction {

    @Override
    public MqlDatum apply(MqlDatum datum) {
        checkCanceled();
        return datum;
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitIso(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("iso", buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        // The class declares no fields, so a new instance is a complete copy of its own state.
        return new IsoFunction();
    }
}
