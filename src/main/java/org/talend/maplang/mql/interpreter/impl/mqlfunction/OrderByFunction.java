/*
 * Stream stage that sorts items by one expression, ascending or descending, and hands the sorted
 * stream to its single child. Each pairwise comparison goes to the inherited compare, along with
 * the expression and the direction flag.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.Comparator;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.schema.MqlSchema;

public class OrderByFunction extends AbstractMqlFunction implements MqlStreamFunction {

    /**
     * True prints as desc and false as asc; the same flag goes to every comparison.
     */
    private boolean reversed = false;

    private ELNode orderByExpr;

    public OrderByFunction(ELNode orderByExpr, boolean reversed) {
        this.orderByExpr = orderByExpr;
        this.reversed = reversed;
    }

    public ELNode getOrderByExpr() {
        return orderByExpr;
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        // A fresh comparator is made on each apply call. It checks cancellation on every
        // comparison, so a long sort can be stopped between two comparisons.
        Comparator<MqlDatum> comparator = getComparator();
        MqlStreamDatum sortedStream = mqlStreamDatum.sorted(comparator);
        return getChildAsStreamFunction().apply(sortedStream);
    }

    private Comparator<MqlDatum> getComparator() {
        return new Comparator<MqlDatum>() {

            @Override
            public int compare(MqlDatum datum1, MqlDatum datum2) {
                checkCanceled();
                // The qualifier is required: inside the anonymous Comparator, a plain compare
                // would resolve to the Comparator's own two-argument method, not the inherited
                // four-argument one.
                return OrderByFunction.this.compare(orderByExpr, datum1, datum2, reversed);
            }
        };
    }

    @Override
    void setOutputMqlSchema(MqlSchema mqlSchema) {
        // Sorting only reorders items, so the child gets the same schema.
        super.setOutputMqlSchema(mqlSchema);
        getSingleChild().setOutputMqlSchema(mqlSchema);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitOrderBy(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("orderBy", buf, orderByExpr, (reversed ? "desc" : "asc"));
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new OrderByFunction(copy(orderByExpr), reversed);
    }
}
