/*
 * Builds a MultiConditionAssignContentNode tree as a parser feeds it conditions and content.
 * setCondition appends a conditional node, and each later content setter fills the last
 * conditional node while it has no content; otherwise the setter writes to a top-level
 * AssignContentNode that is created on first use. The getters and has-checks read the top-level
 * node first and fall back to the last conditional node only. Nested contexts hang a fresh
 * multi-condition node under the same target and share this tree, so content added through them
 * lands here.
 */
package org.talend.maplang.mql.parser.model.internal;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.Messages;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.AssignContentNode;
import org.talend.maplang.mql.parser.model.BlockNode;
import org.talend.maplang.mql.parser.model.ConditionType;
import org.talend.maplang.mql.parser.model.ConditionalAssignContentNode;
import org.talend.maplang.mql.parser.model.ExpressionNode;
import org.talend.maplang.mql.parser.model.MqlModelException;
import org.talend.maplang.mql.parser.model.MqlModelUtils;
import org.talend.maplang.mql.parser.model.MultiConditionAssignContentNode;
import org.talend.maplang.mql.parser.model.QueryNode;

public class MultiConditionalAssignContext implements ConditionalAssignContext {

    /**
     * Root of the tree being filled; every method reads or writes through it, and reset() swaps it
     * for an empty one.
     */
    private MultiConditionAssignContentNode multiCondAssignContentNode;

    public MultiConditionalAssignContext() {
        this(new MultiConditionAssignContentNode());
    }

    public MultiConditionalAssignContext(MultiConditionAssignContentNode multiCondAssignContentNode) {
        this.multiCondAssignContentNode = multiCondAssignContentNode;
    }

    protected MultiConditionAssignContentNode getMultiCondAssignContentNode() {
        return this.multiCondAssignContentNode;
    }

    /**
     * Creates the node on first use, so repeated calls share one AssignContentNode.
     */
    protected AssignContentNode getOrCreateAssignContentNode() {
        AssignContentNode assignContentNode = this.multiCondAssignContentNode.getAssignContentNode();
        if (assignContentNode == null) {
            assignContentNode = new AssignContentNode();
            this.multiCondAssignContentNode.setAssignContentNode(assignContentNode);
        }
        return assignContentNode;
    }

    public void setExpressionNode(ExpressionNode expressionNode) {
        // When getSingleQueryNode returns a query node, the expression is stored as a subquery
        // through setQueryNode, so it follows the subquery routing and getQueryNode sees it.
        QueryNode queryNode = MqlModelUtils.getSingleQueryNode(expressionNode.getELNode());
        if (queryNode != null) {
            setQueryNode(queryNode);
            return;
        }
        ConditionalAssignContentNode lastCondAssignContentNode = this.multiCondAssignContentNode.getLastConditionalAssignContentNode();
        // If the last condition has no content yet, the expressionNode belongs to it,
        // otherwise use top-level assign
        if (lastCondAssignContentNode != null && !lastCondAssignContentNode.isContentDefined()) {
            lastCondAssignContentNode.setExpressionNode(expressionNode);
        } else {
            getOrCreateAssignContentNode().setExpressionNode(expressionNode);
        }
    }

    /**
     * The top-level assign node takes priority: once it exists, the conditional nodes are not
     * consulted even if the top-level node lacks an expression.
     */
    public boolean hasExpressionNode() {
        if (this.multiCondAssignContentNode.hasAssignContentNode()) {
            return this.multiCondAssignContentNode.getAssignContentNode().hasExpressionNode();
        } else if (this.multiCondAssignContentNode.hasConditionalAssignContentNodes()) {
            // Only the last ConditionalAssignContentNode is looked at
            return this.multiCondAssignContentNode.getLastConditionalAssignContentNode().hasExpressionNode();
        }
        return false;
    }

    public ExpressionNode getExpressionNode() {
        if (this.multiCondAssignContentNode.hasAssignContentNode()) {
            return this.multiCondAssignContentNode.getAssignContentNode().getExpressionNode();
        } else if (this.multiCondAssignContentNode.hasConditionalAssignContentNodes()) {
            // Only the last ConditionalAssignContentNode is looked at
            return this.multiCondAssignContentNode.getLastConditionalAssignContentNode().getExpressionNode();
        }
        return null;
    }

    /**
     * Uses the same routing as setExpressionNode, but with no unwrapping of single queries.
     */
    public void setBlockNode(BlockNode blockNode) {
        ConditionalAssignContentNode lastCondAssignContentNode = this.multiCondAssignContentNode.getLastConditionalAssignContentNode();
        if (lastCondAssignContentNode != null && !lastCondAssignContentNode.isContentDefined()) {
            lastCondAssignContentNode.setBlockNode(blockNode);
        } else {
            getOrCreateAssignContentNode().setBlockNode(blockNode);
        }
    }

    public boolean hasBlockNode() {
        if (this.multiCondAssignContentNode.hasAssignContentNode()) {
            return this.multiCondAssignContentNode.getAssignContentNode().hasBlockNode();
        } else if (this.multiCondAssignContentNode.hasConditionalAssignContentNodes()) {
            return this.multiCondAssignContentNode.getLastConditionalAssignContentNode().hasBlockNode();
        }
        return false;
    }

    public BlockNode getBlockNode() {
        if (this.multiCondAssignContentNode.hasAssignContentNode()) {
            return this.multiCondAssignContentNode.getAssignContentNode().getBlockNode();
        } else if (this.multiCondAssignContentNode.hasConditionalAssignContentNodes()) {
            return this.multiCondAssignContentNode.getLastConditionalAssignContentNode().getBlockNode();
        }
        return null;
    }

    /**
     * Arrays are routed the same way as expressions and blocks.
     */
    public void setArrayNode(ArrayNode arrayNode) {
        ConditionalAssignContentNode lastCondAssignContentNode = this.multiCondAssignContentNode.getLastConditionalAssignContentNode();
        if (lastCondAssignContentNode != null && !lastCondAssignContentNode.isContentDefined()) {
            lastCondAssignContentNode.setArrayNode(arrayNode);
        } else {
            getOrCreateAssignContentNode().setArrayNode(arrayNode);
        }
    }

    /**
     * The query becomes the subquery of whichever node the routing picks.
     */
    public void setQueryNode(QueryNode queryNode) {
        ConditionalAssignContentNode lastCondAssignContentNode = this.multiCondAssignContentNode.getLastConditionalAssignContentNode();
        if (lastCondAssignContentNode != null && !lastCondAssignContentNode.isContentDefined()) {
            lastCondAssignContentNode.setSubQueryNode(queryNode);
        } else {
            getOrCreateAssignContentNode().setSubQueryNode(queryNode);
        }
    }

    public boolean hasQueryNode() {
        if (this.multiCondAssignContentNode.hasAssignContentNode()) {
            return this.multiCondAssignContentNode.getAssignContentNode().hasSubQueryNode();
        } else if (this.multiCondAssignContentNode.hasConditionalAssignContentNodes()) {
            return this.multiCondAssignContentNode.getLastConditionalAssignContentNode().hasSubQueryNode();
        }
        return false;
    }

    public QueryNode getQueryNode() {
        if (this.multiCondAssignContentNode.hasAssignContentNode()) {
            return this.multiCondAssignContentNode.getAssignContentNode().getSubQueryNode();
        } else if (this.multiCondAssignContentNode.hasConditionalAssignContentNodes()) {
            return this.multiCondAssignContentNode.getLastConditionalAssignContentNode().getSubQueryNode();
        }
        return null;
    }

    /**
     * This check falls through, unlike the getters: when the top-level node exists but has no
     * subquery while the last conditional node has one, the index goes to the conditional node's
     * subquery. The exception carries the given range.
     */
    public void setArrayIndex(int index, Range range) {
        if (this.multiCondAssignContentNode.hasAssignContentNode() &&
                this.multiCondAssignContentNode.getAssignContentNode().hasSubQueryNode()) {
            this.multiCondAssignContentNode.getAssignContentNode().getSubQueryNode().setArrayIndex(index);
        } else if (this.multiCondAssignContentNode.hasConditionalAssignContentNodes() &&
                this.multiCondAssignContentNode.getLastConditionalAssignContentNode().hasSubQueryNode()) {
            this.multiCondAssignContentNode.getLastConditionalAssignContentNode().getSubQueryNode().setArrayIndex(index);
        } else {
            throw new MqlModelException(Messages.getMessage("MqlNode.arrayIndexWithoutSubQuery"), range);
        }
    }

    /**
     * Each call appends a new conditional node whose content is still undefined, so the next
     * content setter fills this node instead of the top-level one.
     */
    public void setCondition(ELNode node, Range range, ConditionType type) {
        ConditionalAssignContentNode conditionalAssignContentNode = new ConditionalAssignContentNode();
        conditionalAssignContentNode.setConditionNode(node, type);
        conditionalAssignContentNode.setConditionRange(range);
        this.multiCondAssignContentNode.addConditionalAssignContentNode(conditionalAssignContentNode);
    }

    /**
     * Becomes true as soon as any condition or any top-level content has been added.
     */
    public boolean hasAssignContentDefined() {
        return this.multiCondAssignContentNode.hasAssignContentNode() ||
                this.multiCondAssignContentNode.hasConditionalAssignContentNodes();
    }

    @Override
    public ConditionalAssignContext newNestedConditionalAssignContext() {
        MultiConditionAssignContentNode nestedCondAssignContentNode = new MultiConditionAssignContentNode();
        ConditionalAssignContentNode lastCondAssignContentNode = this.multiCondAssignContentNode.getLastConditionalAssignContentNode();
        if (lastCondAssignContentNode.isContentDefined()) {
            getOrCreateAssignContentNode().setMultiCondAssignContentNode(nestedCondAssignContentNode);
        } else {
            lastCondAssignContentNode.setMultiCondAssignContentNode(nestedCondAssignContentNode);
        }
        // The returned context wraps a node that is already linked into this tree, so nothing has
        // to be merged back later.
        return new MultiConditionalAssignContext(nestedCondAssignContentNode);
    }

    /**
     * Contexts returned earlier by newNestedConditionalAssignContext keep pointing into the old
     * tree.
     */
    protected void reset() {
        this.multiCondAssignContentNode = new MultiConditionAssignContentNode();
    }
}
