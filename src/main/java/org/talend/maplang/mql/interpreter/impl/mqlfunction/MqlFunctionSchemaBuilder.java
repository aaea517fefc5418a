/*
 * Computes the output schema of a tree of MQL query functions by walking it as a visitor, and
 * checks the EL expressions each function holds against the current input schema along the way.
 * Two pieces of mutable state travel with the walk. mqlSchemaBuilder receives record, field and
 * array events, and it is swapped for a fresh builder whenever a sub-tree must yield a standalone
 * schema. inputSchemaContext is replaced by from, unnest, join and group-by functions, and callers
 * save and restore it around siblings. Sibling schemas are combined with MqlSchemaMergeStrategy,
 * and parameterized-with calls found inside expressions are built recursively and stored in the
 * context's schema registry.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;
import org.talend.maplang.mql.schema.impl.AbstractMqlSchema;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.ChoiceMqlSchema;
import org.talend.maplang.mql.schema.impl.InternalMqlSchemaBuilder;
import org.talend.maplang.mql.schema.impl.MqlSchemaCompatibility;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;
import org.talend.maplang.mql.schema.impl.MqlSchemaMergeStrategy;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;
import org.talend.maplang.common.NullProgressMonitor;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaRegistry;
import org.talend.maplang.mql.parser.MqlConstants;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;

/**
 * Each visit method returns the schema computed for the visited function, and most of them also
 * store it on that function through setOutputMqlSchema.
 */
public class MqlFunctionSchemaBuilder extends AbstractMqlFunctionVisitor<MqlSchema> {
    /**
     * Receives the enter/exit events that shape the schema being built at the current level;
     * methods that build child schemas separately save it, install a new builder, and put the
     * saved one back afterwards.
     */
    private InternalMqlSchemaBuilder mqlSchemaBuilder;
    /**
     * Shared merger used to combine the schemas of siblings such as conditional branches and array
     * or union items.
     */
    private MqlSchemaMergeStrategy mergeStrategy;

    /**
     * Input schema that expressions are checked against; enter*Context calls replace it with a
     * narrower context, and callers that visit several children restore the saved value after each
     * one.
     */
    private InputSchemaContext inputSchemaContext;

    /**
     * Created lazily on the first parameterized-with record, then grows for the life of this
     * builder, so generated names stay unique across every record it visits.
     */
    private Set<String> paramWithRecordNames; // keep track of registered record names

    /**
     * Wraps the raw input schema in a new input context; the builder and the merge strategy share
     * the same interpreter context.
     */
    public MqlFunctionSchemaBuilder(MqlInterpreterContext interpreterContext, MqlSchema inputMqlSchema) {
        super(interpreterContext);
        this.mqlSchemaBuilder = new InternalMqlSchemaBuilder(interpreterContext);
        this.mergeStrategy = new MqlSchemaMergeStrategy(interpreterContext);
        this.inputSchemaContext = new InputSchemaContext(interpreterContext, inputMqlSchema);
    }

    /**
     * Reuses an existing input context as is, so the walk starts from whatever state that context
     * already holds.
     */
    public MqlFunctionSchemaBuilder(MqlInterpreterContext interpreterContext, InputSchemaContext inputSchemaContext) {
        super(interpreterContext);
        this.mqlSchemaBuilder = new InternalMqlSchemaBuilder(interpreterContext);
        this.mergeStrategy = new MqlSchemaMergeStrategy(interpreterContext);
        this.inputSchemaContext = inputSchemaContext;
    }

    protected InternalMqlSchemaBuilder getMqlSchemaBuilder() {
        return mqlSchemaBuilder;
    }


    protected InputSchemaContext getInputSchemaContext() {
        return inputSchemaContext;
    }

    protected void setInputSchemaContext(InputSchemaContext inputSchemaContext) {
        this.inputSchemaContext = inputSchemaContext;
    }

    /**
     * Same as the overload below, with a monitor that reports nothing.
     */
    public MqlSchema buildSchema(MainFunction mainFunction) {
        return buildSchema(mainFunction, new NullProgressMonitor());
    }

    /**
     * Opens an indeterminate task (total work -1) and dispatches on the main function; done() sits
     * in finally so the monitor is closed even when building throws.
     */
    public MqlSchema buildSchema(MainFunction mainFunction, ProgressMonitor monitor) {
        monitor.beginTask(Messages.getMessage("MqlFunction.buildOutputSchema"), -1);
        try {
            return mainFunction.accept(this);
        } finally {
            monitor.done();
        }
    }

    /**
     * Used by functions whose schema is exactly their child's schema: the child's result is stored
     * on the parent unchanged.
     */
    protected MqlSchema visitSingleChildAndSet(AbstractMqlFunction mqlFunc) {
        MqlSchema mqlSchema = mqlFunc.getSingleChild().accept(this);
        mqlFunc.setOutputMqlSchema(mqlSchema);
        return mqlSchema;
    }


    @Override
    public MqlSchema visitRoot(MainFunction mainFunction) {
        return visitSingleChildAndSet(mainFunction);
    }

    /**
     * Probes increasing indexes until a free name is found and reserves it, so for "p" the first
     * call returns "p_record_1" and the second returns "p_record_2".
     */
    private String getUniqueParamWithRecordName(String paramWithName) {
        if (paramWithRecordNames == null) {
            paramWithRecordNames = new HashSet<String>();
        }
        int index = 1;
        String name = paramWithName + "_record_" + index;
        while (paramWithRecordNames.contains(name)) {
            index++;
            name = paramWithName + "_record_" + index;
        }
        paramWithRecordNames.add(name);
        return name;
    }

    /**
     * Builds a record by entering it on the builder, adding one field per AssignFunction child,
     * and exiting it. Let and set children add no field and are visited only for their checks and
     * context effects. Inside a parameterized-with main function the record gets a generated
     * unique name; otherwise the name passed is null.
     */
    @Override
    public MqlSchema visitRecord(RecordFunction recordFunction) {
        // enter record
        String recordName = null;
        MainFunction mainFunction = MqlFunctionUtils.getMainFunction(recordFunction);
        if (mainFunction.isParameterizedWith()) {
            recordName = getUniqueParamWithRecordName(mainFunction.getParameterizedWithName());
        }

        mqlSchemaBuilder.enterRecord(recordName);

        // Saved so that every child starts from the same input context, whatever a previous child
        // (a let, for example) changed.
        InputSchemaContext currentInputSchemaCtx = inputSchemaContext;

        for (int i = 0; i < recordFunction.getChildrenSize(); i++) {
            AbstractMqlFunction mqlFunc = recordFunction.getChild(i);
            // handle only assignment to the corresponding input value
            if (mqlFunc instanceof AssignFunction) {
                // enter field
                AssignFunction assignFunc = (AssignFunction) mqlFunc;
                String targetName = assignFunc.getTargetName();
                // The unescaped form is passed as the original name only when the target name is
                // escaped; plain names pass null.
                String originalName = DslEscapeUtils.isEscaped(targetName) ? DslEscapeUtils.unescape(targetName) : null;
                mqlSchemaBuilder.enterField(targetName, originalName, true);
                try {
                    // only register new output element for top-level record
                    if (recordFunction.hasMainFunctionParent()) {
                        getInterpreterContext().enterOutputElement(targetName);
                    }
                    assignFunc.accept(this);
                } finally {
                    if (recordFunction.hasMainFunctionParent()) {
                        getInterpreterContext().exitOutputElement();
                    }
                }
                // exit field
                mqlSchemaBuilder.exitField();
            } else if (mqlFunc instanceof AbstractLetFunction) {
                // A let with a child is visited fully; a childless let only has its expression
                // checked, at ERROR severity.
                if (mqlFunc.hasSingleChild()) {
                    visitLet((AbstractLetFunction) mqlFunc);
                } else {
                    // check / validate the corresponding EL expression node
                    visitELNode(inputSchemaContext, ((AbstractLetFunction) mqlFunc).getExprNode(), SeverityLevel.ERROR);
                }
            } else if (mqlFunc instanceof AbstractSetFunction) {
                // Same split as for let: a full visit with a child, otherwise only the expression
                // check.
                if (mqlFunc.hasSingleChild()) {
                    visitSet((AbstractSetFunction) mqlFunc);
                } else {
                    // check / validate the corresponding EL expression node
                    visitELNode(inputSchemaContext, ((AbstractSetFunction) mqlFunc).getExprNode(), SeverityLevel.ERROR);
                }
            }
            // Restore inputSchemaContext, otherwise AssignFuntion variable is never removed from context.
            inputSchemaContext = currentInputSchemaCtx;
        }

        // exit record
        RecordMqlSchema recordMqlSchema = mqlSchemaBuilder.exitRecord();
        // The record returned by exitRecord holds every field added between enterRecord and this
        // point.
        recordFunction.setOutputMqlSchema(recordMqlSchema);
        return recordMqlSchema;
    }

    @Override
    public MqlSchema visitAssign(AssignFunction assignFunc) {
        // An assignment's schema is the schema of its single value child.
        return visitSingleChildAndSet(assignFunc);
    }

    /**
     * Visits all children and merges the intermediate schemas.
     *
     * @param function the function node
     */
    protected MqlSchema visitChildren(AbstractMqlFunction function) {
        // Each child below is built with its own fresh builder so its events do not land in the
        // parent's schema; the parent builder is put back after the loop.
        InternalMqlSchemaBuilder mainBuilder = mqlSchemaBuilder;
        MqlSchema mqlSchema = null;
        for (int i = 0; i < function.getChildrenSize(); i++) {
            // visit a new MqlSchema
            mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
            AbstractMqlFunction childFunc = function.getChild(i);
            MqlSchema childMqlSchema = childFunc.accept(this);
            // The first child's schema seeds the result. After that, a CHOICE result gets the
            // child appended as another alternative in a new builder whose root becomes the
            // result, and any other result is merged with the child through the merge strategy.
            if (mqlSchema == null) {
                mqlSchema = childMqlSchema;
            } else if (mqlSchema.getSchemaType() == MqlSchema.SchemaType.CHOICE) {
                // append in Choice type
                InternalMqlSchemaBuilder builder = new InternalMqlSchemaBuilder(getInterpreterContext());
                ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
                mergeStrategy.mergeInChoice(choiceSchema, childMqlSchema, builder);
                mqlSchema = builder.getRootMqlSchema();
            } else {
                mqlSchema = mergeStrategy.merge(mqlSchema, childMqlSchema, true);
            }
        }
        // After restoring the parent builder, the merged schema is replayed into it; with no
        // children the schema stays null and null is what is replayed and returned.
        mqlSchemaBuilder = mainBuilder;
        // visit parent mqlSchema so that mqlSchemaListener will receive
        // events to build its schema properly
        mqlSchemaBuilder.visitSchema(mqlSchema);
        function.setOutputMqlSchema(mqlSchema);
        return mqlSchema;
    }

    /**
     * Every condition is checked at ERROR severity against the current input, then the branches'
     * schemas are merged as alternatives by visitChildren.
     */
    @Override
    public MqlSchema visitConditional(ConditionalFunction conditionalFunction) {
        // visit / check nodes of all conditions
        List<ELNode> conditionNodes = conditionalFunction.getConditionNodes();
        for (ELNode conditionNode : conditionNodes) {
            visitELNode(inputSchemaContext, conditionNode, SeverityLevel.ERROR);
        }
        return visitChildren(conditionalFunction);
    }

    @Override
    public MqlSchema visitExpression(ExpressionEvalFunction exprEvalFunc) {
        // Checked at FATAL severity; when no schema comes back, nothing is stored on the function
        // and null is returned.
        MqlSchema exprSchema = visitELNode(inputSchemaContext, exprEvalFunc.getExprNode(), SeverityLevel.FATAL);
        MqlSchema schema = null;
        if (exprSchema != null) {
            // visit a copy so that the builder does not change the parent of the original expression schema
            schema = mqlSchemaBuilder.visitSchema(exprSchema.copy());
            updateCustomSchemaIfNeeded(schema);
            exprEvalFunc.setOutputMqlSchema(schema);
        }
        return schema;
    }

    @Override
    public MqlSchema visitFrom(FromFunction fromFunc) {

        MqlSchema outputMqlSchema = null;
        // Map-entry contexts cannot combine with aggregation or with array indexes; both
        // combinations are rejected below before anything is built.
        boolean mapEntryContext = isMapEntryContext(fromFunc);
        boolean enteredArray = false;

        boolean pureAggregationContext = isPureAggregationContext(fromFunc);
        if (mapEntryContext && pureAggregationContext) {
            // should throw exception if its array contains collectFunction
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.aggregationNotSupportedInMapEntryContext"));
        }

        // NOTE: must be done before evaluating source node because it must be set before calling
        // incrementArrayIndexCounter() if source node contains other called aggregate FunctionCallNode(s) !!!
        int arrayIndexCounter = incrementArrayIndexCounter(fromFunc);
        // The counter is checked only after the increment, so any positive value here rejects a
        // map-entry from.
        if (mapEntryContext && arrayIndexCounter > 0) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.arrayIndexNotSupportedInMapEntryContext"));
        }

        // For example, a counter of 2 sets a wrapper count of 2 on the first collect function, and
        // no array is entered in the builder for this from.
        if (arrayIndexCounter > 0) {
            // NOTE: don't call setArrayWrapperCount() directly on FromFunction to correctly handle fixed enclosing
            // and pass-through array wrapper counts
            getFirstCollectFunction(fromFunc).setArrayWrapperCount(arrayIndexCounter);
        }

        // A new array level is opened only for a non-aggregating from whose counter is 0;
        // enteredArray remembers this so the matching exitArray runs below.
        if (!pureAggregationContext) {
            if (arrayIndexCounter == 0) {
                mqlSchemaBuilder.enterArray();
                enteredArray = true;
            }
        }

        // Undoes the increment above; the value already read stays in arrayIndexCounter for the
        // rest of this method.
        decrementArrayIndexCounter(fromFunc);

        // The source expression is checked in the outer context, before the context is narrowed to
        // the iterated items.
        if (fromFunc.hasExpressionSourceNode()) {
            // NOTE: use FATAL since "curProduct" could be an array and we cannot compare to numbers !
            visitELNode(inputSchemaContext, fromFunc.getSourceNode(), SeverityLevel.FATAL);
        }

        try {
            // The narrowed context is not restored here; callers that visit siblings put the saved
            // context back. A schema error is rethrown with the DSL content and the source range
            // so the report points at the from source.
            inputSchemaContext = inputSchemaContext.enterFromContext(fromFunc.getSourceNode(), fromFunc.getSourcePath(), fromFunc.getAlias());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(), fromFunc.getSourceRange());
        }

        // The child is built against the narrowed input; when an array was entered, exitArray
        // returns the array wrapping what the child built, and that array replaces the child's
        // schema.
        outputMqlSchema = fromFunc.getSingleChild().accept(this);
        if (enteredArray) {
            outputMqlSchema = mqlSchemaBuilder.exitArray();

            if (mapEntryContext) {
                // A map-entry array must have map-shaped items; it is then flagged so it is
                // treated as map entries rather than a plain list.
                if (!MqlSchemaUtils.isMap(outputMqlSchema, false)) {
                    throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidMapEntry", outputMqlSchema));
                }
                // mark this array as being map entries
                ArrayMqlSchema arraySchema = (ArrayMqlSchema) outputMqlSchema;
                arraySchema.setMapEntries(true);
            }
        }

        fromFunc.setOutputMqlSchema(outputMqlSchema);
        return outputMqlSchema;
    }

    /**
     * Like visitFrom, but opens no array level, uses no index counter and applies no map-entry
     * rules; the unnest context stays in place while the child is visited.
     */
    @Override
    public MqlSchema visitUnnest(UnnestFunction unnestFunc) {

        if (unnestFunc.hasExpressionSourceNode()) {
            // NOTE: use FATAL since "curProduct" could be an array and we cannot compare to numbers !
            visitELNode(inputSchemaContext, unnestFunc.getSourceNode(), SeverityLevel.FATAL);
        }

        try {
            inputSchemaContext = inputSchemaContext.enterUnnestContext(unnestFunc.getSourceNode(), unnestFunc.getSourcePath(), unnestFunc.getAlias());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(), unnestFunc.getSourceRange());
        }

        return visitSingleChild(unnestFunc);
    }

    @Override
    public MqlSchema visitIndex(IndexFunction indexFunc) {
        // An index function adds nothing of its own; its schema is the child's.
        return visitSingleChild(indexFunc);
    }

    /**
     * The expression is checked at ERROR severity in the current context before the child is
     * built.
     */
    @Override
    public MqlSchema visitLet(AbstractLetFunction letFunction) {
        // visit / check node of "let bool" or "let/value" expression
        visitELNode(inputSchemaContext, letFunction.getExprNode(), SeverityLevel.ERROR);
        return visitSingleChild(letFunction);
    }

    /**
     * Mirrors visitLet: the expression is checked at ERROR severity, then the child's schema is
     * returned.
     */
    @Override
    public MqlSchema visitSet(AbstractSetFunction setFunction) {
        // visit / check node of "set bool" or "set/value" expression
        visitELNode(inputSchemaContext, setFunction.getExprNode(), SeverityLevel.ERROR);
        return visitSingleChild(setFunction);
    }

    /**
     * Overriden to visit any nested sub-queries -> type must be calculated and must be checked.
     */
    @Override
    protected void visitELNodeForExternalNodes(ELNode node) {
        // tags
        if (node.hasTags("noSubQuery", "noArrayPredicate", "noParamWithCall")) {
            // no more child to visit (stop search in sub-queries, predicates, etc.)
            return;
        }
        // The ALL policy visits every branch of a conditional expression, since sub-queries can
        // sit in any operand, including inside BETWEEN.
        BaseBooleanExprModelVisitor externalNodeVisitor = new BaseBooleanExprModelVisitor(
                BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL /* NOTE: could be inside BETWEEN operator */) {
            @Override
            public Boolean visitExternal(ELNode externalNode) {
                // sub-query ?
                if (externalNode instanceof SubQueryELNode) {
                    // The sub-query is built with a fresh builder so its fields do not leak into
                    // the enclosing schema; the value returned by accept is not used here.
                    SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;

                    // NOTE: save context variable because subquery can change current context (new builder and new
                    // schema split)
                    InputSchemaContext currentInputSchemaCtx = inputSchemaContext;

                    InternalMqlSchemaBuilder mainBuilder = mqlSchemaBuilder;
                    mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                    subQueryELNode.getFunction().accept(MqlFunctionSchemaBuilder.this);
                    mqlSchemaBuilder = mainBuilder;

                    // Restore inputSchemaContext
                    inputSchemaContext = currentInputSchemaCtx;
                } else if (externalNode instanceof HPathNodeWithPredicates) {
                    // Predicates are walked by this same visitor, so sub-queries and
                    // parameterized-with calls nested in them are handled too.
                    HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) externalNode;
                    // array/map predicates ?
                    List<ELNode> predicates = hPathNodeWithPredicates.getPredicates();
                    for (ELNode predicate : predicates) {
                        predicate.accept(this);
                    }
                } else if (externalNode instanceof MqlParameterizedWithCallNode) {
                    // Handled only when the call is bound to a function. The parameter schemas are
                    // computed first, then the function is built in a call context made from them,
                    // and its output schema is registered under the call's schema id.
                    MqlParameterizedWithCallNode paramWithCallNode = (MqlParameterizedWithCallNode) externalNode;
                    if (paramWithCallNode.hasFunction()) {
                        String name = paramWithCallNode.getName();
                        String paramSchemaId = getInterpreterContext().getParameterizedWithMqlSchemaId(name);

                        // visit EL nodes of parameters to get their schema
                        ELNode[] paramNodes = paramWithCallNode.getParameterNodes();
                        MqlSchema[] paramSchemas = new MqlSchema[paramNodes.length];
                        InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
                        // Each parameter is checked at FATAL severity from the same starting
                        // context, which is restored after every parameter.
                        for (int i = 0; i < paramNodes.length; i++) {
                            paramSchemas[i] = visitELNode(inputSchemaContext, paramNodes[i], SeverityLevel.FATAL);
                            // Restore inputSchemaContext, keeping same input as current one
                            inputSchemaContext = currentInputSchemaCtx;
                        }

                        InternalMqlSchemaBuilder mainBuilder = mqlSchemaBuilder;
                        mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());

                        // build schema of parameterizedWith query function
                        inputSchemaContext = inputSchemaContext.enterParameterizedWithCallContext(name, paramSchemas);
                        paramWithCallNode.setParametersSchema((RecordMqlSchema) inputSchemaContext.getMqlSchema());

                        paramWithCallNode.getFunction().accept(MqlFunctionSchemaBuilder.this);

                        // name functionMqlSchema with parameterizedWithName to determine which nested custom function it
                        // is
                        AbstractMqlSchema functionMqlSchema = (AbstractMqlSchema) paramWithCallNode.getFunction().getOutputMqlSchema();
                        functionMqlSchema.setName(name);

                        // Put function mql schema in a registry
                        MqlSchema registeredMqlSchema = registerParameterizedWithMqlSchema(name, paramSchemaId, functionMqlSchema);

                        // if differs from previous registration, we should redo the check as now we know the
                        // custom function output type
                        if (!(registeredMqlSchema.equals(functionMqlSchema))) {
                            // check the parameterizedWith function against the registered schema
                            MqlFunctionSchemaChecker checker = new MqlFunctionSchemaChecker(getInterpreterContext(), inputSchemaContext, registeredMqlSchema);
                            // When the registered schema differs, the function is checked again
                            // against it, still in the call context; the builder and context are
                            // restored afterwards.
                            checker.checkSchema(paramWithCallNode.getFunction());
                        }
                        mqlSchemaBuilder = mainBuilder;
                        // Restore inputSchemaContext
                        inputSchemaContext = currentInputSchemaCtx;
                    }
                }
                // Continues into the external node's children, so calls nested inside calls are
                // also reached.
                return super.visitExternal(externalNode);
            }
        };
        node.accept(externalNodeVisitor);
    }

    /**
     * Keeps one schema per id in the registry. An empty slot takes the incoming schema. When both
     * schemas are known, incompatible ones are merged, renamed and registered again, while
     * compatible ones leave the entry unchanged. A known incoming schema replaces an unknown
     * registered one, and an unknown incoming schema leaves the entry as it is. The schema now
     * associated with the id is returned.
     */
    protected MqlSchema registerParameterizedWithMqlSchema(String name, String id, MqlSchema mqlSchema) {
        MqlSchemaRegistry mqlSchemaRegistry = getInterpreterContext().getMqlSchemaRegistry();
        MqlSchema registeredMqlSchema = mqlSchemaRegistry.get(id);
        if (registeredMqlSchema == null) {
            registeredMqlSchema = mqlSchema;
            mqlSchemaRegistry.register(id, registeredMqlSchema);
        } else {
            // compare incoming schema is compatible
            if (!MqlSchemaUtils.isUnknown(registeredMqlSchema) && !MqlSchemaUtils.isUnknown(mqlSchema)) {
                // Unknown types are accepted as compatible, and values are not matched against
                // choice alternatives.
                MqlSchemaCompatibility compatibility = new MqlSchemaCompatibility(true /* allowUnknownType */);
                compatibility.setCheckValueAgainstChoice(false);
                if (!compatibility.areCompatible(registeredMqlSchema, mqlSchema)) {
                    // we will use merge strategy to merge the incoming schema, this schema should be used by all
                    // paramWith relevant expressions in nested custom function definition
                    MqlSchemaMergeStrategy merge = new MqlSchemaMergeStrategy(getInterpreterContext());
                    // When the merge yields null, nothing is registered again and null is
                    // returned.
                    registeredMqlSchema = merge.merge(registeredMqlSchema, mqlSchema, true);
                    if (registeredMqlSchema != null) {
                        ((AbstractMqlSchema) registeredMqlSchema).setName(name);
                        mqlSchemaRegistry.register(id, registeredMqlSchema);
                    }
                }
            } else if (!MqlSchemaUtils.isUnknown(mqlSchema)) {
                mqlSchemaRegistry.register(id, mqlSchema);
                registeredMqlSchema = mqlSchema;
            }
        }
        return registeredMqlSchema;
    }

    /**
     * The filter expression is checked at ERROR severity before the child is built.
     */
    @Override
    public MqlSchema visitWhere(WhereFunction whereFunc) {
        // visit nodes of element expression nodes
        visitELNode(inputSchemaContext, whereFunc.getWhereExprNode(), SeverityLevel.ERROR);

        return visitSingleChild(whereFunc);
    }

    @Override
    public MqlSchema visitJoin(AbstractJoinFunction joinFunc) {
        // The join source is checked at FATAL severity in the outer context, before entering the
        // join.
        if (joinFunc.hasExpressionSourceNode()) {
            visitELNode(inputSchemaContext, joinFunc.getSourceNode(), SeverityLevel.FATAL);
        }

        // enter "join" context
        try {
            // On failure the error is rethrown with the source path range, which is narrower than
            // the source range used by from and unnest.
            inputSchemaContext = inputSchemaContext.enterJoinContext(joinFunc.getSourceNode(), joinFunc.getSourcePath(), joinFunc.getAlias());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(), joinFunc.getSourcePathRange());
        }

        // check join condition
        visitELNode(inputSchemaContext, joinFunc.getJoinConditionExpr(), SeverityLevel.ERROR);

        // visit children (NOTE: must be done AFTER visitELNode() !!!)
        return visitSingleChild(joinFunc);
    }

    /**
     * The ordering expression is checked at ERROR severity, then the schema comes from the child.
     */
    @Override
    public MqlSchema visitOrderBy(OrderByFunction orderByFunc) {
        // visit nodes of element expression nodes
        visitELNode(inputSchemaContext, orderByFunc.getOrderByExpr(), SeverityLevel.ERROR);

        return visitSingleChild(orderByFunc);
    }

    /**
     * The limit expression is checked at ERROR severity, then the schema comes from the child.
     */
    @Override
    public MqlSchema visitLimit(LimitFunction limitFunc) {
        // visit nodes of element expression nodes
        visitELNode(inputSchemaContext, limitFunc.getLimitExprNode(), SeverityLevel.ERROR);

        return visitSingleChild(limitFunc);
    }

    /**
     * The offset expression is checked at ERROR severity, then the schema comes from the child.
     */
    @Override
    public MqlSchema visitOffset(OffsetFunction offsetFunc) {
        // visit nodes of element expression nodes
        visitELNode(inputSchemaContext, offsetFunc.getOffsetExprNode(), SeverityLevel.ERROR);

        return visitSingleChild(offsetFunc);
    }

    /**
     * These collect functions add no checks of their own; each returns its single child's schema.
     */
    @Override
    public MqlSchema visitMapAndCollect(MapAndCollectFunction mapAndCollectFunc) {
        return visitSingleChild(mapAndCollectFunc);
    }

    @Override
    public MqlSchema visitPartialAggregation(PartialAggregationCollectFunction partialAggFunction) {
        return visitSingleChild(partialAggFunction);
    }

    @Override
    public MqlSchema visitFullAggregation(FullAggregationCollectFunction fullAggFunc) {
        return visitSingleChild(fullAggFunc);
    }

    /**
     * The grouping expressions are checked at FATAL severity in the pre-group context; the
     * group-by context then takes the keys and no groupAs name.
     */
    @Override
    public MqlSchema visitGroupBy(GroupByCollectFunction groupByFunc) {
        // check / visit ELNode(s) of group by exprs
        groupByFunc.getGroupByExprs().stream().forEach(e -> visitELNode(inputSchemaContext, e, SeverityLevel.FATAL));

        // enter group by context
        try {
            inputSchemaContext = inputSchemaContext.enterGroupByContext(groupByFunc.getGroupByKeys(), null /* groupAs */);
        } catch (MqlSchemaException e) {
            // Rethrown as a new MqlSchemaException that carries only the message.
            throw new MqlSchemaException(e.getMessage());
        }

        // visit ELNodes with group by context
        visitELNodesInGroupByContext(inputSchemaContext, groupByFunc);

        return visitSingleChild(groupByFunc);
    }

    /**
     * Same steps as visitGroupBy, but the group-by context also takes the groupAs name, and a
     * failure is rethrown with its cause attached.
     */
    @Override
    public MqlSchema visitGroupByGroupAs(GroupByGroupAsCollectFunction groupByGroupAsFunc) {
        // check / visit ELNode(s) of group by exprs
        groupByGroupAsFunc.getGroupByExprs().stream().forEach(e -> visitELNode(inputSchemaContext, e, SeverityLevel.FATAL));

        // enter group by context
        try {
            inputSchemaContext = inputSchemaContext.enterGroupByContext(groupByGroupAsFunc.getGroupByKeys(), groupByGroupAsFunc.getGroupAs());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e);
        }

        // visit ELNodes with group by context
        visitELNodesInGroupByContext(inputSchemaContext, groupByGroupAsFunc);

        return visitSingleChild(groupByGroupAsFunc);
    }

    @Override
    public MqlSchema visitArray(ArrayFunction arrayFunction) {
        MqlSchema arraySchema = null;
        ArrayNode.MergeType mergeType = arrayFunction.getMergeType();
        // NONE builds a plain array; UNION_ALL and UNION_ALL_ENTRY both use the union path, and
        // only UNION_ALL_ENTRY marks the result as map entries; any other merge type is rejected.
        switch (mergeType) {
        case NONE:
            arraySchema = buildMqlSchemaForArray(arrayFunction);
            break;
        case UNION_ALL:
        case UNION_ALL_ENTRY:
            arraySchema = buildMqlSchemaForUnionAll(arrayFunction, MqlConstants.UNION_ALL, (mergeType == ArrayNode.MergeType.UNION_ALL_ENTRY));
            break;
        default:
            throw new MqlSchemaException(Messages.getMessage("ArrayFunction.unsupportedMergeType", arrayFunction.getMergeType()));
        }
        arrayFunction.setOutputMqlSchema(arraySchema);
        return arraySchema;
    }

    /**
     * Builds each item with its own builder and the same starting input context, then folds the
     * item schemas together. Items a, b and c give merge(merge(a, b), c), and an array with no
     * items gets NULL_SCHEMA as its item schema. The finished array is replayed into the restored
     * parent builder.
     */
    protected MqlSchema buildMqlSchemaForArray(ArrayFunction arrayFunc) {
        InternalMqlSchemaBuilder mainBuilder = mqlSchemaBuilder;
        MqlSchema itemMqlSchema = null;

        InputSchemaContext currentInputSchemaCtx = inputSchemaContext;

        for (int i = 0; i < arrayFunc.getChildrenSize(); i++) {
            // visit MqlSchema of each item
            AbstractMqlFunction childFunc = arrayFunc.getChild(i);
            mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
            MqlSchema itemSchema = childFunc.accept(this);
            // NOTE: must handle schemas with unknown type during full-aggregations !
            itemMqlSchema = merge(itemMqlSchema, itemSchema);
            // Restore inputSchemaContext
            inputSchemaContext = currentInputSchemaCtx;
        }

        ArrayMqlSchema arrayMqlSchema = new ArrayMqlSchema();
        if (itemMqlSchema == null) {
            // could occur if array function has no children
            itemMqlSchema = MqlSchemaConstants.NULL_SCHEMA;
        }
        arrayMqlSchema.setItemSchema(itemMqlSchema);
        mqlSchemaBuilder = mainBuilder;
        // visit parent mqlSchema so that mqlSchemaListener will receive
        // events to build its schema properly
        mqlSchemaBuilder.visitSchema(arrayMqlSchema);
        return arrayMqlSchema;
    }

    @Override
    public MqlSchema visitUnionAll(UnionAllFunction unionAllFunc) {
        return visitAbstractUnionAllFunction(unionAllFunc);
    }

    /**
     * Shared by plain union-all functions and by nested unions found during flattening; the result
     * is stored on the union function.
     */
    protected MqlSchema visitAbstractUnionAllFunction(AbstractUnionAllFunction unionAllFunc) {
        MqlSchema arrayMqlSchema = buildMqlSchemaForUnionAll(unionAllFunc, unionAllFunc.getUnionName(), unionAllFunc.isMapEntries());
        unionAllFunc.setOutputMqlSchema(arrayMqlSchema);
        return arrayMqlSchema;
    }

    /**
     * Sorts union items into one list per kind, preserving tree order within each list.
     * Conditional, with and set-single children are descended recursively, so their own children
     * count as direct union items; any other kind of child fails with its class and the union
     * name.
     */
    protected void populateWithChildFunctions(AbstractMqlFunction func,
            String unionName,
            List<RecordFunction> recordFuncs,
            List<ArrayFunction> arrayFuncs,
            List<FromFunction> fromFuncs,
            List<ExpressionEvalFunction> exprEvalFuncs,
            List<AbstractUnionAllFunction> subUnionAllFuncs) {
        for (int i = 0; i < func.getChildrenSize(); i++) {
            AbstractMqlFunction childFunc = func.getChild(i);
            if (childFunc instanceof RecordFunction) {
                recordFuncs.add((RecordFunction) childFunc);
            } else if (childFunc instanceof ArrayFunction) {
                arrayFuncs.add((ArrayFunction) childFunc);
            } else if (childFunc instanceof FromFunction) {
                fromFuncs.add((FromFunction) childFunc);
            } else if (childFunc instanceof ExpressionEvalFunction) {
                exprEvalFuncs.add((ExpressionEvalFunction) childFunc);
            } else if (childFunc instanceof AbstractUnionAllFunction) {
                subUnionAllFuncs.add((AbstractUnionAllFunction) childFunc);
            } else if (childFunc instanceof ConditionalFunction ||
                    childFunc instanceof WithFunction || childFunc instanceof SetSingleFunction) {
                // should populate with its child functions
                populateWithChildFunctions(childFunc, unionName, recordFuncs, arrayFuncs, fromFuncs, exprEvalFuncs, subUnionAllFuncs);
            } else {
                throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidFunctionInUnion", childFunc.getClass(), unionName));
            }
        }
    }

    /**
     * Item schemas are merged in a fixed order of kinds, not source order: nested unions first,
     * then from, record, array and expression items. Each item is built with a fresh builder and
     * the same starting input context. The union is an array of the merged item schema, which
     * stays null if there are no items.
     */
    protected MqlSchema buildMqlSchemaForUnionAll(
            AbstractMqlFunction unionAllFunc,
            String unionName,
            boolean mapEntries) {

        InternalMqlSchemaBuilder mainBuilder = mqlSchemaBuilder;
        MqlSchema itemMqlSchema = null;
        List<RecordFunction> recordFuncs = new ArrayList<>();
        List<ArrayFunction> arrayFuncs = new ArrayList<>();
        List<FromFunction> fromFuncs = new ArrayList<>();
        List<ExpressionEvalFunction> exprEvalFuncs = new ArrayList<>();
        List<AbstractUnionAllFunction> subUnionAllFuncs = new ArrayList<>();

        // Check / parse union all items and put them into dedicated list for key and value items
        // external method is used for complicated sub expr query with where or having query functions
        populateWithChildFunctions(unionAllFunc, unionName, recordFuncs, arrayFuncs, fromFuncs, exprEvalFuncs, subUnionAllFuncs);


        // visit sub unionAll functions
        InputSchemaContext currentInputSchemaCtx = inputSchemaContext;

        // A nested union contributes its item schema, so its elements join this union directly
        // rather than as a nested array.
        if (!subUnionAllFuncs.isEmpty()) {
            for (AbstractUnionAllFunction subUnionAllFunc : subUnionAllFuncs) {
                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                ArrayMqlSchema subUnionAllSchema = (ArrayMqlSchema) visitAbstractUnionAllFunction(subUnionAllFunc);
                // merging below could fail if sub union all map entries are not homogeneous,
                // but this is the best we can do
                itemMqlSchema = merge(itemMqlSchema, subUnionAllSchema.getItemSchema());
                // Restore inputSchemaContext
                inputSchemaContext = currentInputSchemaCtx;
            }
        }

        // visit "from" nodes
        if (!fromFuncs.isEmpty()) {
            for (FromFunction fromFunc : fromFuncs) {
                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                MqlSchema mqlSchema = fromFunc.accept(this);
                // A from that produced an array contributes its item schema, so each row becomes a
                // union item.
                if (mqlSchema.getSchemaType() == MqlSchema.SchemaType.ARRAY) {
                    mqlSchema = mqlSchema.getItemSchema();
                }
                itemMqlSchema = merge(itemMqlSchema, mqlSchema);
                // Restore inputSchemaContext
                inputSchemaContext = currentInputSchemaCtx;
            }
        }

        // visit "record" nodes
        if (!recordFuncs.isEmpty()) {
            for (RecordFunction recordFunc : recordFuncs) {
                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                MqlSchema mqlSchema = recordFunc.accept(this);
                itemMqlSchema = merge(itemMqlSchema, mqlSchema);
                // Restore inputSchemaContext
                inputSchemaContext = currentInputSchemaCtx;
            }
        }

        // visit "array" nodes
        if (!arrayFuncs.isEmpty()) {
            for (ArrayFunction arrayFunc : arrayFuncs) {
                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                MqlSchema mqlSchema = arrayFunc.accept(this);
                // A bracket array contributes its item schema, so [a, b] adds a and b as items.
                if (mqlSchema.getSchemaType() == MqlSchema.SchemaType.ARRAY) {
                    // HACK !!! expand array to its item schema when using bracket array !
                    mqlSchema = mqlSchema.getItemSchema();
                }
                itemMqlSchema = merge(itemMqlSchema, mqlSchema);
                // Restore inputSchemaContext
                inputSchemaContext = currentInputSchemaCtx;
            }
        }

        // visit "processFunction" nodes
        if (!exprEvalFuncs.isEmpty()) {
            for (ExpressionEvalFunction exprEvalFunc : exprEvalFuncs) {
                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                MqlSchema mqlSchema = exprEvalFunc.accept(this);
                // An expression that evaluates to an array is also flattened to its item schema.
                if (mqlSchema.getSchemaType() == MqlSchema.SchemaType.ARRAY) {
                    // HACK !!! expand array to its item schema when using bracket array !
                    mqlSchema = mqlSchema.getItemSchema();
                }
                itemMqlSchema = merge(itemMqlSchema, mqlSchema);
                // Restore inputSchemaContext
                inputSchemaContext = currentInputSchemaCtx;
            }
        }

        ArrayMqlSchema arrayMqlSchema = new ArrayMqlSchema();
        arrayMqlSchema.setItemSchema(itemMqlSchema);
        mqlSchemaBuilder = mainBuilder;
        // visit parent mqlSchema so that mqlSchemaListener will receive
        // events to build its schema properly
        mqlSchemaBuilder.visitSchema(arrayMqlSchema);
        // The map-entry flag is set on the array only after it has been replayed into the parent
        // builder.
        arrayMqlSchema.setMapEntries(mapEntries);
        return arrayMqlSchema;
    }

    /**
     * Null-seeded fold step: merge(null, s) returns s unchanged, and later calls delegate to the
     * merge strategy.
     */
    protected MqlSchema merge(MqlSchema schema1, MqlSchema schema2) {
        if (schema1 == null) {
            return schema2;
        }
        return mergeStrategy.merge(schema1, schema2, true);
    }

    @Override
    public MqlSchema visitWith(WithFunction withFunction) {
        // The variable's schema is resolved against the current input context, and the value
        // returned is not used; only the last child's schema is returned.
        getInterpreterContext().getVariableSchema(withFunction.getVariable(), inputSchemaContext);
        return withFunction.getLastChild().accept(this);
    }

    /**
     * Returns a copy of the current input schema; nothing is sent to the builder and nothing is
     * stored on the function.
     */
    @Override
    public MqlSchema visitIso(IsoFunction isoFunction) {
        // just return a copy of the original mqlSchema
        return inputSchemaContext.getMqlSchema().copy();
    }

}
