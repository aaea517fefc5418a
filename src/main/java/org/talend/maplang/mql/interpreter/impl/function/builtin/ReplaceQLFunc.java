/*
 * Adapts the expression-language replace function to the query interpreter. needExtendedCall
 * answers true, so evaluation is routed to extendedCall. That method checks that three to five
 * arguments are given, evaluates them through QLFuncUtils, and passes the values to the inherited
 * call. The result is declared as a string, and the function is never an aggregation.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.builtin.Replace;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * query language replace function.
 */
public class ReplaceQLFunc extends Replace implements QueryLangFunction {

    public ReplaceQLFunc() {
        super();
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // The argument schemas are not consulted, so the declared result is a string schema for
        // any input.
        return MqlSchemaConstants.STRING_SCHEMA;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // Between three and five arguments are accepted.
        checkNbrOfArguments(argNodes, 3, 5);
        // A missing first argument gives MissingDatum.VALUE, and the other arguments are then
        // never evaluated.
        Object[] args = QLFuncUtils.evaluateArgsWithFirstArgNotMissing(evalVisitor, argNodes);
        // A null array signals a missing first argument, so the missing value is returned without
        // calling replace.
        if (args == null) {
            return MissingDatum.VALUE;
        }
        // The inherited call receives the expression-language context from the query context, with
        // the values in argument order.
        return call(context.getExprLangContext(), args);
    }

}
