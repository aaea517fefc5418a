/*
 * Stream variant of set. As each item passes through the map, the expression is evaluated with
 * that item in scope and overwrites the same global variable, and the item goes on unchanged to
 * the single child.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.function.Function;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;

public class SetStreamFunction extends AbstractSetFunction implements MqlStreamFunction {

    public SetStreamFunction(String variable, ELNode exprNode) {
        super(variable, exprNode);
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        // The store happens per mapped item, so the variable holds the value from the latest item
        // mapped, not one value for the whole stream. For example, items with x=1 and then x=2
        // leave 2 stored once both have passed.
        MqlStreamDatum stream = mqlStreamDatum.mqlMap(new Function<MqlDatum, MqlDatum>() {

            @Override
            public MqlDatum apply(MqlDatum datum) {
                checkCanceled();
                Object value = getContext().evalExpr(getExprNode(), new ExprEvalContext(datum));
                getContext().storeGlobalVariable(getVariable(), value);
                // The input datum is returned as is, so items keep their shape.
                return datum;
            }
        });
        return getChildAsStreamFunction().apply(stream);
    }

    @Override
    void setOutputMqlSchema(MqlSchema mqlSchema) {
        super.setOutputMqlSchema(mqlSchema);
        // Storing a variable does not reshape the items, so the child gets the same schema.
        getSingleChild().setOutputMqlSchema(mqlSchema);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new SetStreamFunction(getVariable(), copy(getExprNode()));
    }
}
