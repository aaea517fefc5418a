/*
 * Infers schemas for the expression nodes inside an MQL function tree, as a base class for
 * visitors that return T. Each visitor keeps its own state: a stack of compatibility-check frames,
 * a stack of clause contexts, a counter of nested conditional visits, and a stack of
 * parameterized-expression names used to detect recursion. The visitELNode variants first call the
 * subclass hook visitELNodeForExternalNodes, then evaluateSchema. evaluateSchema logs errors and
 * returns null, but lets them propagate while a compatibility check or conditional visit is open.
 * Every enter call must be matched by its exit call, in reverse order.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.annotation.AnnotationParamValue;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;
import org.talend.maplang.mql.interpreter.impl.MqlSchemaExpressionEvaluator;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc.AssignFuncAnnotationHandler;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.CustomSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.IterParam;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;

public abstract class AbstractMqlFunctionVisitor<T> implements MqlFunctionsVisitor<T> {

    /**
     * Kind of clause currently being visited, pushed and popped as a stack so nested clauses
     * restore the outer kind on exit.
     */
    protected enum FunctionVisitorContext {
        CONDITION, PARAMETER, EXPRESSION, VARIABLE, PREDICATE, FROM, UNNEST, WHERE, JOIN, JOIN_CONDITION, GROUP_BY_KEY, HAVING, LIMIT, OFFSET, ORDER_BY
    }

    /**
     * One frame per nested compatibility check, recording whether primitive compatibility is
     * forced; the no-argument constructor starts with it off.
     */
    private static class CompatibilityCheckContext {

        private boolean forcePrimitiveCompatibility;

        public CompatibilityCheckContext() {
            this(false);
        }

        public CompatibilityCheckContext(boolean primitiveCompatibility) {
            forcePrimitiveCompatibility = primitiveCompatibility;
        }

        public boolean isForcePrimitiveCompatibility() {
            return forcePrimitiveCompatibility;
        }

        public void setForcePrimitiveCompatibility(boolean primitiveCompatibility) {
            forcePrimitiveCompatibility = primitiveCompatibility;
        }

    }

    protected static final String UNION_ITEM_PATH_PREFIX = "#";

    private MqlInterpreterContext interpreterContext;

    /**
     * A non-empty stack means a compatibility check is open; only the top frame is read or
     * changed.
     */
    private Stack<CompatibilityCheckContext> compatibilityCheckContextStack = new Stack<CompatibilityCheckContext>();

    private Stack<FunctionVisitorContext> functionVisitorContextStack = new Stack<FunctionVisitorContext>();

    /**
     * A counter rather than a flag, so that with nested conditional visits the visit only counts
     * as finished once the outermost one exits.
     */
    private int conditionalFunctionVisitCounter = 0;

    /**
     * Holds lowercased names of the parameterized expressions being expanded; it can be replaced
     * through setVisitedParamExprNames so several visitors share one stack.
     */
    private Stack<String> visitedParamExprNames = new Stack<String>();

    protected AbstractMqlFunctionVisitor(MqlInterpreterContext interpreterContext) {
        this.interpreterContext = interpreterContext;

    }

    protected boolean isCompatibilityCheckInProgress() {
        return !compatibilityCheckContextStack.isEmpty();
    }

    protected void setForcePrimitiveCompatibility(boolean compatible) {
        // Requires an entered compatibility context; on an empty stack peek throws
        // EmptyStackException.
        compatibilityCheckContextStack.peek().setForcePrimitiveCompatibility(compatible);
    }

    protected boolean isForcePrimitiveCompatibility() {
        return compatibilityCheckContextStack.peek().isForcePrimitiveCompatibility();
    }

    protected void enterCompatibilityCheckContext() {
        CompatibilityCheckContext altCheckCtx = new CompatibilityCheckContext();
        compatibilityCheckContextStack.push(altCheckCtx);
    }

    protected void enterCompatibilityCheckContext(boolean forcePrimitiveCompatibility) {
        CompatibilityCheckContext altCheckCtx = new CompatibilityCheckContext(forcePrimitiveCompatibility);
        compatibilityCheckContextStack.push(altCheckCtx);
    }

    protected void exitCompatibilityCheckContext() {
        compatibilityCheckContextStack.pop();
    }

    protected void enterConditionalFunctionVisit() {
        conditionalFunctionVisitCounter++;
    }

    protected boolean isConditionalFunctionVisitInProgress() {
        return conditionalFunctionVisitCounter > 0;
    }

    protected void exitConditionalFunctionVisit() {
        conditionalFunctionVisitCounter--;
    }

    protected DslContent getDslContent() {
        return interpreterContext.getDslContent();
    }

    protected MqlInterpreterContext getInterpreterContext() {
        return interpreterContext;
    }

    /**
     * A fresh evaluator is built for each call, bound to the given input context and the current
     * DSL content.
     */
    protected MqlSchema evaluateSchema(InputSchemaContext inputSchemaContext, ELNode exprNode, SeverityLevel severityLevel) {
        MqlSchemaExpressionEvaluator evalType = new MqlSchemaExpressionEvaluator(getInterpreterContext(), inputSchemaContext);
        evalType.setDslContent(getDslContent());
        MqlSchema schema = null;
        try {
            schema = exprNode.accept(evalType);
        } catch (DSLException e) {
            // simply rethrow so that the context manager handles the
            // situation
            if (isCompatibilityCheckInProgress() || isConditionalFunctionVisitInProgress()) {
                throw e;
            }
            // Outside checks and conditional visits the error takes the caller's severity and is
            // logged, and null is returned, so callers treat null as an error that has already
            // been reported.
            e.updateSeverityLevel(severityLevel);
            interpreterContext.logException(e);
            schema = null;
        }
        return schema;
    }

    protected T visitSingleChild(AbstractMqlFunction mqlFunc) {
        return mqlFunc.getSingleChild().accept(this);
    }

    /**
     * Walks down the single-child chain until it reaches a collect function or a node with no
     * children; if that last node is not a collect function, the cast throws ClassCastException.
     */
    protected AbstractCollectFunction getFirstCollectFunction(AbstractIterFunction iterFunc) {
        AbstractMqlFunction func = iterFunc;
        while (func.hasChildren() && !(func instanceof AbstractCollectFunction)) {
            func = func.getSingleChild();
        }
        return (AbstractCollectFunction) func;
    }

    protected boolean isMapEntryContext(AbstractIterFunction iterFunc) {
        return getFirstCollectFunction(iterFunc).isMapEntries();
    }

    protected boolean isPureAggregationContext(AbstractIterFunction iterFunc) {
        return getFirstCollectFunction(iterFunc) instanceof FullAggregationCollectFunction;
    }

    /**
     * Walks the linked list of iteration parameters and visits only those with an expression
     * source node; the schemas are discarded, so the walk serves only the hook and error logging.
     */
    protected void visitELNode(InputSchemaContext inputSchemaContext, IterParam iterParam, SeverityLevel severityLevel) {
        IterParam param = iterParam;
        while (param != null) {
            if (param.hasExpressionSourceNode()) {
                visitELNodeForExternalNodes(param.getSourceNode());
                evaluateSchema(inputSchemaContext, param.getSourceNode(), severityLevel);
            }
            param = param.next();
        }
    }

    protected MqlSchema visitELNode(InputSchemaContext inputSchemaContext, ELNode node, SeverityLevel severityLevel) {
        visitELNodeForExternalNodes(node);
        // Check type compatibility between variables
        return evaluateSchema(inputSchemaContext, node, severityLevel);
    }

    /**
     * The node is visited only for the hook, inside a VARIABLE context; the schema comes from the
     * interpreter context, which also receives the node when the variable is mutable and looks it
     * up by name alone otherwise.
     */
    protected MqlSchema visitVariableELNode(InputSchemaContext inputSchemaContext, ELNode node, String variable, boolean mutable,
            SeverityLevel severityLevel) {
        enterFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
        visitELNodeForExternalNodes(node);
        exitFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
        // Check type compatibility between variables
        if (mutable) {
            return getInterpreterContext().getVariableSchema(variable, node, inputSchemaContext);
        } else {
            return getInterpreterContext().getVariableSchema(variable, inputSchemaContext);
        }
    }

    /**
     * Same as the previous method, except that a mutable variable's lookup also receives the
     * container schema.
     */
    protected MqlSchema visitVariableELNode(InputSchemaContext inputSchemaContext, MqlSchema containerMqlSchema, ELNode node,
            String variable, boolean mutable, SeverityLevel severityLevel) {
        enterFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
        visitELNodeForExternalNodes(node);
        exitFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
        // Check type compatibility between variables
        if (mutable) {
            return getInterpreterContext().getVariableSchema(variable, containerMqlSchema, node, inputSchemaContext);
        } else {
            return getInterpreterContext().getVariableSchema(variable, inputSchemaContext);
        }
    }

    /**
     * Only the first predicate is evaluated. An integer predicate means indexed access, so the
     * result is an array schema, keeping the variable's schema if it already is one. Any other
     * predicate yields the item schema of a map-entries array, or else a new "entry" record with a
     * string "key" field. With no predicates, an image containing '[' and ending in ']' yields the
     * variable's schema, or a new array schema if that is null or unknown; any other image yields
     * null.
     */
    protected MqlSchema visitVariableHPathNodeWithPredicates(InputSchemaContext inputSchemaContext, String variable,
            HPathNodeWithPredicates hpathNodeWithPredicates, SeverityLevel severityLevel) {
        MqlSchema mqlSchema = getInterpreterContext().getVariableSchema(variable, inputSchemaContext);
        if (hpathNodeWithPredicates.getPredicatesSize() > 0) {
            ELNode elNode = (ELNode) hpathNodeWithPredicates.getPredicates().get(0);
            enterFunctionVisitorContext(FunctionVisitorContext.PREDICATE);
            MqlSchema schema = visitELNode(inputSchemaContext, elNode, severityLevel);
            exitFunctionVisitorContext(FunctionVisitorContext.PREDICATE);
            if (schema == null) {
                // The evaluation error has already been logged
                return null;
            }
            // For example an INTEGER predicate on a variable whose schema is null gives a new
            // ArrayMqlSchema.
            if (schema.getSchemaType().equals(MqlSchema.SchemaType.INTEGER)) {
                if ((mqlSchema != null) && (mqlSchema instanceof ArrayMqlSchema)) {
                    // Preserve the schema with arrays enabled
                } else {
                    // Replace mqlSchema by an array
                    mqlSchema = new ArrayMqlSchema();
                }
            } else {
                ArrayMqlSchema arrayMqlSchema = (mqlSchema instanceof ArrayMqlSchema) ? (ArrayMqlSchema) mqlSchema : null;
                if (arrayMqlSchema != null && arrayMqlSchema.isMapEntries()) {
                    mqlSchema = arrayMqlSchema.getItemSchema();
                } else {
                    // Assume it's a map if the first predicate is not an integer
                    RecordMqlSchema mapMqlSchema = new RecordMqlSchema("entry");
                    mapMqlSchema.addField(new MqlSchemaField("key", "key", MqlSchemaConstants.STRING_SCHEMA));
                    mqlSchema = mapMqlSchema;
                }
            }
        } else { // there can be no predicates
            ELNode singleHPathNode = hpathNodeWithPredicates.getSingleHPathNode();
            String image = singleHPathNode.getImage();
            if (image.contains("[") && image.endsWith("]")) {
                if ((mqlSchema == null) || mqlSchema.isUnknown()) {
                    mqlSchema = new ArrayMqlSchema();
                }
            } else {
                // A path without brackets returns null rather than the variable's schema.
                mqlSchema = null;
            }
        }
        return mqlSchema;
    }

    /**
     * Visits variable expressions, then the having expression, then the order-by expressions, each
     * under its own context and with ERROR severity; visitVariableELNode pushes a second VARIABLE
     * frame inside the one pushed here.
     */
    protected void visitELNodesInGroupByContext(InputSchemaContext inputSchemaContext, AbstractGroupByCollectFunction groupByFunc) {
        if (groupByFunc.hasVarExprs()) {
            for (AbstractGroupByCollectFunction.VarExpr varExpr : groupByFunc.getVarExprs()) {
                enterFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
                visitVariableELNode(inputSchemaContext, varExpr.getExprNode(), varExpr.getVariable(), varExpr.isSet(),
                        SeverityLevel.ERROR);
                exitFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
            }
        }

        if (groupByFunc.hasHavingExprNode()) {
            enterFunctionVisitorContext(FunctionVisitorContext.HAVING);
            visitELNode(inputSchemaContext, groupByFunc.getHavingExprNode(), SeverityLevel.ERROR);
            exitFunctionVisitorContext(FunctionVisitorContext.HAVING);
        }

        if (groupByFunc.hasOrderByExprs()) {
            for (ELNode orderByExprNode : groupByFunc.getOrderByExprNodes()) {
                enterFunctionVisitorContext(FunctionVisitorContext.ORDER_BY);
                visitELNode(inputSchemaContext, orderByExprNode, SeverityLevel.ERROR);
                exitFunctionVisitorContext(FunctionVisitorContext.ORDER_BY);
            }
        }
    }

    /**
     * Hook run on every node just before its schema is evaluated.
     */
    protected abstract void visitELNodeForExternalNodes(ELNode node);

    // Compute a schema and discards the possible exception due to schema
    // resolution issue.
    // The main goal is to be able to use schemas for any further use once built
    protected void updateCustomSchemaIfNeeded(MqlSchema mqlSchema) {
        // Builds only for a schema with no unknown parts and no built schema yet; the interpreter
        // context is cast to SchemaCache, so it must implement that type.
        if (!MqlSchemaUtils.hasUnknown(mqlSchema) && !mqlSchema.hasSchema()) {
            CustomSchemaBuilder<?> customSchemaBuilder = new CustomSchemaBuilder<>(interpreterContext,
                    interpreterContext.getSchemaConfig().getSchemaBuilder(), (SchemaCache) interpreterContext);
            try {
                customSchemaBuilder.buildSchema(mqlSchema);
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Splits the recursive path on dots and grows a buffer one segment at a time. Each time the
     * buffered path resolves to an array that is not a map, that path is recorded, the buffer is
     * reset, and resolution moves into the array's unnest context so later segments are read
     * relative to its items. Example: for "a.b.c" where only "a.b" is an array, the paths are
     * "a.b" and "c"; when there is no such array, nothing is set.
     */
    protected void computeIntermediatePaths(AbstractRecursiveIterFunction recursiveIterFunc,
            InputSchemaContext inputSchemaContext) {
        // Initial path obtained from the source schema
        String recursivePath = recursiveIterFunc.getRecursivePath();

        String[] segments = recursivePath.split("\\.");
        int size = segments.length;

        // Filter out cases where the recursive path points to the root
        if (size > 1) {
            // Need to compute intermediate paths, that is the paths leading to
            // arrays of
            // records to iterate through the recursive path.

            InputSchemaContext intermediateInputCtx = inputSchemaContext;
            List<String> intermediatePaths = new ArrayList<String>();
            StringBuilder buf = new StringBuilder();
            boolean needDot = false;
            for (int index = 0; index < size; index++) {
                String segment = segments[index];
                if (needDot) {
                    buf.append(".");
                }
                buf.append(segment);
                String intermediatePath = buf.toString();
                MqlSchema intermediateSchema = intermediateInputCtx.getSchema(intermediatePath);
                if (intermediateSchema == null) {
                    // An unresolved segment stops the computation; a partial list of paths is
                    // never stored.
                    throw new MqlSchemaException("Cannot determine schema for recursive path " + recursivePath);
                }
                if (MqlSchemaUtils.isArrayNotMap(intermediateSchema)) {
                    // This is an intermediate array item
                    intermediatePaths.add(intermediatePath);
                    buf = new StringBuilder();
                    needDot = false;

                    // The new input context skips the array
                    try {
                        // Errors from entering the array are rethrown with the function's source
                        // range so they point at the query text.
                        intermediateInputCtx = intermediateInputCtx.enterUnnestContext(new IterParam(null, intermediatePath,
                                null));
                    } catch (MqlSchemaException e) {
                        // Trace back the original location
                        throw new MqlSchemaException(e.getMessage(), e, getDslContent(), recursiveIterFunc.getSourceRange());
                    }
                } else {
                    needDot = true;
                }
            }
            if (buf.length() > 0) {
                intermediatePaths.add(buf.toString()); // The remaining path
                                                       // after the last array
            }
            // A single path just repeats the original path, so the function is left unchanged.
            if (intermediatePaths.size() > 1) { // More than the original one
                recursiveIterFunc.setIntermediatePaths(intermediatePaths.toArray(new String[intermediatePaths.size()]));
            }
        }
    }

    protected void enterFunctionVisitorContext(FunctionVisitorContext context) {
        functionVisitorContextStack.push(context);
    }

    protected FunctionVisitorContext getCurrentFunctionVisitorContext() {
        return functionVisitorContextStack.peek();
    }

    /**
     * Compares by identity with the expected context; a mismatch throws IllegalArgumentException
     * after the frame has already been popped.
     */
    protected FunctionVisitorContext exitFunctionVisitorContext(FunctionVisitorContext context) {
        FunctionVisitorContext ctx = functionVisitorContextStack.pop();
        if (ctx != context) {
            throw new IllegalArgumentException();
        }
        return ctx;
    }

    /**
     * Pairs the parameter names declared for name with the given schemas in order, adding each as
     * a field of a new record; parametersSchemas must have at least as many entries as there are
     * names.
     */
    protected RecordMqlSchema buildParemeterizedWithCallCtxSchema(String name, MqlSchema[] parametersSchemas) {
        String[] parameterNames = interpreterContext.getParameterizedWithParameters(name);

        RecordMqlSchema recordSchema = new RecordMqlSchema();
        for (int i = 0; i < parameterNames.length; i++) {
            recordSchema.addField(parameterNames[i], parametersSchemas[i], true);
        }
        return recordSchema;
    }

    protected void setVisitedParamExprNames(Stack<String> visited) {
        visitedParamExprNames = visited;
    }

    protected Stack<String> getVisitedParamExprNames() {
        return visitedParamExprNames;
    }

    /**
     * Matching ignores case because names are lowercased on push; paramExprName must not be null.
     */
    protected boolean isRecursiveCall(String paramExprName) {
        return visitedParamExprNames.stream().anyMatch(n -> n.equals(paramExprName.toLowerCase()));
    }

    protected void enterParamExprCall(String paramExprName) {
        visitedParamExprNames.push(paramExprName.toLowerCase());
    }

    /**
     * Pops the top name whatever the argument, so calls must nest in strict last-in-first-out
     * order.
     */
    protected void exitParamExprCall(String paramExprName) {
        visitedParamExprNames.pop();
    }

    /**
     * Prepares the assign function's annotations, then, for each enabled annotation with a
     * registered handler, passes its parameter values to postMqlSchemaField so the handler can
     * adjust the built field; annotations without a handler are skipped.
     */
    protected void handleAssignFunctionAnnotations(InputSchemaContext inputSchemaContext, AssignFunction assignFunc,
            MqlSchemaField mqlSchemaField) {
        assignFunc.setupAnnotations();
        AbstractMqlFunction.AnnotationEvaluator<AssignFuncAnnotationHandler> evaluator = assignFunc.getAnnotationEvaluator();
        List<MqlAnnotationNode> annotationNodes = assignFunc.getAnnotationNodes();
        for (MqlAnnotationNode annotationNode : annotationNodes) {
            if (evaluator.isEnabled(annotationNode)) {
                Map<String, AnnotationParamValue> parameterValues = evaluator.getParameterValues(annotationNode);
                AssignFuncAnnotationHandler annotationHandler = evaluator.getAnnotationHandler(annotationNode);
                if (annotationHandler != null) {
                    annotationHandler.postMqlSchemaField(inputSchemaContext, assignFunc, mqlSchemaField, parameterValues);
                }
            }
        }
    }

}
