/*
 * Walks a parsed MQL script tree depth-first and hands each embedded expression node (ELNode) to a
 * pluggable ELNodeValidator. validateScript is the entry point. It descends from the query into
 * with, set and select clauses, then through from, join, group-by, iteration, block, array and
 * assignment nodes via overloaded validate methods. The validator must be set through
 * setElNodeValidator before the walk for anything to be checked. Without one, the traversal still
 * runs, but every expression is ignored.
 */
package org.talend.maplang.mql.parser.internal;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.AssignContentNode;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.BlockNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignContentNode;
import org.talend.maplang.mql.parser.model.FromNode;
import org.talend.maplang.mql.parser.model.GroupByNode;
import org.talend.maplang.mql.parser.model.IterationNode;
import org.talend.maplang.mql.parser.model.JoinNode;
import org.talend.maplang.mql.parser.model.LetNode;
import org.talend.maplang.mql.parser.model.MqlNode;
import org.talend.maplang.mql.parser.model.MultiConditionAssignContentNode;
import org.talend.maplang.mql.parser.model.NestedIterationNode;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.parser.model.SelectNode;
import org.talend.maplang.mql.parser.model.SetNode;

public class ScriptValidator {

    /**
     * Null until set. Checked on each expression visit rather than once up front.
     */
    private ELNodeValidator elNodeValidator;

    public void setElNodeValidator(ELNodeValidator elNodeValidator) {
        this.elNodeValidator = elNodeValidator;
    }

    public void validateScript(ScriptNode scriptNode) {
        // A select-all script, or one without a query, is not walked at all, so no expression is
        // validated.
        if (!scriptNode.isSelectAll() && scriptNode.hasQueryNode()) {
            validate(scriptNode.getQueryNode());
        }
    }

    protected void validate(QueryNode queryNode) {
        // Clauses are visited in this order: with, set, then select. The order in which the
        // validator sees expressions follows it.
        if (queryNode.hasWithNodes()) {
            queryNode.getWithNodes().stream()
                    .forEach(n -> validate(n.getMultiConditionAssignContentNode()));
        }

        if (queryNode.hasSetNodes()) {
            queryNode.getSetNodes().stream().forEach(n -> validate(n.getELNode()));
        }

        if (queryNode.hasSelectNodes()) {
            queryNode.getSelectNodes().stream().forEach(n -> validate(n));
        }
    }

    /**
     * Order-by, offset, limit and from are each optional. The multi-condition content is always
     * visited and gets no has-check.
     */
    protected void validate(SelectNode selectNode) {
        if (selectNode.hasOrderByNode()) {
            selectNode.getOrderByNodes().stream().forEach(n -> validate(n.getELNode()));
        }
        if (selectNode.hasOffsetNode()) {
            validate(selectNode.getOffsetNode().getELNode());
        }
        if (selectNode.hasLimitNode()) {
            validate(selectNode.getLimitNode().getELNode());
        }
        if (selectNode.hasFromNode()) {
            validate(selectNode.getFromNode());
        }
        validate(selectNode.getMultiConditionAssignContentNode());
    }

    /**
     * Conditional branches are validated before the plain assignment content.
     */
    protected void validate(MultiConditionAssignContentNode multiCondAssignNode) {
        if (multiCondAssignNode.hasConditionalAssignContentNodes()) {
            multiCondAssignNode.getConditionalAssignContentNodes().stream()
                    .forEach(n -> validate(n));
        }
        if (multiCondAssignNode.hasAssignContentNode()) {
            validate(multiCondAssignNode.getAssignContentNode());
        }
    }

    /**
     * The condition expression is checked first. The cast then selects the AssignContentNode
     * overload for the shared content fields, instead of calling this overload again.
     */
    protected void validate(ConditionalAssignContentNode condAssignNode) {
        if (condAssignNode.hasConditionNode()) {
            validate(condAssignNode.getConditionNode());
        }
        validate((AssignContentNode) condAssignNode);
    }

    protected void validate(AssignContentNode assignNode) {
        if (assignNode.hasBlockNode()) {
            validate(assignNode.getBlockNode());
        }
        if (assignNode.hasArrayNode()) {
            validate(assignNode.getArrayNode());
        }
        if (assignNode.hasExpressionNode()) {
            validate(assignNode.getExpressionNode().getELNode());
        }
        // Recursion into a subquery restarts the clause walk for that nested query.
        if (assignNode.hasSubQueryNode()) {
            validate(assignNode.getSubQueryNode());
        }
        if (assignNode.hasMultiConditionAssignContentNode()) {
            validate(assignNode.getMultiCondAssignContentNode());
        }
    }

    protected void validate(ArrayNode arrayNode) {
        for (int i = 0; i < arrayNode.getSize(); i++) {
            validate(arrayNode.getItemNode(i).getMultiConditionAssignContentNode());
        }
    }

    /**
     * Each statement is dispatched by its runtime class. Let and Set contribute their expression,
     * and any other statement is cast to AssignNode and walked through its multi-condition
     * content.
     */
    protected void validate(BlockNode blockNode) {
        for (MqlNode node : blockNode.getMqlNodes()) {
            if (node instanceof LetNode) {
                validate(((LetNode) node).getELNode());
            } else if (node instanceof SetNode) {
                validate(((SetNode) node).getELNode());
            } else {
                validate(((AssignNode) node).getMultiConditionAssignContentNode());
            }
        }
    }

    protected void validate(AssignNode assignNode) {
        validate(assignNode.getMultiConditionAssignContentNode());
    }

    /**
     * The casts form a chain, FromNode to NestedIterationNode to IterationNode. Each step
     * validates its own extra parts, then delegates to the more general overload. For a from
     * clause with a join, the join, the group-by, the unnest node, and finally the source, let,
     * set and where expressions are visited in that order.
     */
    protected void validate(FromNode fromNode) {
        if (fromNode.hasJoinNode()) {
            validate(fromNode.getJoinNode());
        }
        if (fromNode.hasGroupByNode()) {
            validate(fromNode.getGroupByNode());
        }
        validate((NestedIterationNode) fromNode);
    }

    protected void validate(NestedIterationNode nestedIterationNode) {
        if (nestedIterationNode.hasUnnestNode()) {
            validate(nestedIterationNode.getUnnestNode());
        }
        validate((IterationNode) nestedIterationNode);
    }

    protected void validate(IterationNode iterationNode) {
        // The source node is always visited and is not guarded by a has-check.
        validate(iterationNode.getSourceNode());
        if (iterationNode.hasLetNodes()) {
            iterationNode.getLetNodes().stream().forEach(n -> validate(n.getELNode()));
        }
        if (iterationNode.hasSetNodes()) {
            iterationNode.getSetNodes().stream().forEach(n -> validate(n.getELNode()));
        }
        if (iterationNode.hasWhereNode()) {
            validate(iterationNode.getWhereNode().getELNode());
        }
    }

    protected void validate(JoinNode joinNode) {
        // The join condition comes first. The join's own source, let, set and where are then
        // validated as a plain iteration.
        validate(joinNode.getJoinConditionNode().getELNode());
        validate((IterationNode) joinNode);
    }

    protected void validate(GroupByNode groupByNode) {
        // Group-by keys are always iterated, without a has-check.
        groupByNode.getGroupByKeys().stream().forEach(k -> validate(k.getELNode()));
        if (groupByNode.hasLetNodes()) {
            groupByNode.getLetNodes().stream().forEach(n -> validate(n.getELNode()));
        }
        if (groupByNode.hasSetNodes()) {
            groupByNode.getSetNodes().stream().forEach(n -> validate(n.getELNode()));
        }
        if (groupByNode.hasHavingNode()) {
            validate(groupByNode.getHavingNode().getELNode());
        }
    }

    /**
     * Every expression found by the walk ends here. An exception thrown by the validator
     * propagates out and stops the remaining traversal.
     */
    protected void validate(ELNode node) {
        if (elNodeValidator != null) {
            elNodeValidator.validate(node);
        }
    }

    /**
     * Its single method lets callers supply the validator as a lambda.
     */
    public interface ELNodeValidator {

        void validate(ELNode node);
    }
}
