/*
 * Implements the query aggregation "last": of the values fed to it, it keeps the latest one that
 * is present, not missing and not blank as a string. The function type is always MIXED. When
 * hasArgNodesForStandard accepts the argument nodes, extendedCall evaluates them as a plain
 * function instead of going through the base class aggregation.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.Objects;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.function.AbstractAggregationFunction;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * query language last function.
 */
public class Last extends AbstractAggregationFunction {

    public static final String NAME = "last";

    public Last() {
        super(NAME, RESULT_ANY_CLASS, 1, new String[] { "any" });
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // The result has the same schema as the single argument.
        return argSchemas[0];
    }

    @Override
    public QueryLangFunction.FunctionType getFunctionType(ELNode... argNodes) {
        return QueryLangFunction.FunctionType.MIXED;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        if (hasArgNodesForStandard(argNodes)) {
            return evalAggFuncAsStandardFunc(context, evalVisitor, argNodes);
        }
        return super.extendedCall(context, evalVisitor, argNodes);
    }

    @Override
    protected void checkAggFuncParams(AggFuncParams aggFuncParams) {
        checkNbrOfArguments(aggFuncParams.getParams(), 1);
    }

    @Override
    protected Object updateAggValue(MqlInterpreterContext context, String aggVariable, Object aggValue, Object... values) {
        // A candidate replaces the running value only if it is non-null, is not the missing marker
        // and has a non-empty string form. For the inputs "a", "" and null in that order, the
        // result stays "a".
        if (Objects.nonNull(values[0]) && !MissingDatum.isMissingValue(values[0])
                && Objects.toString(values[0]).length() > 0) {
            return values[0];
        }
        return aggValue;
    }

    @Override
    protected Object getDefaultMissingValue(Object value) {
        return value;
    }

}
