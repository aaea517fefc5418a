/*
 * Assigns unknown output schemas across a function tree, wrapping an empty record, array or
 * map-entry array where the kind of node implies a shape. The walk starts at apply and dispatches
 * through accept to one visit method per node type. Record, conditional, array and union-all nodes
 * are marked as unknown records, and every one of their children is visited. Many stream steps set
 * no schema and only pass the walk on to their single child. Each EL expression held by a visited
 * function is scanned, and any subquery or parameterized-WITH function tree found inside it is
 * walked by this same setter, so nested queries get the same treatment.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.List;

import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;
import org.talend.maplang.mql.schema.impl.UnknownMqlSchema;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;

/**
 * Associate functions with an unknown schema
 * 
 */
public class MqlFunctionUnknownSchemaSetter extends AbstractMqlFunctionVisitor<Boolean> {

    public MqlFunctionUnknownSchemaSetter(MqlInterpreterContext interpreterContext) {
        super(interpreterContext);
    }

    public void apply(AbstractMqlFunction mqlFunction) {
        mqlFunction.accept(this);
    }

    /**
     * Each helper builds a fresh schema on every call, so no two functions share one schema
     * object.
     */
    protected UnknownMqlSchema unknown() {
        return new UnknownMqlSchema();
    }

    protected UnknownMqlSchema unknownRecord() {
        UnknownMqlSchema schema = new UnknownMqlSchema();
        schema.setEncapsulatedSchema(new RecordMqlSchema());
        return schema;
    }

    protected UnknownMqlSchema unknownArray() {
        UnknownMqlSchema schema = new UnknownMqlSchema();
        schema.setEncapsulatedSchema(new ArrayMqlSchema());
        return schema;
    }

    /**
     * A map is modelled as an array schema with map entries switched on, wrapped in an unknown
     * schema.
     */
    protected UnknownMqlSchema unknownMap() {
        UnknownMqlSchema schema = new UnknownMqlSchema();
        ArrayMqlSchema mapSchema = new ArrayMqlSchema();
        mapSchema.setMapEntries(true);
        schema.setEncapsulatedSchema(mapSchema);
        return schema;
    }

    protected Boolean visitChildren(AbstractMqlFunction function) {
        // The node's own schema is set before its children are walked. Children are visited in
        // index order and their results are ignored, so this method returns true whatever they
        // return.
        function.setOutputMqlSchema(unknownRecord());
        for (int i = 0; i < function.getChildrenSize(); ++i) {
            AbstractMqlFunction mqlFunc = function.getChild(i);
            mqlFunc.accept(this);
        }
        return true;
    }

    @Override
    public Boolean visitRoot(MainFunction mainFunction) {
        // The root gets a bare unknown schema with no encapsulated shape, and the walk returns
        // whatever its single child's visit returns.
        mainFunction.setOutputMqlSchema(unknown());
        return mainFunction.getSingleChild().accept(this);
    }

    @Override
    public Boolean visitRecord(RecordFunction recordFunction) {
        return visitChildren(recordFunction);
    }

    @Override
    public Boolean visitAssign(AssignFunction assignFunction) {
        assignFunction.setOutputMqlSchema(unknown());
        return assignFunction.getSingleChild().accept(this);
    }

    @Override
    public Boolean visitConditional(ConditionalFunction conditionalFunction) {
        // Condition expressions are scanned first, so subqueries inside conditions get schemas.
        // The node is then marked as an unknown record and all its branches are walked.
        for (ELNode conditionNode : conditionalFunction.getConditionNodes()) {
            visitELNodeForExternalNodes(conditionNode);
        }
        return visitChildren(conditionalFunction);
    }

    @Override
    public Boolean visitExpression(ExpressionEvalFunction exprEvalFunction) {
        // An expression node is a leaf of the function walk: only its EL tree is scanned, and no
        // child functions are visited.
        visitELNodeForExternalNodes(exprEvalFunction.getExprNode());

        // TODO Try to resolve array schema of expr
        exprEvalFunction.setOutputMqlSchema(unknown());
        return true;
    }

    @Override
    public Boolean visitFrom(FromFunction fromFunction) {
        // The source is scanned only when it is an expression node, since other sources hold no EL
        // tree to search.
        if (fromFunction.hasExpressionSourceNode()) {
            visitELNodeForExternalNodes(fromFunction.getSourceNode());
        }

        // In a map-entry context the output becomes an unknown map-entry array; otherwise it is an
        // unknown plain array.
        MqlSchema mqlSchema = null;
        // Check if we are in a map context
        if (isMapEntryContext(fromFunction)) {
            // TODO try to determine key schema
            mqlSchema = unknownMap();
        } else {
            mqlSchema = unknownArray();
        }
        fromFunction.setOutputMqlSchema(mqlSchema);
        return visitSingleChild(fromFunction);
    }

    /**
     * Sets no schema on the function itself. The walk simply continues into the single child and
     * returns that child's result.
     */
    protected Boolean visitStandardStreamFunction(AbstractMqlFunction function) {
        return function.getSingleChild().accept(this);
    }

    @Override
    public Boolean visitUnnest(UnnestFunction unnestFunction) {
        if (unnestFunction.hasExpressionSourceNode()) {
            visitELNodeForExternalNodes(unnestFunction.getSourceNode());
        }
        return visitStandardStreamFunction(unnestFunction);
    }

    @Override
    public Boolean visitIndex(IndexFunction indexFunction) {
        return visitStandardStreamFunction(indexFunction);
    }

    @Override
    public Boolean visitLet(AbstractLetFunction letFunction) {
        visitELNodeForExternalNodes(letFunction.getExprNode());

        // With a child, the let acts as a stream step and is passed through without a schema.
        // Without one it ends the chain and gets a plain unknown schema.
        if (letFunction.hasSingleChild()) {
            return visitStandardStreamFunction(letFunction);
        }
        letFunction.setOutputMqlSchema(unknown());
        return true;
    }

    @Override
    public Boolean visitSet(AbstractSetFunction setFunction) {
        visitELNodeForExternalNodes(setFunction.getExprNode());

        // Uses the same split as visitLet: pass through when there is a child, otherwise a plain
        // unknown schema.
        if (setFunction.hasSingleChild()) {
            return visitStandardStreamFunction(setFunction);
        }
        setFunction.setOutputMqlSchema(unknown());
        return true;
    }

    @Override
    public Boolean visitWhere(WhereFunction whereFunction) {
        // The filter expression is scanned before the walk moves on, so subqueries used in the
        // condition are also reached.
        visitELNodeForExternalNodes(whereFunction.getWhereExprNode());

        return visitStandardStreamFunction(whereFunction);
    }

    @Override
    public Boolean visitJoin(AbstractJoinFunction joinFunction) {
        if (joinFunction.hasExpressionSourceNode()) {
            visitELNodeForExternalNodes(joinFunction.getSourceNode());
        }

        // The join condition is always scanned, while the source is scanned only when it is an
        // expression.
        visitELNodeForExternalNodes(joinFunction.getJoinConditionExpr());
        return visitStandardStreamFunction(joinFunction);
    }

    @Override
    public Boolean visitOrderBy(OrderByFunction orderByFunction) {
        visitELNodeForExternalNodes(orderByFunction.getOrderByExpr());
        return visitStandardStreamFunction(orderByFunction);
    }

    @Override
    public Boolean visitLimit(LimitFunction limitFunction) {
        visitELNodeForExternalNodes(limitFunction.getLimitExprNode());
        return visitStandardStreamFunction(limitFunction);
    }

    @Override
    public Boolean visitOffset(OffsetFunction offsetFunction) {
        visitELNodeForExternalNodes(offsetFunction.getOffsetExprNode());
        return visitStandardStreamFunction(offsetFunction);
    }

    /**
     * No schema is chosen here; every collect kind hands the walk to visitSingleChild.
     */
    protected Boolean visitCollect(AbstractCollectFunction collectFunction) {
        // TODO try determine array schema of collect function
        return visitSingleChild(collectFunction);
    }

    @Override
    public Boolean visitMapAndCollect(MapAndCollectFunction mapAndCollectFunction) {
        return visitCollect(mapAndCollectFunction);
    }

    @Override
    public Boolean visitPartialAggregation(PartialAggregationCollectFunction partialAggFunction) {
        return visitCollect(partialAggFunction);
    }

    @Override
    public Boolean visitFullAggregation(FullAggregationCollectFunction fullAggFunction) {
        if (fullAggFunction.getParent() instanceof GroupByCollectFunction) {
            // Let FullAggregation managed by Group by handle its child
            return visitStandardStreamFunction(fullAggFunction);
        }
        return visitCollect(fullAggFunction);
    }

    /**
     * Scans the let expressions, then the set expressions, then the having expression, each only
     * when the group-by has it.
     */
    protected void visitELNodesInGroupByContext(AbstractGroupByCollectFunction groupByFunc) {
        if (groupByFunc.hasLetExprNodes()) {
            for (ELNode exprNode : groupByFunc.getLetExprNodes()) {
                visitELNodeForExternalNodes(exprNode);
            }
        }

        if (groupByFunc.hasSetExprNodes()) {
            for (ELNode exprNode : groupByFunc.getSetExprNodes()) {
                visitELNodeForExternalNodes(exprNode);
            }
        }

        if (groupByFunc.hasHavingExprNode()) {
            visitELNodeForExternalNodes(groupByFunc.getHavingExprNode());
        }
    }

    @Override
    public Boolean visitGroupBy(GroupByCollectFunction groupByFunc) {
        // Group-by key expressions are scanned before the let, set and having expressions, and
        // then the node is handled as a collect.
        groupByFunc.getGroupByExprs().forEach(this::visitELNodeForExternalNodes);
        visitELNodesInGroupByContext(groupByFunc);
        return visitCollect(groupByFunc);
    }

    @Override
    public Boolean visitGroupByGroupAs(GroupByGroupAsCollectFunction groupByGroupAsFunc) {
        groupByGroupAsFunc.getGroupByExprs().forEach(this::visitELNodeForExternalNodes);
        visitELNodesInGroupByContext(groupByGroupAsFunc);
        return visitCollect(groupByGroupAsFunc);
    }

    @Override
    public Boolean visitArray(ArrayFunction arrayFunction) {
        return visitChildren(arrayFunction);
    }

    @Override
    public Boolean visitUnionAll(UnionAllFunction unionAllFunction) {
        return visitChildren(unionAllFunction);
    }

    @Override
    public Boolean visitWith(WithFunction withFunction) {
        // The first child computes the WITH value, the last one is the rest of the query.
        withFunction.getFirstChild().accept(this);
        // Only the first and last children are walked, and the returned value comes from the last
        // one.
        return withFunction.getLastChild().accept(this);
    }

    @Override
    public Boolean visitIso(IsoFunction isoFunction) {
        // Iso nodes get no schema, and none of their children are walked.
        return true;
    }

    @Override
    protected void visitELNodeForExternalNodes(ELNode node) {
        // An expression that hasTags reports for these three tags is not scanned at all.
        if (node.hasTags("noSubQuery", "noArrayPredicate", "noParamWithCall")) {
            return;
        }
        // With the ALL policy, every branch of a conditional expression is followed, so subqueries
        // in any branch are found.
        BaseBooleanExprModelVisitor subQueryVisitor = new BaseBooleanExprModelVisitor(
                BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {
            @Override
            public Boolean visitExternal(ELNode externalNode) {
                if (externalNode instanceof SubQueryELNode) {
                    SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;
                    // The nested function tree is visited by the outer setter instance, not by
                    // this expression visitor, so it goes through the same visit methods as the
                    // main tree.
                    subQueryELNode.getFunction().accept(MqlFunctionUnknownSchemaSetter.this);
                } else if (externalNode instanceof HPathNodeWithPredicates) {
                    HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) externalNode;
                    List<ELNode> predicates = hPathNodeWithPredicates.getPredicates();
                    // Path predicates are plain EL trees, so they are scanned with this same
                    // expression visitor, which also finds subqueries nested inside predicates.
                    for (ELNode predicate : predicates) {
                        predicate.accept(this);
                    }
                } else if (externalNode instanceof MqlParameterizedWithCallNode) {
                    MqlParameterizedWithCallNode paramWithCallNode = (MqlParameterizedWithCallNode) externalNode;
                    // A parameterized-WITH call's function tree is walked by the outer setter,
                    // just as a subquery's is.
                    paramWithCallNode.getFunction().accept(MqlFunctionUnknownSchemaSetter.this);
                }
                // The base handling runs for every external node, after whichever case above
                // applied.
                return super.visitExternal(externalNode);
            }
        };
        node.accept(subQueryVisitor);
    }
}
