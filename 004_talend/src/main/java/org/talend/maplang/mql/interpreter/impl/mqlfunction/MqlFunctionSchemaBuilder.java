/*
 * Walks a tree of MQL functions rooted at a MainFunction and works out the output schema of each
 * node, storing it on the node and returning it to the parent visit. One InternalMqlSchemaBuilder
 * collects the record, field and array structure as the walk goes. Conditional branches, union-all
 * branches and subqueries inside expressions each get a fresh builder, and the main one is put
 * back afterwards. The inputSchemaContext field holds the schema that expressions resolve against:
 * from, unnest, join and group-by replace it with a nested context, and record, union-all and
 * subquery handling restore the saved one. Expressions are checked through visitELNode against the
 * current context, with either ERROR or FATAL severity.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.InternalMqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaMergeStrategy;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.monitor.NullProgressMonitor;
import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;

/**
 * Each visit returns the schema for its node; visitExpression returns null when its expression
 * yields no schema, and callers such as union-all skip that case.
 */
public class MqlFunctionSchemaBuilder extends AbstractMqlFunctionVisitor<MqlSchema> {

    /**
     * Receives the structure of the schema being produced. visitChildren,
     * buildMqlSchemaForUnionAll and subquery visits swap it for a fresh instance and restore it,
     * so it can point to a different object partway through a visit.
     */
    private InternalMqlSchemaBuilder mqlSchemaBuilder;

    /**
     * Combines the schemas of alternative branches (conditional children, union-all members) into
     * one schema.
     */
    private MqlSchemaMergeStrategy mergeStrategy;

    /**
     * Schema scope for expression checks. from, unnest, join and group-by reassign it without
     * restoring it themselves, so the code that visits siblings saves it and resets it afterwards.
     */
    private InputSchemaContext inputSchemaContext;

    /**
     * Starts from the given input schema, wrapped in a new top-level context.
     */
    public MqlFunctionSchemaBuilder(MqlInterpreterContext interpreterContext, MqlSchema inputMqlSchema, String inputName) {
        super(interpreterContext);
        this.mqlSchemaBuilder = new InternalMqlSchemaBuilder(interpreterContext);
        this.mergeStrategy = new MqlSchemaMergeStrategy(interpreterContext);
        this.inputSchemaContext = new InputSchemaContext(interpreterContext, inputMqlSchema);
    }

    /**
     * Uses the passed context object directly; later reassignments of the field replace this
     * builder's reference only, not the caller's.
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

    /**
     * Lets subclasses swap the scope used by later expression checks.
     */
    protected void setInputSchemaContext(InputSchemaContext inputSchemaContext) {
        this.inputSchemaContext = inputSchemaContext;
    }

    public MqlSchema buildSchema(MainFunction mainFunction) {
        // Runs with a monitor that receives no progress reporting.
        return buildSchema(mainFunction, new NullProgressMonitor());
    }

    /**
     * done() runs in the finally block, so the monitor is closed even when schema building throws.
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
     * Used where a node does not change the shape: the child's schema is recorded on this function
     * as well and returned unchanged.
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

    @Override
    public MqlSchema visitRecord(RecordFunction recordFunction) {
        // Opens a record in the builder; each assign child becomes one field, while let and set
        // children add no field and only check their expressions or visit their child.
        mqlSchemaBuilder.enterRecord();
        // Saved so the context entered by one child (for example a from inside a field) does not
        // leak into the next sibling.
        InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
        for (int i = 0; i < recordFunction.getChildrenSize(); i++) {
            AbstractMqlFunction mqlFunc = recordFunction.getChild(i);
            if (mqlFunc instanceof AssignFunction) {
                AssignFunction assignFunc = (AssignFunction) mqlFunc;
                String targetName = assignFunc.getTargetName();
                String originalName = null;
                // For an escaped target name the unescaped form goes along as originalName; for a
                // plain name originalName stays null.
                if (DslEscapeUtils.isEscaped(targetName)) {
                    originalName = DslEscapeUtils.unescape(targetName);
                }
                mqlSchemaBuilder.enterField(targetName, originalName, true);
                try {
                    // Only fields of the top-level record are reported to the interpreter context
                    // as output elements; the matching exit in finally keeps those calls balanced
                    // when the visit throws.
                    if (recordFunction.hasMainFunctionParent()) {
                        // This record is a top-level child of main function.
                        getInterpreterContext().enterOutputElement(targetName);
                    }
                    assignFunc.accept(this);
                } finally {
                    if (recordFunction.hasMainFunctionParent()) {
                        getInterpreterContext().exitOutputElement();
                    }
                }
                mqlSchemaBuilder.exitField();
            } else if (mqlFunc instanceof AbstractLetFunction) {
                // A let with a child goes through visitLet (expression check, then child); without
                // a child only its expression is checked, with ERROR severity.
                if (mqlFunc.hasSingleChild()) {
                    visitLet((AbstractLetFunction) mqlFunc);
                } else {
                    visitELNode(inputSchemaContext, ((AbstractLetFunction) mqlFunc).getExprNode(), SeverityLevel.ERROR);
                }
            } else if (mqlFunc instanceof AbstractSetFunction) {
                if (mqlFunc.hasSingleChild()) {
                    visitSet((AbstractSetFunction) mqlFunc);
                } else {
                    visitELNode(inputSchemaContext, ((AbstractSetFunction) mqlFunc).getExprNode(), SeverityLevel.ERROR);
                }
            }
            // Restores the scope after every child, whatever its kind.
            inputSchemaContext = currentInputSchemaCtx;
        }
        // Closing the record returns the completed record schema with every field added above.
        RecordMqlSchema recordMqlSchema = mqlSchemaBuilder.exitRecord();
        recordFunction.setOutputMqlSchema(recordMqlSchema);
        return recordMqlSchema;
    }

    @Override
    public MqlSchema visitAssign(AssignFunction assignFunc) {
        return visitSingleChildAndSet(assignFunc);
    }

    /**
     * Builds each child with its own fresh builder so the children's structures stay apart, then
     * folds their schemas left to right. For children A, B and C the result is merge(merge(A, B),
     * C). If the accumulated schema is a CHOICE, mergeInChoice writes into a new builder and that
     * builder's root becomes the result. With no children the result stays null.
     */
    protected MqlSchema visitChildren(AbstractMqlFunction function) {
        InternalMqlSchemaBuilder mainBuilder = mqlSchemaBuilder;
        MqlSchema mqlSchema = null;
        int childrenSize = function.getChildrenSize();
        for (int i = 0; i < childrenSize; i++) {
            mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
            AbstractMqlFunction childFunc = function.getChild(i);
            MqlSchema childMqlSchema = childFunc.accept(this);
            if (mqlSchema == null) {
                mqlSchema = childMqlSchema;
            } else {
                // Merge childMqlSchema with mqlSchema.
                if (mqlSchema.getSchemaType() == MqlSchema.SchemaType.CHOICE) {
                    InternalMqlSchemaBuilder builder = new InternalMqlSchemaBuilder(getInterpreterContext());
                    ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
                    mergeStrategy.mergeInChoice(choiceSchema, childMqlSchema, builder);
                    mqlSchema = builder.getRootMqlSchema();
                } else {
                    mqlSchema = mergeStrategy.merge(mqlSchema, childMqlSchema, true);
                }
            }
        }
        // Puts the main builder back and replays the merged schema into it, so the enclosing
        // record or array receives a single combined shape.
        mqlSchemaBuilder = mainBuilder;
        mqlSchemaBuilder.visitSchema(mqlSchema);
        // Set output schema of function.
        function.setOutputMqlSchema(mqlSchema);
        return mqlSchema;
    }

    @Override
    public MqlSchema visitConditional(ConditionalFunction conditionalFunction) {
        // Every condition is checked in the current scope with ERROR severity before the branches
        // are built and merged.
        List<ELNode> conditionNodes = conditionalFunction.getConditionNodes();
        for (ELNode conditionNode : conditionNodes) {
            visitELNode(inputSchemaContext, conditionNode, SeverityLevel.ERROR);
        }
        return visitChildren(conditionalFunction);
    }

    @Override
    public MqlSchema visitExpression(ExpressionEvalFunction exprEvalFunc) {
        // An expression that cannot be resolved here is FATAL. When it has a schema, the builder
        // is given a copy, and the result is recorded on the function.
        MqlSchema exprSchema = visitELNode(inputSchemaContext, exprEvalFunc.getExprNode(), SeverityLevel.FATAL);
        MqlSchema schema = null;
        if (exprSchema != null) {
            schema = mqlSchemaBuilder.visitSchema(exprSchema.copy());
            updateCustomSchemaIfNeeded(schema);
            exprEvalFunc.setOutputMqlSchema(schema);
        }
        return schema;
    }

    @Override
    public MqlSchema visitFrom(FromFunction fromFunc) {
        MqlSchema outputMqlSchema = null;
        // A map entry context rules out both pure aggregation and array item indexes; either
        // combination throws before anything is visited.
        boolean mapEntryContext = isMapEntryContext(fromFunc);
        boolean enteredArray = false;
        boolean pureAggregationContext = isPureAggregationContext(fromFunc);
        // Aggregations are not supported in map entry context.
        if (mapEntryContext && pureAggregationContext) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.aggregationNotSupportedInMapEntryContext"));
        }
        // The counter is raised, read and then lowered again before any child is visited. While it
        // is positive, the first collect function is told how many array wrappers to add around
        // the collection result.
        int arrayIndexCounter = incrementArrayIndexCounter(fromFunc);
        if (mapEntryContext && arrayIndexCounter > 0) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.arrayIndexNotSupportedInMapEntryContext"));
        }
        // If array item index has been enabled and the collection function is before this from function, we "wrap" the
        // collection result with arrays, so that the item tuple can hold array item indexes too. To do this, we need to
        // set 'arrayWrapperCount' attribute on the collection function.
        if (arrayIndexCounter > 0) {
            getFirstCollectFunction(fromFunc).setArrayWrapperCount(arrayIndexCounter);
        }
        // If no aggregation functions in this subtree, generate item array for
        // nested schema.
        if (!pureAggregationContext && arrayIndexCounter == 0) {
            mqlSchemaBuilder.enterArray();
            enteredArray = true;
        }
        decrementArrayIndexCounter(fromFunc);
        // Visit source nodes in parent context.
        if (fromFunc.hasExpressionSourceNode()) {
            // The source expression is resolved in the outer scope, before the from context
            // replaces it.
            visitELNode(inputSchemaContext, fromFunc.getSourceNode(), SeverityLevel.FATAL);
        }
        try {
            // Enter in from context.
            inputSchemaContext = inputSchemaContext.enterFromContext(fromFunc.getSourceNode(), fromFunc.getSourcePath(),
                    fromFunc.getAlias());
        } catch (MqlSchemaException e) {
            // Rethrown with the DSL text and the source range so that the error can be placed in
            // the query.
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(), fromFunc.getSourceRange());
        }
        // The child is visited inside the from context; that context is left in place for the
        // caller to restore.
        outputMqlSchema = fromFunc.getSingleChild().accept(this);
        if (enteredArray) {
            // If it's "map entry context", check schema of data and set
            // "mapEntries" flag in ArrayMqlSchema.
            outputMqlSchema = mqlSchemaBuilder.exitArray();
            if (mapEntryContext) {
                if (!MqlSchemaUtils.isMap(outputMqlSchema, false)) {
                    throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidMapEntry", outputMqlSchema));
                }
                ArrayMqlSchema arraySchema = (ArrayMqlSchema) outputMqlSchema;
                arraySchema.setMapEntries(true);
            }
        }
        fromFunc.setOutputMqlSchema(outputMqlSchema);
        return outputMqlSchema;
    }

    @Override
    public MqlSchema visitUnnest(UnnestFunction unnestFunc) {
        // Visit source nodes in parent context.
        if (unnestFunc.hasExpressionSourceNode()) {
            // Same order as from: the source is resolved in the outer scope, then the unnest
            // context is entered, and no array is opened.
            visitELNode(inputSchemaContext, unnestFunc.getSourceNode(), SeverityLevel.FATAL);
        }
        try {
            // Enter in unnest context.
            inputSchemaContext = inputSchemaContext.enterUnnestContext(unnestFunc.getSourceNode(),
                    unnestFunc.getSourcePath(), unnestFunc.getAlias());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(), unnestFunc.getSourceRange());
        }
        return visitSingleChild(unnestFunc);
    }

    @Override
    public MqlSchema visitIndex(IndexFunction indexFunc) {
        // Passes straight through to the single child.
        return visitSingleChild(indexFunc);
    }

    @Override
    public MqlSchema visitLet(AbstractLetFunction letFunction) {
        // The let expression is checked in the current scope with ERROR severity before the child
        // is visited.
        visitELNode(inputSchemaContext, letFunction.getExprNode(), SeverityLevel.ERROR);
        return visitSingleChild(letFunction);
    }

    @Override
    public MqlSchema visitSet(AbstractSetFunction setFunction) {
        visitELNode(inputSchemaContext, setFunction.getExprNode(), SeverityLevel.ERROR);
        return visitSingleChild(setFunction);
    }

    @Override
    protected void visitELNodeForExternalNodes(ELNode node) {
        // Nodes tagged as holding neither a subquery nor an array predicate have nothing to
        // explore, so the walk is skipped.
        if (node.hasTags(new String[] { "noSubQuery", "noArrayPredicate" })) {
            // This node contains no subquery and no predicate reference to an array.
            return;
        }
        // We have to parse this ELNode to retrieve internal query function.
        BaseBooleanExprModelVisitor subQueryVisitor = new BaseBooleanExprModelVisitor(BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {

            @Override
            public Boolean visitExternal(ELNode node) {
                if (node instanceof SubQueryELNode) {
                    SubQueryELNode subQueryELNode = (SubQueryELNode) node;
                    // A subquery is built with a fresh builder so that its structure stays out of
                    // the current one; the builder and scope are restored after it, so its from
                    // contexts don't affect the enclosing expression.
                    InputSchemaContext currentInputSchemaCtx = MqlFunctionSchemaBuilder.this.inputSchemaContext;
                    InternalMqlSchemaBuilder mainBuilder = MqlFunctionSchemaBuilder.this.mqlSchemaBuilder;
                    MqlFunctionSchemaBuilder.this.mqlSchemaBuilder = new InternalMqlSchemaBuilder(
                            MqlFunctionSchemaBuilder.this.getInterpreterContext());
                    subQueryELNode.getFunction().accept(MqlFunctionSchemaBuilder.this);
                    MqlFunctionSchemaBuilder.this.mqlSchemaBuilder = mainBuilder;
                    MqlFunctionSchemaBuilder.this.inputSchemaContext = currentInputSchemaCtx;
                } else if (node instanceof HPathNodeWithPredicates) {
                    HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) node;
                    List<ELNode> predicates = hPathNodeWithPredicates.getPredicates();
                    // Predicates are walked with this same visitor, so subqueries nested inside
                    // path predicates are also reached.
                    for (ELNode predicate : predicates) {
                        predicate.accept(this);
                    }
                }
                // Continues the default walk into the node's children.
                return super.visitExternal(node);
            }
        };
        node.accept(subQueryVisitor);
    }

    @Override
    public MqlSchema visitWhere(WhereFunction whereFunc) {
        // The where condition is checked with ERROR severity in the current (from) scope.
        visitELNode(inputSchemaContext, whereFunc.getWhereExprNode(), SeverityLevel.ERROR);
        return visitSingleChild(whereFunc);
    }

    @Override
    public MqlSchema visitJoin(AbstractJoinFunction joinFunc) {
        // Visit source nodes in parent context.
        if (joinFunc.hasExpressionSourceNode()) {
            // The join source is resolved in the outer scope. Errors from entering the join point
            // at the source path range rather than the whole source range.
            visitELNode(inputSchemaContext, joinFunc.getSourceNode(), SeverityLevel.FATAL);
        }
        try {
            // Enter in join context.
            inputSchemaContext = inputSchemaContext.enterJoinContext(joinFunc.getSourceNode(), joinFunc.getSourcePath(),
                    joinFunc.getAlias());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(), joinFunc.getSourcePathRange());
        }
        // Visit join condition expression.
        visitELNode(inputSchemaContext, joinFunc.getJoinConditionExpr(), SeverityLevel.ERROR);
        return visitSingleChild(joinFunc);
    }

    @Override
    public MqlSchema visitOrderBy(OrderByFunction orderByFunc) {
        // Order-by, limit and offset each check their expression with ERROR severity in the
        // current scope, then pass through to the child.
        visitELNode(inputSchemaContext, orderByFunc.getOrderByExpr(), SeverityLevel.ERROR);
        return visitSingleChild(orderByFunc);
    }

    @Override
    public MqlSchema visitLimit(LimitFunction limitFunc) {
        visitELNode(inputSchemaContext, limitFunc.getLimitExprNode(), SeverityLevel.ERROR);
        return visitSingleChild(limitFunc);
    }

    @Override
    public MqlSchema visitOffset(OffsetFunction offsetFunc) {
        visitELNode(inputSchemaContext, offsetFunc.getOffsetExprNode(), SeverityLevel.ERROR);
        return visitSingleChild(offsetFunc);
    }

    @Override
    public MqlSchema visitMapAndCollect(MapAndCollectFunction mapAndCollectFunc) {
        // Map-and-collect, partial aggregation and full aggregation add nothing here; each one
        // passes the child's schema through.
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

    @Override
    public MqlSchema visitGroupBy(GroupByCollectFunction groupByFunc) {
        // Visit group by expression as it was in parent context.
        visitELNode(inputSchemaContext, groupByFunc.getGroupByExpr(), SeverityLevel.FATAL);
        try {
            // Enter group by context.
            inputSchemaContext = inputSchemaContext.enterGroupByContext(groupByFunc.getGroupByExpr(),
                    groupByFunc.getGroupByAlias(), null);
        } catch (MqlSchemaException e) {
            // Only the message is kept: no cause and no DSL location.
            throw new MqlSchemaException(e.getMessage());
        }
        visitELNodesInGroupByContext(inputSchemaContext, groupByFunc);
        return visitSingleChild(groupByFunc);
    }

    @Override
    public MqlSchema visitGroupByGroupAs(GroupByGroupAsCollectFunction groupByGroupAsFunc) {
        // Visit group by expression as it was in parent context.
        visitELNode(inputSchemaContext, groupByGroupAsFunc.getGroupByExpr(), SeverityLevel.FATAL);
        // Like visitGroupBy, but the group-as name is passed to the context and the cause is kept
        // when the error is rethrown.
        try {
            // Enter group by context.
            inputSchemaContext = inputSchemaContext.enterGroupByContext(groupByGroupAsFunc.getGroupByExpr(),
                    groupByGroupAsFunc.getGroupByAlias(), groupByGroupAsFunc.getGroupAs());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e);
        }
        visitELNodesInGroupByContext(inputSchemaContext, groupByGroupAsFunc);
        return visitSingleChild(groupByGroupAsFunc);
    }

    @Override
    public MqlSchema visitUnionAll(UnionAllFunction unionAllFunc) {
        // The union's schema is always an array built by buildMqlSchemaForUnionAll.
        MqlSchema arrayMqlSchema = buildMqlSchemaForUnionAll(unionAllFunc);
        unionAllFunc.setOutputMqlSchema(arrayMqlSchema);
        return arrayMqlSchema;
    }

    protected MqlSchema buildMqlSchemaForUnionAll(UnionAllFunction unionAllFunc) {
        // Children are first sorted by kind; any kind other than record, from or expression throws
        // before anything is visited. Merging then follows a fixed order, regardless of their
        // order in the query: all from subqueries, then literal records, then expressions.
        InternalMqlSchemaBuilder mainBuilder = mqlSchemaBuilder;
        MqlSchema itemMqlSchema = null;
        List<RecordFunction> recordFuncs = new ArrayList<>();
        List<FromFunction> fromFuncs = new ArrayList<>();
        List<ExpressionEvalFunction> exprEvalFuncs = new ArrayList<>();
        for (int i = 0; i < unionAllFunc.getChildrenSize(); i++) {
            AbstractMqlFunction childFunc = unionAllFunc.getChild(i);
            if (childFunc instanceof RecordFunction) {
                recordFuncs.add((RecordFunction) childFunc);
            } else if (childFunc instanceof FromFunction) {
                fromFuncs.add((FromFunction) childFunc);
            } else if (childFunc instanceof ExpressionEvalFunction) {
                exprEvalFuncs.add((ExpressionEvalFunction) childFunc);
            } else {
                throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidUnionAll", childFunc.getClass()));
            }
        }

        InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
        if (!fromFuncs.isEmpty()) {
            // Visit subqueries.
            for (FromFunction fromFunc : fromFuncs) {
                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                MqlSchema mqlSchema = fromFunc.accept(this);
                // A from branch that yields an array is reduced to its item schema, so the union
                // merges items and not nested arrays.
                if (mqlSchema.getSchemaType() == MqlSchema.SchemaType.ARRAY) {
                    mqlSchema = mqlSchema.getItemSchema();
                }
                // For example, a from giving array-of-X followed by a record Y gives
                // merge(merge(null, X), Y), which is merge(X, Y).
                itemMqlSchema = merge(itemMqlSchema, mqlSchema);
                // Reset current input schema context.
                inputSchemaContext = currentInputSchemaCtx;
            }
        }

        if (!recordFuncs.isEmpty()) {
            // Visit literal records.
            for (RecordFunction recordFunc : recordFuncs) {
                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                MqlSchema mqlSchema = recordFunc.accept(this);
                itemMqlSchema = merge(itemMqlSchema, mqlSchema);
                // Reset current input schema context.
                inputSchemaContext = currentInputSchemaCtx;
            }
        }

        if (!exprEvalFuncs.isEmpty()) {
            for (ExpressionEvalFunction exprEvalFunc : exprEvalFuncs) {
                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                MqlSchema mqlSchema = exprEvalFunc.accept(this);
                // Expressions with no schema are skipped and do not take part in the merge.
                if (mqlSchema == null) {
                    continue;
                }
                if (mqlSchema.getSchemaType() == MqlSchema.SchemaType.ARRAY) {
                    mqlSchema = mqlSchema.getItemSchema();
                }
                itemMqlSchema = merge(itemMqlSchema, mqlSchema);
            }
        }

        // The merged item schema is wrapped in a new array. If no branch produced a schema, the
        // item stays null. The main builder is then restored and fed the array.
        ArrayMqlSchema arrayMqlSchema = new ArrayMqlSchema();
        arrayMqlSchema.setItemSchema(itemMqlSchema);
        mqlSchemaBuilder = mainBuilder;
        mqlSchemaBuilder.visitSchema(arrayMqlSchema);
        arrayMqlSchema.setMapEntries(unionAllFunc.isMapEntries());
        return arrayMqlSchema;
    }

    /**
     * Merge 2 schemas as part of the UNION ALL operator behaviour.
     */
    protected MqlSchema merge(MqlSchema schema1, MqlSchema schema2) {
        // A null first schema means the merge has no input yet, so the second schema seeds it
        // unchanged.
        if (schema1 == null) {
            return schema2;
        }
        return mergeStrategy.merge(schema1, schema2, true);
    }

    @Override
    public MqlSchema visitWith(WithFunction withFunction) {
        // The with expression is checked with ERROR severity, then the child is visited.
        visitELNode(inputSchemaContext, withFunction.getExprNode(), SeverityLevel.ERROR);
        return visitSingleChild(withFunction);
    }

    @Override
    public MqlSchema visitIso(IsoFunction isoFunction) {
        // ISO function returns a copy of the input schema.
        return inputSchemaContext.getMqlSchema().copy();
    }
}
