/*
 * Shared helpers for the function tree: finding the root main function by walking parent links,
 * turning limit and offset expressions into non-negative longs, and deciding whether an expression
 * holds an aggregation function call. The limit and offset helpers never throw for a bad value.
 * They log an MqlFunctionException on the context and return null, and OffsetFunction then passes
 * its stream on unskipped. The aggregation check stores its answer on the ELNode as a tag, so
 * later calls on the same node skip the tree walk.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.parser.MqlConstants;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;

public class MqlFunctionUtils {

    /**
     * Recursion climbs one parent per call until it reaches a MainFunction. It returns null when
     * the parent chain ends without one.
     */
    public static MainFunction getMainFunction(AbstractMqlFunction function) {
        if (function instanceof MainFunction) {
            return (MainFunction) function;
        }
        return function.hasParent() ? getMainFunction(function.getParent()) : null;
    }

    public static Long getLimitValue(MqlInterpreterContext context, ELNode limitExprNode, MqlDatum datum) {
        // The expression is evaluated with the given datum in scope, so the limit is computed
        // against whatever datum the caller passes.
        Object value = context.evalExpr(limitExprNode, new ExprEvalContext(datum));
        // A null or missing result returns null without logging anything. An unconvertible or
        // negative value also returns null, but that case is logged.
        if (value != null && !MissingDatum.isMissingValue(value)) {

            Long limitValue;
            try {
                limitValue = context.getMqlExprValueFactory().create(value).longValue();
            } catch (DSLException ex) {
                context.logException(new MqlFunctionException(
                        Messages.getMessage("MqlFunction.invalidValue", MqlConstants.LIMIT), ex));
                return null;
            }

            // Zero passes this check, so a limit of 0 returns 0. A value of -1 logs negativeValue
            // and returns null.
            if (limitValue < 0) {
                context.logException(new MqlFunctionException(
                        Messages.getMessage("MqlFunction.negativeValue", MqlConstants.LIMIT)));
                return null;
            }

            return limitValue;
        }

        return null;
    }

    public static Long getOffsetValue(MqlInterpreterContext context, ELNode offsetExprNode, MqlDatum datum) {
        // Mirrors getLimitValue step for step; only the constant passed to the messages differs.
        Object value = context.evalExpr(offsetExprNode, new ExprEvalContext(datum));
        if (value != null && !MissingDatum.isMissingValue(value)) {

            Long offsetValue;
            try {
                offsetValue = context.getMqlExprValueFactory().create(value).longValue();
            } catch (DSLException ex) {
                context.logException(new MqlFunctionException(
                        Messages.getMessage("MqlFunction.invalidValue", MqlConstants.OFFSET), ex));
                return null;
            }

            if (offsetValue < 0) {
                context.logException(new MqlFunctionException(
                        Messages.getMessage("MqlFunction.negativeValue", MqlConstants.OFFSET)));
                return null;
            }

            return offsetValue;
        }

        return null;
    }

    public static boolean isAggregationContext(MqlInterpreterContext interpreterContext, ELNode elNode) {
        // Tags cached by an earlier call short-circuit the walk. aggCtx is checked first, so if a
        // node somehow carries both tags, true wins.
        if (elNode.hasTag("aggCtx")) {
            return true;
        }

        if (elNode.hasTag("noAggCtx")) {
            return false;
        }

        // The walk answers true as soon as the context reports a visited function call as an
        // aggregation. Any other call falls back to the base visitor's handling.
        BaseBooleanExprModelVisitor aggFuncVisitor = new BaseBooleanExprModelVisitor() {

            @Override
            public Boolean visitFunctionCall(ELNode functionNode) {
                if (interpreterContext.isAggregationFunction(functionNode)) {
                    return true;
                }
                return super.visitFunctionCall(functionNode);
            }

        };
        aggFuncVisitor.setDslContent(interpreterContext.getDslContent());
        boolean aggCtx = elNode.accept(aggFuncVisitor);
        // Exactly one tag is added per computation, so the next call on this node returns at one
        // of the two checks above.
        if (aggCtx) {
            elNode.addTag("aggCtx");
        } else {
            elNode.addTag("noAggCtx");
        }
        return aggCtx;
    }
}
