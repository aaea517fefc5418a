package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlStreamDatum;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;

/**
 * Stream variant: as each item passes through, the expression is evaluated on it and the value is
 * stored on that item. The items themselves go on to the child unchanged.
 */
public class LetStreamFunction extends AbstractLetFunction implements MqlStreamFunction {

    public LetStreamFunction(String variable, ELNode exprNode) {
        super(variable, exprNode);
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        MqlStreamDatum stream = mqlStreamDatum.mqlMap(datum -> {
            checkCanceled();
            Object value = getContext().evalExpr(getExprNode(), new ExprEvalContext(datum));
            asStoreDatum(datum).storeValue(getVariable(), value);
            return datum;
        });
        return getChildAsStreamFunction().apply(stream);
    }

    @Override
    void setOutputMqlSchema(MqlSchema mqlSchema) {
        super.setOutputMqlSchema(mqlSchema);
        // Storing a variable does not reshape the items, so the child gets the same schema.
        if (hasSingleChild()) {
            getSingleChild().setOutputMqlSchema(mqlSchema);
        }
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new LetStreamFunction(getVariable(), copy(getExprNode()));
    }
}
