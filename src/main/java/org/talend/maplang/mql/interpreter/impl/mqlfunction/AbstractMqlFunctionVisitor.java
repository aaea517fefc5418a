package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;
import org.talend.maplang.mql.interpreter.impl.MqlSchemaExpressionEvaluator;
import org.talend.maplang.mql.schema.impl.CustomSchemaBuilder;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlUnknownSchemaException;

/**
 * Abstract {@link MqlFunctionsVisitor} implementation used to manage common data and operations.
 *
 * @param <T> visitor return type.
 */
public abstract class AbstractMqlFunctionVisitor<T> implements MqlFunctionsVisitor<T> {
    /**
     * Interpreter context (including schema config and cache).
     */
    private MqlInterpreterContext interpreterContext;

    /**
     * Used to manage automatically incremented array indexes.
     */
    private Map<MainFunction, Integer> arrayIndexCounters = new HashMap<>();

    /**
     * Used to manage nested choice alternatives.
     */
    private Stack<AlternativeCheckContext> alternativeCheckContextStack = new Stack<>();

    /**
     * Constructor.
     *
     * @param interpreterContext interpreter context.
     */
    protected AbstractMqlFunctionVisitor(MqlInterpreterContext interpreterContext) {
        // The schema cache of the context is used in updateCustomSchemaIfNeeded.
        this.interpreterContext = interpreterContext;
    }

    /**
     * Check if a choice alternative check is currently in progress.
     * <b>Note</b>: see {@link #enterCompatibilityCheckContext()}.
     *
     * @return a {@link boolean} value.
     */
    protected boolean isCompatibilityCheckInProgress() {
        // A non-empty stack means at least one choice alternative check, possibly nested, is open.
        // evaluateSchema then rethrows errors instead of logging them.
        return !alternativeCheckContextStack.isEmpty();
    }

    /**
     * Change primitive compatibility mode for current choice alternative check context.
     * <b>Note</b>: see {@link #enterCompatibilityCheckContext()}.
     *
     * @param compatible compatibility status.
     */
    protected void setForcePrimitiveCompatibility(boolean compatible) {
        // Stack.peek throws EmptyStackException when no check is open, so call this only between
        // enterChoiceAlternativeCheck and exitChoiceAlternativeCheck.
        alternativeCheckContextStack.peek().setForcePrimitiveCompatibility(compatible);
    }

    /**
     * Get primitive compatibility mode for current choice alternative check context.
     * <b>Note</b>: see {@link #enterCompatibilityCheckContext()}.
     *
     * @return primitive compatibility mode.
     */
    protected boolean isForcePrimitiveCompatibility() {
        // Same precondition as the setter: an open check is required, otherwise peek throws
        // EmptyStackException.
        return alternativeCheckContextStack.peek().isForcePrimitiveCompatibility();
    }

    /**
     * Enter in a choice alternative check context.
     * <p>Context can be nested.</p>
     */
    protected void enterCompatibilityCheckContext() {
        // Each nested check gets its own context, starting with forcePrimitiveCompatibility false.
        // A flag set in an inner check does not leak into the outer one.
        alternativeCheckContextStack.push(new AlternativeCheckContext());
    }

    /**
     * Enter in a choice alternative check context with the given primitive compatibility mode.
     *
     * @param forcePrimitiveCompatibility primitive compatibility mode.
     */
    protected void enterCompatibilityCheckContext(boolean forcePrimitiveCompatibility) {
        alternativeCheckContextStack.push(new AlternativeCheckContext(forcePrimitiveCompatibility));
    }

    /**
     * Exit from current choice alternative check context.
     */
    protected void exitCompatibilityCheckContext() {
        // Must pair with exactly one enter. An extra exit throws EmptyStackException, and a
        // missing one leaves a check open, so later errors keep being rethrown.
        alternativeCheckContextStack.pop();
    }

    /**
     * Get current DSL content.
     *
     * @return a {@link DslContent} instance.
     */
    protected DslContent getDslContent() {
        return interpreterContext.getDslContent();
    }

    /**
     * Get current interpreter context.
     *
     * @return an {@link MqlInterpreterContext} instance.
     */
    protected MqlInterpreterContext getInterpreterContext() {
        return interpreterContext;
    }

    /**
     * Evaluate inferred schema from an expression node and an input schema.
     * <p>Errors are rethrown during a choice alternative check, otherwise logged with the given severity level.</p>
     *
     * @param inputSchemaContext input schema.
     * @param exprNode ELNode to evaluate.
     * @param severityLevel severity level to use.
     * @return inferred schema, or {@code null} on logged error.
     */
    protected MqlSchema evaluateSchema(InputSchemaContext inputSchemaContext, ELNode exprNode,
            SeverityLevel severityLevel) {
        MqlSchemaExpressionEvaluator evalType = new MqlSchemaExpressionEvaluator(getInterpreterContext(),
                inputSchemaContext);
        evalType.setDslContent(getDslContent());
        MqlSchema schema = null;
        try {
            schema = exprNode.accept(evalType);
        } catch (DSLException e) {
            // During an alternative check the failure propagates to the caller and nothing is
            // logged for that alternative.
            if (isCompatibilityCheckInProgress()) {
                throw e;
            }
            // The exception's own severity is overwritten with the caller's level before logging.
            e.updateSeverityLevel(severityLevel);
            interpreterContext.logException(e);
            // Callers must accept null as the result of a logged error.
            schema = null;
        }
        return schema;
    }

    /**
     * Get result from single children.
     *
     * @param mqlFunc function to visit.
     * @return visitor result.
     */
    protected T visitSingleChild(AbstractMqlFunction mqlFunc) {
        return mqlFunc.getSingleChild().accept(this);
    }

    /**
     * Get upper stream-level first collect function or throw exception.
     * <b>Note:</b> shall be called in context loop function visit.
     *
     * @param fromFunc loop function context.
     * @return a {@link AbstractCollectFunction} instance.
     */
    protected AbstractCollectFunction getFirstCollectFunction(FromFunction fromFunc) {
        AbstractMqlFunction func = fromFunc;
        // Walks down the single-child chain from the loop function and stops at the first collect
        // function or at a function without children.
        while (func.hasChildren() && !(func instanceof AbstractCollectFunction)) {
            func = func.getSingleChild();
        }
        // If the chain ends without a collect function, this cast throws ClassCastException; that
        // is the exception the method contract refers to.
        return (AbstractCollectFunction) func;
    }

    /**
     * Check if current stream is in a map entries collect context.
     * <b>Note:</b> shall be called in context loop function visit.
     *
     * @param fromFunc loop function context.
     * @return {@code true} if map generation is enabled.
     */
    protected boolean isMapEntryContext(FromFunction fromFunc) {
        return getFirstCollectFunction(fromFunc).isMapEntries();
    }

    /**
     * Check if upper stream-level first collect function is a full aggregation collect function.
     *
     * @param fromFunc loop function context.
     * @return a {@link boolean} value.
     */
    protected boolean isPureAggregationContext(FromFunction fromFunc) {
        return getFirstCollectFunction(fromFunc) instanceof FullAggregationCollectFunction;
    }

    /**
     * Get the array index dimension of the current collect function.
     * <b>Note:</b> shall be called in context loop function visit.
     *
     * @param fromFunc loop function context.
     * @return array index dimension, or {@code 0} if collect has no array index.
     */
    protected int getArrayIndexDimension(FromFunction fromFunc) {
        AbstractCollectFunction collectFunc = getFirstCollectFunction(fromFunc);
        // A collect without an array index contributes dimension 0.
        return collectFunc.hasArrayIndex() ? collectFunc.getArrayIndex().getDimension() : 0;
    }

    /**
     * Increment the auto array index counter for current iteration context
     * and return current array index counter.
     * <b>Note:</b> shall be called in context loop function visit.
     *
     * @param fromFunction loop function context.
     * @return auto array index value.
     */
    protected int incrementArrayIndexCounter(FromFunction fromFunction) {
        MainFunction mainFunction = MqlFunctionUtils.getMainFunction(fromFunction);
        int arrayIndexDimension = getArrayIndexDimension(fromFunction);
        // Counters are keyed by the main function, so all loops under the same main function share
        // one counter.
        Integer counter = arrayIndexCounters.get(mainFunction);
        if (counter == null) {
            // The first call stores the dimension itself, even 0. For example, dimension 2 yields
            // 2, and a second call with dimension 2 yields 4.
            counter = Integer.valueOf(arrayIndexDimension);
        } else {
            counter = Integer.valueOf(counter.intValue() + arrayIndexDimension);
        }
        arrayIndexCounters.put(mainFunction, counter);
        return counter.intValue();
    }

    /**
     * Decrement auto array index counter associated to the parent output context.
     * <b>Note:</b> shall be called in context loop function visit.
     *
     * @param fromFunction loop function context.
     */
    protected void decrementArrayIndexCounter(FromFunction fromFunction) {
        MainFunction mainFunction = MqlFunctionUtils.getMainFunction(fromFunction);
        Integer counter = arrayIndexCounters.get(mainFunction);
        // A missing or non-positive counter is left unchanged. Otherwise it is lowered by one.
        if (counter != null && counter.intValue() > 0) {
            counter = Integer.valueOf(counter.intValue() - 1);
            if (counter.intValue() > 0) {
                arrayIndexCounters.put(mainFunction, counter);
            } else {
                // Reaching 0 drops the entry, so getArrayIndexCounter reads 0 and the next
                // increment starts again from the dimension. For example, 1 becomes no entry.
                arrayIndexCounters.remove(mainFunction);
            }
        }
    }

    /**
     * Get the auto array index counter associated to the parent output context.
     * <b>Note:</b> shall be called in context output function visit.
     *
     * @param function any function in output context.
     * @return auto array index counter.
     */
    protected int getArrayIndexCounter(AbstractMqlFunction function) {
        MainFunction mainFunction = MqlFunctionUtils.getMainFunction(function);
        Integer counter = arrayIndexCounters.get(mainFunction);
        // No entry is read as counter 0.
        return counter == null ? 0 : counter.intValue();
    }

    /**
     * Set the auto array index counter associated to the parent output context.
     * <b>Note:</b> shall be called in context output function visit.
     *
     * @param function any function in output context.
     * @param counter value to set.
     */
    protected void setArrayIndexCounter(AbstractMqlFunction function, int counter) {
        MainFunction mainFunction = MqlFunctionUtils.getMainFunction(function);
        // Overwrites unconditionally. Unlike the decrement, a value of 0 keeps an entry in the
        // map.
        arrayIndexCounters.put(mainFunction, counter);
    }


    /**
     * Visit an expression node for external nodes, then evaluate its inferred schema from an input schema.
     *
     * @param inputSchemaContext input schema.
     * @param node ELNode to evaluate.
     * @param severityLevel severity level to use.
     * @return inferred schema.
     */
    protected MqlSchema visitELNode(InputSchemaContext inputSchemaContext, ELNode node, SeverityLevel severityLevel) {
        // External nodes are visited before evaluation, so they are recorded even when evaluation
        // then logs or rethrows an error.
        visitELNodeForExternalNodes(node);
        return evaluateSchema(inputSchemaContext, node, severityLevel);
    }

    /**
     * Visit all expression in group by context.
     *
     * @param inputSchemaContext input schema.
     * @param groupByFunc group by context function.
     */
    protected void visitELNodesInGroupByContext(InputSchemaContext inputSchemaContext,
            AbstractGroupByCollectFunction groupByFunc) {
        // Order is let, set, then having, all at ERROR severity. Inferred schemas are discarded.
        // Inside an alternative check the first failure skips the remaining expressions.
        if (groupByFunc.hasLetExprNodes()) {
            for (ELNode exprNode : groupByFunc.getLetExprNodes()) {
                visitELNode(inputSchemaContext, exprNode, SeverityLevel.ERROR);
            }
        }
        if (groupByFunc.hasSetExprNodes()) {
            for (ELNode exprNode : groupByFunc.getSetExprNodes()) {
                visitELNode(inputSchemaContext, exprNode, SeverityLevel.ERROR);
            }
        }
        if (groupByFunc.hasHavingExprNode()) {
            visitELNode(inputSchemaContext, groupByFunc.getHavingExprNode(), SeverityLevel.ERROR);
        }
    }

    /**
     * Visit expression node to find external nodes.
     *
     * @param node expression to visit.
     */
    protected abstract void visitELNodeForExternalNodes(ELNode node);

    /**
     * Try to build and update custom schema from expression schema inferred.
     *
     * @param mqlSchema schema inferred from expression schema.
     */
    protected void updateCustomSchemaIfNeeded(MqlSchema mqlSchema) {
        // Builds only for schemas with no unknown parts and no schema attached yet. The hasUnknown
        // guard is what the empty catch below relies on.
        if (!MqlSchemaUtils.hasUnknown(mqlSchema) && !mqlSchema.hasSchema()) {
            CustomSchemaBuilder<?> customSchemaBuilder = new CustomSchemaBuilder<>(interpreterContext,
                    interpreterContext.getSchemaConfig().getSchemaBuilder(), interpreterContext.getSchemaCache());
            try {
                customSchemaBuilder.buildSchema(mqlSchema);
            } catch (MqlUnknownSchemaException e) {
                // Does nothing as it is prevented before.
            }
        }
    }

    /**
     * Model of an alternatives checking stack to support nested contexts.
     */
    private static class AlternativeCheckContext {
        /**
         * Tells if primitive types must be forced compatible.
         */
        private boolean forcePrimitiveCompatibility;

        /**
         * Constructor with {@code forcePrimitiveCompatibility=false}.
         */
        public AlternativeCheckContext() {
            // By default primitive types are not forced compatible.
            this(false);
        }

        /**
         * Constructor.
         *
         * @param primitiveCompatibility value for {@link #forcePrimitiveCompatibility}.
         */
        public AlternativeCheckContext(boolean primitiveCompatibility) {
            this.forcePrimitiveCompatibility = primitiveCompatibility;
        }

        /**
         * Check if primitive types must be forced compatible.
         *
         * @return a {@link boolean} value.
         */
        public boolean isForcePrimitiveCompatibility() {
            return forcePrimitiveCompatibility;
        }

        /**
         * Change primitive type compatibility mode.
         *
         * @param primitiveCompatibility value for {@link #forcePrimitiveCompatibility}.
         */
        public void setForcePrimitiveCompatibility(boolean primitiveCompatibility) {
            this.forcePrimitiveCompatibility = primitiveCompatibility;
        }
    }
}
