/*
 * Implements max for the query interpreter in two modes. With one argument, or with an aggregation
 * variable among the arguments, it is an aggregation that keeps the greatest value seen. With two
 * plain arguments it returns the greater of the two. extendedCall chooses the mode through
 * hasArgNodesForStandard. The aggregation mode goes to the base class, which uses
 * checkAggFuncParams and updateAggValue defined here. In the two-argument form, a missing argument
 * is skipped rather than propagated.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.builtin.Max;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.datum.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.function.AbstractAggregationFunction;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.AggVariableNode;

public class MaxQLFunc extends AbstractAggregationFunction {

    public static final String NAME = "max";

    public MaxQLFunc() {
        super(NAME, RESULT_NUMBER_CLASSES, 1, 2, DselArgType.NUMBER_ARRAY_2);
    }

    /**
     * Outside the query interpreter (in the plain expression language, where this function
     * replaces the built-in one) this is the greater of two values.
     */
    @Override
    public Object call(ExprLangContext context, Object... parms) {
        // A new Max instance is created on each call, and the parameters are passed to it
        // unchanged.
        return new Max().call(context, parms);
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.MATHS;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // A single argument keeps its own schema; two arguments get the schema that
        // MqlSchemaUtils.minMaxOp combines from both.
        if (argSchemas.length == 1) {
            return argSchemas[0];
        }
        return MqlSchemaUtils.minMaxOp(argSchemas[0], argSchemas[1]);
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return argNodes.length == 1 || hasAggVariableArgNode(argNodes);
    }

    @Override
    public QueryLangFunction.FunctionType getFunctionType(ELNode... argNodes) {
        // Aggregating uses are reported as MIXED, so they can still fall back to the standard
        // evaluation in extendedCall.
        return isAggregation(argNodes) ? QueryLangFunction.FunctionType.MIXED : QueryLangFunction.FunctionType.STANDARD;
    }

    @Override
    protected boolean hasArgNodesForStandard(ELNode... argNodes) {
        // Two or more arguments with no aggregation variable among them are also evaluated as a
        // plain function, in addition to whatever the base class accepts.
        return super.hasArgNodesForStandard(argNodes)
                || (!hasAggVariableArgNode(argNodes) && argNodes.length > 1);
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        if (hasArgNodesForStandard(argNodes)) {
            ExprValue exprValue1 = evalAsExprValue(context, evalVisitor, argNodes[0]);
            // If the second argument is an aggregation variable, it is not evaluated; the first
            // argument's value is returned as is.
            if (argNodes[1] instanceof AggVariableNode) {
                return exprValue1.getValue();
            }
            ExprValue exprValue2 = evalAsExprValue(context, evalVisitor, argNodes[1]);
            // If one side is missing, the result is the other side; for example, max(missing, 5)
            // gives 5. Only when both sides are missing is the result the missing marker.
            if (MqlExprValue.isMissing(exprValue1) && MqlExprValue.isMissing(exprValue2)) {
                return MissingDatum.VALUE;
            } else if (MqlExprValue.isMissing(exprValue1)) {
                return exprValue2.getValue();
            } else if (MqlExprValue.isMissing(exprValue2)) {
                return exprValue1.getValue();
            }
            return Max.getResult(exprValue1, exprValue2);
        }
        return super.extendedCall(context, evalVisitor, argNodes);
    }

    @Override
    protected void checkAggFuncParams(AggFuncParams aggFuncParams) {
        checkNbrOfArguments(aggFuncParams.getParams(), 1);
        // In a missing-value context the Number check is skipped, so a missing input is not
        // rejected for its class.
        if (!aggFuncParams.isMissingValueContext()) {
            checkArgumentClass(aggFuncParams.getParams(), 0, Number.class);
        }
    }

    @Override
    protected Object updateAggValue(MqlInterpreterContext context, String aggVariable, Object aggValue, Object... values) {
        ExprValue value1 = exprValue(context.getExprLangContext(), aggValue);
        ExprValue value2 = exprValue(context.getExprLangContext(), values[0]);
        // The running value wins ties and keeps its place unless the input is larger. With 7 held,
        // an input of 3 or 7 keeps 7, and an input of 9 replaces it.
        if (value1.compareTo(ELNodeType.GREATER_OR_EQUAL, value2)) {
            return aggValue;
        } else {
            return values[0];
        }
    }
}
