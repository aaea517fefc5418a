package org.talend.maplang.mql.interpreter.impl.function;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.datum.MissingValueException;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.function.builtin.AbstractDsqlFunction;
import org.talend.maplang.mql.parser.model.AggVariableNode;

public abstract class AbstractAggregationFunction extends AbstractDsqlFunction {

    /**
     * Sentinel object compared by identity. It differs from null and from any value an argument
     * can evaluate to.
     */
    protected final static Object NO_AGG_VALUE = new Object();

    protected AbstractAggregationFunction(String name) {
        super(name);
    }

    protected AbstractAggregationFunction(String name, int defaultNbrOfArguments, String... argumentsTypes) {
        super(name, defaultNbrOfArguments, argumentsTypes);
    }

    public AbstractAggregationFunction(String name, Class<?> resultClass) {
        super(name, resultClass);
    }

    public AbstractAggregationFunction(String name, Class<?> resultClass, int defaultNbrOfArguments, String... argumentsTypes) {
        super(name, resultClass, defaultNbrOfArguments, argumentsTypes);
    }

    public AbstractAggregationFunction(String name, Class<?> resultClass, int defaultNbrOfArguments, int maxNbrOfArguments,
            String... argumentsTypes) {
        super(name, resultClass, defaultNbrOfArguments, maxNbrOfArguments, argumentsTypes);
    }

    public AbstractAggregationFunction(String name, Class<?>[] resultClasses) {
        super(name, resultClasses);
    }

    public AbstractAggregationFunction(String name, Class<?>[] resultClasses, int defaultNbrOfArguments, String... argumentsTypes) {
        super(name, resultClasses, defaultNbrOfArguments, argumentsTypes);
    }

    public AbstractAggregationFunction(String name, Class<?>[] resultClasses, int defaultNbrOfArguments, int maxNbrOfArguments,
            String... argumentsTypes) {
        super(name, resultClasses, defaultNbrOfArguments, maxNbrOfArguments, argumentsTypes);
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.AGGREGATE;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return true;
    }

    /**
     * Always true, so aggregations are evaluated through extendedCall with the unevaluated nodes.
     * The plain call path below rejects them.
     */
    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) {
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }

    @Override
    public boolean isAggregationFunctionWithDefaultResult() {
        return false;
    }

    /**
     * Evaluates every argument node, including the last one, which holds the aggregation variable
     * name. A missing value or unknown path becomes MISSING instead of an error. If any argument
     * ends up missing, the whole call is flagged as a missing-value context.
     */
    protected AggFuncParams checkAggFuncParams(ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        boolean missingValueContext = false;

        Object[] values = new Object[argNodes.length];
        for (int i = 0; i < argNodes.length; i++) {
            try {
                values[i] = argNodes[i].accept(evalVisitor).getValue();
            } catch (MissingValueException | MqlUnknownPathException e) {
                // Use MISSING value like EL one which is not error
                values[i] = MissingDatum.VALUE;
            }
            if (MissingDatum.isMissingValue(values[i]))
                missingValueContext = true;
        }
        // There must be at least one aggregated value plus the trailing variable name. For
        // example, sum(x, "agg") has two values.
        if (values.length < 2) {
            throw new ExprLangFunctionException(Messages.getMessage("AggregationFunction.invalidCall", getName()));
        }
        // Last parms must be a String (aggregation variable)
        checkArgumentClass(values, values.length - 1, String.class);

        // AggFuncParams splits off the last value as the variable name before the subclass
        // validates the rest.
        AggFuncParams aggFuncParams = new AggFuncParams(missingValueContext, values);
        checkAggFuncParams(aggFuncParams);
        return aggFuncParams;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {

        // An aggregation variable node of kind ERROR short-circuits to MISSING. The call counter
        // and the store are left untouched in that case.
        if (hasAggVariableError(argNodes)) {
            return MissingDatum.VALUE;
        }

        // Enter and exit bracket the evaluation so the shared counter tracks how deeply
        // aggregation calls are nested; the exit runs even when an argument check throws.
        enterAggregationCall(context);
        Object aggValue;
        try {
            AggFuncParams aggFuncParams = checkAggFuncParams(evalVisitor, argNodes);

            String aggVariable = aggFuncParams.getAggVariable();
            // The running result lives in the expression store under the variable name. A null lookup
            // means this is the first contributing call.
            aggValue = context.getExprLangContext().getStore().get(aggVariable);
            // When any argument is missing, the stored value is not written. Subclasses may substitute
            // a default, which can receive null if nothing has been aggregated yet.
            if (aggFuncParams.isMissingValueContext()) {
                aggValue = getDefaultMissingValue(aggValue);
            } else {
                Object[] params = aggFuncParams.getParams();
                if (aggValue == null) {
                    aggValue = initAggValue(context, aggVariable, params);
                } else {
                    aggValue = updateAggValue(context, aggVariable, aggValue, params);
                }
                // The store is written back on every non-missing call, so the next call sees the
                // updated value.
                context.getExprLangContext().getStore().put(aggVariable, aggValue);
            }
        } finally {
            exitAggregationCall(context);
        }

        return adaptAggValue(aggValue);
    }

    /**
     * By default, return the aggValue.
     *
     * @param aggValue The aggregation value
     * @return the default missing value
     */
    protected Object getDefaultMissingValue(Object aggValue) {
        return aggValue;
    }

    /**
     * By default, don't change the aggValue.
     *
     * @param aggValue The aggregation value
     * @return the adapted aggregation value
     */
    protected Object adaptAggValue(Object aggValue) {
        return aggValue;
    }

    /**
     * This is a nesting counter kept in the context cache. It starts at 1 on the first entry and
     * is incremented by each nested aggregation call.
     */
    protected void enterAggregationCall(MqlInterpreterContext context) {
        Map<String, Object> cache = context.getExprLangContext().getCache();
        Object aggCallCounter = cache
                .get("org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext.AggregationCallCounter");
        if (aggCallCounter == null) {
            aggCallCounter = 1;
        } else {
            Integer counter = (Integer) aggCallCounter;
            aggCallCounter = counter + 1;
        }
        cache.put("org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext.AggregationCallCounter",
                aggCallCounter);
    }

    /**
     * Decrements the counter. The entry is removed when it reaches zero, so no counter remains in
     * the cache after the outermost call returns.
     */
    protected void exitAggregationCall(MqlInterpreterContext context) {
        Map<String, Object> cache = context.getExprLangContext().getCache();
        Integer aggCallCounter = (Integer) cache
                .get("org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext.AggregationCallCounter");
        aggCallCounter--;
        if (aggCallCounter == 0) {
            cache.remove("org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext.AggregationCallCounter");
        } else {
            cache.put("org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext.AggregationCallCounter",
                    aggCallCounter);
        }
    }

    protected boolean hasAggVariableArgNode(ELNode... argNodes) {
        return Stream.of(argNodes).anyMatch(argNode -> argNode instanceof AggVariableNode);
    }

    /**
     * True when any argument is an aggregation variable node of kind STANDARD.
     */
    protected boolean hasArgNodesForStandard(ELNode... argNodes) {
        return Stream.of(argNodes).anyMatch(
                argNode -> argNode instanceof AggVariableNode && ((AggVariableNode) argNode).getKind() == AggVariableNode.Kind.STANDARD);
    }

    protected boolean hasAggVariableError(ELNode... argNodes) {
        return Stream.of(argNodes).anyMatch(
                argNode -> argNode instanceof AggVariableNode && ((AggVariableNode) argNode).getKind() == AggVariableNode.Kind.ERROR);
    }

    /**
     * Returns an aggregation variable node if there is one, otherwise null. If several exist, none
     * is preferred.
     */
    protected AggVariableNode getAggVarNode(ELNode... argNodes) {
        Optional<ELNode> optionalAggVarNode = Stream.of(argNodes).filter(argNode -> argNode instanceof AggVariableNode).findAny();
        return optionalAggVarNode.isPresent() ? (AggVariableNode) optionalAggVarNode.get() : null;
    }

    /**
     * Check if AggFuncParams is valid. Throw an exception if something is incorrect.
     *
     * @param aggFuncParams the evaluated function parameters
     */
    protected abstract void checkAggFuncParams(AggFuncParams aggFuncParams);

    /**
     * Initialize aggregate value and return it. The parameters are the arguments of the function without the aggregate variable.
     *
     * @param context The MQL context
     * @param aggVariable the aggregation variable
     * @param values function parameters without aggregation variable
     * @return the aggregation value
     */
    protected Object initAggValue(MqlInterpreterContext context, String aggVariable, Object... values) {
        // A missing first value yields null, so the store lookup on the next call reports "not
        // initialized" again.
        return MissingDatum.isMissingValue(values[0]) ? null : values[0];
    }

    /**
     * Update aggregate value and return it. The aggregate value is known as not null when this method is called. The parameters are the
     * arguments of the function without the aggregate variable.
     *
     * @param context The MQL context
     * @param aggVariable the aggregation variable
     * @param aggValue the current aggregate value
     * @param values function parameters without aggregation variable
     * @return the aggregation value
     */
    protected abstract Object updateAggValue(MqlInterpreterContext context, String aggVariable, Object aggValue, Object... values);

    /**
     * Evaluates the first function parameter as a standard function parameter.
     *
     * @param context The MQL context
     * @param evalVisitor The visitor
     * @param argNodes function parameters (with in last the aggregate variable)
     * @return the value of the first parameter, or the missing value
     */
    protected Object evalAggFuncAsStandardFunc(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // Unlike checkAggFuncParams, the exception is passed to handleException before MISSING is
        // substituted. Only the first argument is evaluated.
        Object value = null;
        try {
            value = argNodes[0].accept(evalVisitor).getValue();
        } catch (MissingValueException | MqlUnknownPathException e) {
            handleException(e, context);
            value = MissingDatum.VALUE;
        }
        return value;
    }

    /**
     * Evaluated function parameter as ExprValue. Handle MissingValue.
     *
     * @param context The MQL context
     * @param evalVisitor The visitor
     * @param argNode the function parameter
     * @return ExprValue (can be a Missing one)
     */
    protected ExprValue evalAsExprValue(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode argNode) {
        // The missing value here is an ExprValue from the context factory rather than
        // MissingDatum.VALUE, because callers need an ExprValue.
        ExprValue exprValue = null;
        try {
            exprValue = argNode.accept(evalVisitor);
        } catch (MissingValueException | MqlUnknownPathException e) {
            handleException(e, context);
            exprValue = context.getMqlExprValueFactory().createMissing();
        }
        return exprValue;
    }

    // **** AggFuncParams internal class ****
    public static class AggFuncParams {
        private String aggVariable;
        private Object[] params;
        private boolean missingValueContext;

        /**
         * The last element of parms must be the String variable name, and at least one element is
         * required. For example, (x, 2, "agg") gives params [x, 2] and aggVariable "agg".
         */
        public AggFuncParams(boolean missingValueContext, Object... parms) {
            this.missingValueContext = missingValueContext;
            init(parms);
        }

        private void init(Object... parms) {
            int size = parms.length;
            params = new Object[size - 1];
            System.arraycopy(parms, 0, params, 0, size - 1);
            aggVariable = (String) parms[size - 1];
        }

        public boolean isMissingValueContext() {
            return missingValueContext;
        }

        public String getAggVariable() {
            return aggVariable;
        }

        public Object[] getParams() {
            return params;
        }

    }

    // **** END AggFuncParams internal class ****
}
