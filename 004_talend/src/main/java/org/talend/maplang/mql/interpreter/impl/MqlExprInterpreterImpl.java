/*
 * Connects the MQL evaluator to the generic expression interpreter: the overridden factory method
 * builds an MqlExprEvalVisitorImpl bound to the MQL interpreter context, and setDatum passes the
 * record to evaluate against on to that visitor.
 */
package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;

public class MqlExprInterpreterImpl extends ExprInterpreterImpl {

    private MqlInterpreterContext interpreterContext;

    public MqlExprInterpreterImpl(MqlInterpreterContext interpreterContext, ExprLangContext context) {
        super(context);
        this.interpreterContext = interpreterContext;
    }

    @Override
    protected ExprEvalVisitor createExprEvalVisitor(ExprLangContext context) {
        return new MqlExprEvalVisitorImpl(interpreterContext, context);
    }

    public void setDatum(MqlDatum datum) {
        // The cast holds when the visitor was built by createExprEvalVisitor above.
        MqlExprEvalVisitorImpl visitor = (MqlExprEvalVisitorImpl) getExprEvalVisitor();
        visitor.setDatum(datum);
    }

}
