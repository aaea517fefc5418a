/*
 * For a single datum, evaluates the expression with that datum in scope and stores the result as a
 * global variable under the variable name. It then delegates to the child, or returns the value
 * itself as a datum when there is no child.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;

public class SetSingleFunction extends AbstractSetFunction implements MqlSingleFunction {

    public SetSingleFunction(String variable, ELNode exprNode) {
        super(variable, exprNode);
    }

    @Override
    public MqlDatum apply(MqlDatum datum) {
        checkCanceled();
        Object value = getContext().evalExpr(getExprNode(), new ExprEvalContext(datum));
        getContext().storeGlobalVariable(getVariable(), value);
        // With a child, the child's result is returned, and the stored value reaches it only
        // through the global variable. Without a child, the value is wrapped using this function's
        // output schema.
        if (hasChildren()) {
            return getChildAsSingleFunction().apply(datum);
        } else {
            return newSingleDatum(value, getOutputMqlSchema());
        }
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new SetSingleFunction(getVariable(), copy(getExprNode()));
    }
}
