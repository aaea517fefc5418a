package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

/**
 * Stores the evaluated value on the datum, then continues with the child if there is one. With no
 * child, the value itself becomes the result.
 */
public class LetSingleFunction extends AbstractLetFunction implements MqlSingleFunction {

    public LetSingleFunction(String variable, ELNode exprNode) {
        super(variable, exprNode);
    }

    @Override
    public MqlDatum apply(MqlDatum datum) {
        checkCanceled();
        Object value = getContext().evalExpr(getExprNode(), new ExprEvalContext(datum));
        asStoreDatum(datum).storeValue(getVariable(), value);
        if (hasChildren()) {
            return getChildAsSingleFunction().apply(datum);
        } else {
            return newSingleDatum(value, getOutputMqlSchema());
        }
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new LetSingleFunction(getVariable(), copy(getExprNode()));
    }
}
