/*
 * Adapts the expression-language Left function to the query interpreter. extendedCall requires
 * exactly two arguments and evaluates them through QLFuncUtils. If the first argument is missing,
 * it returns the missing marker. Otherwise it passes the evaluated values and the
 * expression-language context to the inherited call.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.builtin.Left;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * query language left function.
 */
public class LeftQLFunc extends Left implements QueryLangFunction {

    public LeftQLFunc() {
        super();
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.CHOICE_OF_STRING_BYTES;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 2);
        Object[] args = QLFuncUtils.evaluateArgsWithFirstArgNotMissing(evalVisitor, argNodes);
        // A null array means the first argument was missing; in that case the second argument was
        // never evaluated.
        if (args == null) {
            return MissingDatum.VALUE;
        }
        return call(context.getExprLangContext(), args);
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true;
    }

}
