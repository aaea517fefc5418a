package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

/**
 * Like SetSingleFunction, but the value is stored on the datum through asStoreDatum instead of as
 * a global variable.
 */
public class WithFunction extends AbstractVariableFunction implements MqlSingleFunction {

    public WithFunction(String variable, ELNode exprNode) {
        super(variable, exprNode);
    }

    @Override
    public MqlDatum apply(MqlDatum datum) {
        checkCanceled();
        Object value = getContext().evalExpr(getExprNode(), datum);
        asStoreDatum(datum).storeValue(getVariable(), value);
        // A child is always called here; unlike SetSingleFunction, there is no fallback when there
        // are no children.
        return getChildAsSingleFunction().apply(datum);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitWith(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print(buf, "with");
    }

}
