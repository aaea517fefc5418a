/*
 * Stream stage that keeps only the items for which the where expression is true, and passes the
 * filtered stream to its single child. The expression is evaluated once per item, with that item
 * in scope.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.function.Predicate;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;

public class WhereFunction extends AbstractMqlFunction implements MqlStreamFunction {

    private ELNode whereExprNode;

    public WhereFunction(ELNode whereExprNode) {
        this.whereExprNode = whereExprNode;
    }

    public ELNode getWhereExprNode() {
        return whereExprNode;
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        // The predicate checks cancellation for each item, so a long filter can be stopped between
        // items.
        Predicate<MqlDatum> wherePredicate = new Predicate<MqlDatum>() {

            @Override
            public boolean test(MqlDatum datum) {
                checkCanceled();
                // The expression is evaluated fresh for each item. For example, x > 1 over items
                // with x=1 and x=2 keeps only the second.
                return getContext().evalExprAsBoolean(whereExprNode, new ExprEvalContext(datum));
            }
        };
        MqlStreamDatum filteredStream = mqlStreamDatum.filter(wherePredicate);
        return getChildAsStreamFunction().apply(filteredStream);
    }

    @Override
    void setOutputMqlSchema(MqlSchema mqlSchema) {
        super.setOutputMqlSchema(mqlSchema);
        // Filtering drops items without reshaping them, so the child gets the same schema.
        getSingleChild().setOutputMqlSchema(mqlSchema);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitWhere(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("where", buf, whereExprNode);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new WhereFunction(copy(whereExprNode));
    }
}
