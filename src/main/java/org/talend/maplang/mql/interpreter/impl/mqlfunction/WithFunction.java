package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

/**
 * Like SetSingleFunction, but the value is stored on the datum through asStoreDatum instead of as
 * a global variable. The first child computes the value (the WITH content); the last child is the
 * rest of the query, which sees the variable.
 */
public class WithFunction extends AbstractVariableFunction implements MqlSingleFunction {

    public WithFunction(String variable) {
        super(variable, null);
    }

    @Override
    public MqlDatum apply(MqlDatum datum) {
        checkCanceled();
        Object value = asSingleFunction(getFirstChild()).apply(datum).getValue();
        asStoreDatum(datum).storeValue(getVariable(), value);
        // The rest of the query is always called here; unlike SetSingleFunction, there is no
        // fallback when there is none.
        return asSingleFunction(getLastChild()).apply(datum);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitWith(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print(buf, "with");
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new WithFunction(getVariable());
    }
}
